/*
 * Static helpers for event reporting. One turns a positional string array into an ordered map
 * keyed event_value1 to event_value6. One reads a whole asset file into a string. One scans a JSON
 * array for the entry whose cpEventName matches and returns that entry's adjustEventName and
 * adjustToken. The methods share only the key constants and do not call each other, but the text
 * read from an asset can be passed as the lookup's input.
 */
package com.galnotra.sdk.uni.inde.report;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportUtil {
  // tracking event
  protected static final String KEY0 = "new_event_name";
  /**
   * KEY1 to KEY6 are filled from array positions 0 to 5 in createParameterMapFromArray.
   */
  protected static final String KEY1 = "event_value1";
  protected static final String KEY2 = "event_value2";
  protected static final String KEY3 = "event_value3";
  protected static final String KEY4 = "event_value4";
  protected static final String KEY5 = "event_value5";
  protected static final String KEY6 = "event_value6";

  public static Map<String, String> createParameterMapFromArray(String[] parameterArray){
    // LinkedHashMap keeps keys in insertion order, so the map iterates event_value1, event_value2
    // and onward, minus any skipped positions.
    Map<String, String> eventValue = new LinkedHashMap<String, String>();
    // A null or empty array yields an empty map, never null.
    if (parameterArray == null || parameterArray.length <= 0) {
      return eventValue;
    }

    for (int index = 0; index < parameterArray.length; index++){
      String value = parameterArray[index];
      switch (index) {
      case 0:
        // Null or empty strings are skipped without shifting later positions; for example {"a",
        // "", "c"} gives event_value1=a and event_value3=c with no event_value2.
        if (!TextUtils.isEmpty(value)) {
          eventValue.put(KEY1, value);
        }
        break;
      case 1:
        if (!TextUtils.isEmpty(value)) {
          eventValue.put(KEY2, value);
        }
        break;
      case 2:
        if (!TextUtils.isEmpty(value)) {
          eventValue.put(KEY3, value);
        }
        break;
      case 3:
        if (!TextUtils.isEmpty(value)) {
          eventValue.put(KEY4, value);
        }
        break;
      case 4:
        if (!TextUtils.isEmpty(value)) {
          eventValue.put(KEY5, value);
        }
        break;
      case 5:
        if (!TextUtils.isEmpty(value)) {
          eventValue.put(KEY6, value);
        }
        break;
      // Position 6 and beyond ends the method at once, so at most six values are kept and any
      // extra entries are dropped.
      default:
        return eventValue;
      }
    }
    return eventValue;
  }


  public static final String readStringFromAssets(final Context context, final String input) {
    // A null context or path returns null, the same result as a read failure, so callers cannot
    // tell the two apart.
    if (context == null || input == null) {
      return null;
    }
    BufferedReader reader = null;
    try
    {
      // InputStreamReader without a charset argument decodes with the platform default charset.
      reader = new BufferedReader(new InputStreamReader(context.getAssets().open(input)));
      char[] buffer = new char[8094];
      int readNum;
      StringBuilder buf = new StringBuilder();
      // read returns -1 at end of stream, which ends the loop; each chunk is appended only up to
      // the count actually read.
      while ((readNum = reader.read(buffer)) > 0) {
        buf.append(buffer, 0, readNum);
      }
      return buf.toString();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      // Closing the reader also closes the asset stream it wraps; this runs on both the success
      // and failure paths.
      if (reader != null) {
        try
        {
          reader.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
    return null;
  }

  /**
   * Every entry is scanned and a later match overwrites an earlier one, so the last entry with
   * that cpEventName wins, and the result is null when none matches; name must not be null since
   * equals is called on it.
   */
  public static Pair<String, String> getRealName(final String input, final String name, final int index) {
    Pair<String, String> result = null;
    try {
      JSONArray arr = new JSONArray(input);
      for(int i=0; i<arr.length(); i++) {
        JSONObject obj = arr.getJSONObject(i);
        // getString throws JSONException when a key is missing, which stops the scan and returns
        // whatever match was found before that entry.
        String cpEventName = obj.getString("cpEventName");
        if (name.equals(cpEventName)) {
          String eventName = obj.getString("adjustEventName");
          String eventToken = obj.getString("adjustToken");
          result = new Pair<String, String>(eventName, eventToken);
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return result;
  }
}
