/*
 * Gathers static helpers that read device, app and network details from Android system services,
 * files and the app package, encode, hash and sign strings, and map event names and parameters.
 * Every method is stateless apart from saveObject and readObject, which share a SharedPreferences
 * file whose name is also the key. Most methods turn a null context or a caught exception into
 * null, 0, false or an empty string rather than throwing. The methods that read the advertising id
 * throw when called on the main thread, and dateIsValid depends on IdentifyHelp for its clock and
 * holiday lookup.
 */
package com.galnotra.sdk.uni.inde;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.galnotra.sdk.uni.inde.base.IdentifyHelp;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Utils {
  /**
   * Key names for event data; KEY1 to KEY5 are the map keys that createParameterMapFromArray fills
   * by array position.
   */
  public static final String KEY0="new_event_name";
  public static final String KEY1 = "event_value1";
  public static final String KEY2 = "event_value2";
  public static final String KEY3 = "event_value3";
  public static final String KEY4 = "event_value4";
  public static final String KEY5 = "event_value5";

  private static final String CHARSET_UTF_8 = "UTF-8";
  /**
   * Permission names matched case-insensitively by isSensitivePermission; names outside this list
   * are never reported as sensitive.
   */
  private static final String[] SENSITIVE_PERMISSIONS = new String[] { "android.permission.READ_CALENDAR",
      "android.permission.WRITE_CALENDAR", "android.permission.CAMERA", "android.permission.READ_CONTACTS",
      "android.permission.WRITE_CONTACTS", "android.permission.GET_ACCOUNTS",
      "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
      "android.permission.RECORD_AUDIO", "android.permission.READ_PHONE_STATE", "android.permission.CALL_PHONE",
      "android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG",
      "com.android.voicemail.permission.ADD_VOICEMAIL", "android.permission.USE_SIP",
      "android.permission.PROCESS_OUTGOING_CALLS", "android.permission.BODY_SENSORS", "android.permission.SEND_SMS",
      "android.permission.RECEIVE_SMS", "android.permission.READ_SMS", "android.permission.RECEIVE_WAP_PUSH",
      "android.permission.RECEIVE_MMS" };

  /**
   * Builds a printable trace: the throwable's toString, one "  at " line per frame, then the cause
   * rendered the same way after "Caused by: ", each line ended by split.
   */
  public static final String parseThrowableToString(Throwable throwable, String split) {
    if (throwable == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    sb.append(throwable.toString());
    sb.append(split);
    StackTraceElement[] stackTraceElements = throwable.getStackTrace();
    if (stackTraceElements != null) {
      for (int i = 0; i < stackTraceElements.length; ++i) {
        sb.append("  at ");
        sb.append(stackTraceElements[i].toString());
        sb.append(split);
      }
    }
    Throwable caused = throwable.getCause();
    if (caused != null) {
      sb.append("Caused by: ");
      // Recursion walks the whole cause chain, so the result holds one block per throwable,
      // outermost first.
      sb.append(parseThrowableToString(caused, split));
    }
    return sb.toString();
  }

  public static final String getAndroidId(Context context) {
    if (null == context) {
      return null;
    }

    // Returns whatever the secure settings store holds for ANDROID_ID, which may itself be null.
    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  public static final String base64Encode(String s) {
    if (null == s) {
      return null;
    }

    // getBytes uses the platform default charset, and Base64.DEFAULT wraps lines and adds a
    // trailing newline, so callers comparing output should allow for that newline.
    byte[] output = Base64.encode(s.getBytes(), Base64.DEFAULT);
    return new String(output);
  }

  public static final String base64Decode(String s) {
    if (null == s) {
      return null;
    }

    // Malformed input makes Base64.decode throw IllegalArgumentException, which this method does
    // not catch.
    byte[] output = Base64.decode(s, Base64.DEFAULT);
    return new String(output);
  }

  public static final String urlEncode(String s) {
    if (null == s) {
      return null;
    }

    try {
      // UTF-8 is always supported, so in practice the catch never runs; spaces become "+" as in
      // form encoding.
      return URLEncoder.encode(s, CHARSET_UTF_8);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    return null;
  }

  public static final String urlDecode(String s) {
    if (null == s) {
      return null;
    }

    try {
      return URLDecoder.decode(s, CHARSET_UTF_8);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Signs content (as UTF-8 bytes) with SHA-256 and RSA using key, a Base64 PKCS#8 private key,
   * and returns the signature as Base64; any listed crypto or encoding failure yields null.
   */
  public static String sha256WithRSA(String content, String key) {
    if (null == content || null == key) {
      return null;
    }

    try {
      byte[] data = Base64.decode(key, Base64.DEFAULT);
      PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(data);
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
      Signature signature = Signature.getInstance("SHA256WithRSA");
      signature.initSign(privateKey);
      signature.update(content.getBytes(CHARSET_UTF_8));
      byte[] signed = signature.sign();
      // Base64.DEFAULT output ends with a newline, which is part of the returned signature string.
      return new String(Base64.encode(signed, Base64.DEFAULT));
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (SignatureException e) {
      e.printStackTrace();
    } catch (InvalidKeyException e) {
      e.printStackTrace();
    } catch (InvalidKeySpecException e) {
      e.printStackTrace();
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Copies a JSONObject into a LinkedHashMap in the order keys() yields them, keeping nested
   * JSONObject and JSONArray values as they are.
   */
  public static Map<String, Object> formatJsonToMap(JSONObject jsonObject) {
    if (null == jsonObject) {
      return null;
    }

    Iterator<String> keyItor = jsonObject.keys();
    Map<String, Object> map = null;
    if (null != keyItor) {
      map = new LinkedHashMap<String, Object>();
      while (keyItor.hasNext()) {
        String key = keyItor.next();
        // Entries with an empty key are dropped, so a JSON object with only such keys gives an
        // empty map rather than null.
        if (TextUtils.isEmpty(key)) {
          continue;
        }

        // opt returns JSONObject.NULL (not Java null) for a JSON null, so such entries are kept
        // with that sentinel value.
        Object value = jsonObject.opt(key);
        if (null == value) {
          continue;
        }
        map.put(key, value);
      }
    }

    return map;
  }

  public static Map<String, Object> formatJsonToMap(String json) {
    try {
      // A string that is not a JSON object throws JSONException inside the constructor and this
      // overload returns null.
      return formatJsonToMap(new JSONObject(json));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return null;
  }

  public static final String getAppName(Context context) {
    if (null == context) {
      return null;
    }

    try {
      // Flags 0 is enough here because only the label is needed; a missing package is caught and
      // gives null.
      ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
      if (null != info) {
        CharSequence label = context.getPackageManager().getApplicationLabel(info);
        if (null != label) {
          return label.toString();
        }
      }
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    return null;
  }

  public static final String getStringResource(Context context, String name) {
    if (null == context || TextUtils.isEmpty(name)) {
      return null;
    }

    // Looks the resource up by name at runtime; getIdentifier returns 0 when no string with that
    // name exists in this package.
    int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
    if (0 >= id) {
      return null;
    }

    try {
      return context.getResources().getString(id);
    } catch (Resources.NotFoundException e) {
      e.printStackTrace();
    }
    return null;
  }

  public static final int getIntegerResource(Context context, String name) {
    if (null == context || TextUtils.isEmpty(name)) {
      return 0;
    }

    // Same lookup as getStringResource but for integer resources; 0 is returned both for a missing
    // resource and for a stored value of 0, so callers cannot tell them apart.
    int id = context.getResources().getIdentifier(name, "integer", context.getPackageName());
    if (0 >= id) {
      return 0;
    }

    try {
      return context.getResources().getInteger(id);
    } catch (Resources.NotFoundException e) {
      e.printStackTrace();
    }
    return 0;
  }

  /**
   * Finds this package's launcher activity by resolving an ACTION_MAIN plus CATEGORY_LAUNCHER
   * intent limited to its own package.
   */
  public static final ActivityInfo getMainActivityInfo(Context context) {
    if (null == context) {
      return null;
    }

    Intent intent = new Intent();
    intent.setPackage(context.getPackageName());
    intent.setAction(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);

    List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent, 0);

    if (null != resolveInfos && !resolveInfos.isEmpty()) {
      // When several launcher activities exist, the first one in the list returned by the package
      // manager is taken.
      ResolveInfo resolveInfo = resolveInfos.get(0);
      if (null != resolveInfo) {
        return resolveInfo.activityInfo;
      }
    }

    return null;
  }

  private static final Bundle getMetaInfo(Context context) {
    if (null == context) {
      return null;
    }

    ApplicationInfo info = null;
    try {
      // GET_META_DATA is required; without it ApplicationInfo.metaData is not filled in.
      info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    if (null == info) {
      return null;
    }
    // metaData is null when the manifest declares no meta-data entries.
    return info.metaData;
  }

  /**
   * Returns any meta-data value as text, so an integer entry 123 gives "123" and a boolean true
   * gives "true".
   */
  public static final String getStringMetaValue(Context context, String name) {
    if (TextUtils.isEmpty(name)) {
      return null;
    }

    Bundle metaData = getMetaInfo(context);
    if (null != metaData && metaData.containsKey(name)) {
      Object obj = metaData.get(name);
      if (null != obj) {
        return String.valueOf(obj);
      }
    }

    return null;
  }

  public static final <T> T getMetaValue(Context context, Class<T> clazz, String name) {
    return getMetaValue(context, clazz, name, null);
  }

  public static final <T> T getMetaValue(Context context, Class<T> clazz, String name, T defValue) {
    if (TextUtils.isEmpty(name) && null != clazz) {
      return defValue;
    }

    Bundle metaInfo = getMetaInfo(context);
    if (null != metaInfo && metaInfo.containsKey(name)) {
      Object obj = metaInfo.get(name);
      // The value is returned only if its runtime class fits clazz; for example, a meta-data value
      // stored as an Integer requested with String.class falls back to defValue.
      if (null != obj && clazz.isAssignableFrom(obj.getClass())) {
        return (T) obj;
      }
    }

    return defValue;
  }

  /**
   * Reads a string stored at the very end of the installed APK file, laid out as a 2-byte value,
   * the comment bytes, then a 2-byte length, both shorts little-endian.
   */
  public static final String getApkComment(Context context) {
    if (null == context) {
      return null;
    }

    String apkPath = context.getPackageCodePath();
    if (TextUtils.isEmpty(apkPath)) {
      return null;
    }

    RandomAccessFile raf = null;
    try {
      raf = new RandomAccessFile(apkPath, "r");
      raf.seek(raf.length() - 2);
      // readShort is big-endian, so the bytes are swapped to read the little-endian length. A
      // length above 32767 reads as negative and is skipped by the check below.
      short commentLen = Short.reverseBytes(raf.readShort());
      if (commentLen > 0) {
        // Example: file length 1000 and commentLen 10 seeks to 986, reads the check value from 986
        // to 987, then the comment from 988 to 997, just before the length at 998 to 999.
        raf.seek(raf.length() - commentLen - 2 - 2);
        short magicCode = Short.reverseBytes(raf.readShort());
        // The stored check value must equal commentLen plus 2 (12 in the example above), otherwise
        // the method returns null.
        if (magicCode == (commentLen + 2)) {
          byte[] commentBytes = new byte[commentLen];
          raf.read(commentBytes);
          // Decoded with the platform default charset.
          return new String(commentBytes);
        }
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (null != raf) {
        try {
          raf.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    return null;
  }

  /**
   * IMEI
   */
  public static final String getDeviceId(Context context) {
    if (null == context) {
      return null;
    }

    // Without the phone-state permission the telephony call throws SecurityException, which is
    // caught and turned into null.
    try {
      TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      if (null != manager) {
        return manager.getDeviceId();
      }
    } catch (SecurityException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Reads the advertising id through reflection; must not be called on the main thread.
   */
  @SuppressLint("NewApi")
  public static final String getGoogleAdId(Context context) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
    }

    if (null == context) {
      return null;
    }

    try {
      // Reflection avoids a compile-time dependency on Google Play services ads; any failure
      // (class absent, method missing, service unavailable) is caught and gives null.
      Class<?> clazz = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
      Method getAdInfoMethod = clazz.getDeclaredMethod("getAdvertisingIdInfo", Context.class);
      getAdInfoMethod.setAccessible(true);
      Object adInfo = getAdInfoMethod.invoke(null, context);
      Method getIdMethod = adInfo.getClass().getDeclaredMethod("getId");
      getIdMethod.setAccessible(true);
      return (String) getIdMethod.invoke(adInfo);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Same reflective path as getGoogleAdId but reads the limit-ad-tracking flag; it throws on the
   * main thread, and every other failure returns false.
   */
  @SuppressLint("NewApi")
  public static final boolean isLimitAdTrackingEnabled(Context context) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
    }

    if (null == context) {
      return false;
    }

    try {
      Class<?> clazz = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
      Method getAdInfoMethod = clazz.getDeclaredMethod("getAdvertisingIdInfo", Context.class);
      getAdInfoMethod.setAccessible(true);
      Object adInfo = getAdInfoMethod.invoke(null, context);
      Method isLimitEnabledMethod = adInfo.getClass().getDeclaredMethod("isLimitAdTrackingEnabled");
      isLimitEnabledMethod.setAccessible(true);
      return (Boolean) isLimitEnabledMethod.invoke(adInfo);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public static final String getSerialNumber(Context context) {
    if (null == context) {
      return null;
    }

    try {
      TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      if (null != manager) {
        // Despite the method name, this returns the SIM card serial number from TelephonyManager,
        // not the device hardware serial.
        return manager.getSimSerialNumber();
      }
    } catch (SecurityException e) {
      e.printStackTrace();
    }

    return null;
  }

  public static final String getDeviceCarrier(Context context) {
    if (null == context) {
      return null;
    }

    try {
      TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      if (null != manager) {
        // The operator name can be an empty string when no network is registered; it is returned
        // as is.
        return manager.getNetworkOperatorName();
      }
    } catch (SecurityException e) {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * 优先读文件，其次用wifi读运行时
   * 
   * @param context
   * @return
   */
  public static final String getMacAddress(Context context) {
    // Tries the wlan0 and then the eth0 address files under /sys/class/net before asking
    // WifiManager; the file content ends with a newline, hence the trim.
    String macAddress = loadAddress("wlan0");
    if (null != macAddress) {
      return macAddress.trim();
    }
    macAddress = loadAddress("eth0");
    if (null != macAddress) {
      return macAddress.trim();
    }

    if (null == context) {
      return null;
    }

    try {
      WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      if (null == wifiMgr) {
        return null;
      }

      WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
      if (null != wifiInfo) {
        String temp = wifiInfo.getMacAddress();
        if (null != temp) {
          return temp.trim();
        }
      }
    } catch (SecurityException e) {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Reads the whole file named by the interface into a string; a missing or unreadable file throws
   * an IOException and gives null, while an empty file gives "".
   */
  private static final String loadAddress(String ifName) {
    String filePath = "/sys/class/net/" + ifName + "/address";
    StringBuilder fileData = new StringBuilder(1000);
    BufferedReader reader = null;
    char[] buf = new char[1024];
    int numRead = 0;

    try {
      reader = new BufferedReader(new FileReader(filePath), 1024);
      while ((numRead = reader.read(buf)) != -1) {
        fileData.append(String.valueOf(buf, 0, numRead));
      }
    } catch (IOException ioe) {
      return null;
    } finally {
      if (null != reader) {
        try {
          reader.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    return fileData.toString();
  }

  public static final String getNetworkType(Context context) {
    NetworkInfo info = getNetworkInfo(context);
    if (null == info) {
      return null;
    }
    return info.getTypeName();
  }

  public static final NetworkInfo getNetworkInfo(Context context) {
    if (null == context) {
      return null;
    }

    ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    // getActiveNetworkInfo returns null when no network is active, which getNetworkType passes on
    // as null.
    return connectivityManager.getActiveNetworkInfo();
  }

  public static final String getIMSI(Context context) {
    if (null == context) {
      return null;
    }

    try {
      TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      // Returns the subscriber id, or null when the permission is missing and SecurityException is
      // caught.
      return telephonyManager.getSubscriberId();
    } catch (SecurityException e) {
      e.printStackTrace();
    }

    return null;
  }

  public static final String getDeviceType(Context context) {
    if (null == context) {
      return null;
    }

    // Only the size bits of screenLayout are kept; small and normal map to "phone", large and
    // xlarge to "tablet", and an undefined size gives null.
    int screenLayout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    switch (screenLayout) {
    case Configuration.SCREENLAYOUT_SIZE_SMALL:
    case Configuration.SCREENLAYOUT_SIZE_NORMAL:
      return "phone";
    case Configuration.SCREENLAYOUT_SIZE_LARGE:
    case Configuration.SCREENLAYOUT_SIZE_XLARGE:
      return "tablet";
    }
    return null;
  }

  public static final String getDeviceBrand() {
    return Build.BRAND;
  }

  public static final String getDeviceModel() {
    return Build.MODEL;
  }

  public static final Locale getLocale(Context context) {
    if (null == context) {
      return null;
    }
    return context.getResources().getConfiguration().locale;
  }

  public static final String getLocalLanguage(Context context) {
    Locale local = getLocale(context);
    if (null == local) {
      return null;
    }
    return local.getLanguage();
  }

  public static final String getPackageName(Context context) {
    if (null == context) {
      return null;
    }
    return context.getPackageName();
  }

  public static final String getOSVersion() {
    return Build.VERSION.RELEASE;
  }

  public static final String getTimezoneName() {
    TimeZone local = TimeZone.getDefault();
    if (null != local) {
      // getDisplayName gives the long name in the default locale, not the zone id, so the text
      // varies with the device language.
      return local.getDisplayName();
    }

    return null;
  }

  public static final int getVersionCode(Context context) {
    if (null == context) {
      return 0;
    }

    try {
      // Flags 0 is enough for version fields; a lookup failure returns 0, which callers cannot
      // tell apart from a real version code of 0.
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      if (null != packageInfo) {
        return packageInfo.versionCode;
      }
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    return 0;
  }

  public static final String getVersionName(Context context) {
    if (null == context) {
      return null;
    }

    try {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      if (null != packageInfo) {
        return packageInfo.versionName;
      }
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    return null;
  }

  public static final String[] getManifestDeclaredPermissions(Context context) {
    if (null == context) {
      return null;
    }

    try {
      // GET_PERMISSIONS is needed for requestedPermissions to be filled; it is null when the
      // manifest requests none.
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
      if (null != packageInfo) {
        return packageInfo.requestedPermissions;
      }
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    return null;
  }

  public static PermissionInfo getPermissionInfo(Context context, String permissionName) {
    if (null == context || TextUtils.isEmpty(permissionName)) {
      return null;
    }

    try {
      return context.getPackageManager().getPermissionInfo(permissionName, PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Builds on getPermissionInfo; loadDescription can itself return null when the permission has no
   * description.
   */
  public static CharSequence getPermissionDescription(Context context, String permissionName) {
    PermissionInfo info = getPermissionInfo(context, permissionName);
    if (null == info) {
      return null;
    }
    return info.loadDescription(context.getPackageManager());
  }

  public static boolean isSensitivePermission(String permission) {
    if (TextUtils.isEmpty(permission)) {
      return false;
    }

    for (String perm : SENSITIVE_PERMISSIONS) {
      if (perm.equalsIgnoreCase(permission)) {
        return true;
      }
    }
    return false;
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public static AlertDialog.Builder getDeviceAlertBuilder(Context context) {
    // On Lollipop and later the builder uses the platform Material light alert theme; older
    // devices get the default dialog theme.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      return new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
    }
    return new AlertDialog.Builder(context);
  }

  public static int getTargetSDKVersion(Context context) {
    if (null == context) {
      return 0;
    }

    ApplicationInfo applicationInfo = null;
    try {
      applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    if (null == applicationInfo) {
      return 0;
    }
    return applicationInfo.targetSdkVersion;
  }

  /**
   * Returns the MD5 digest as 32 lowercase hex characters; null or empty input gives "" rather
   * than the hash of an empty string.
   */
  public static String md5Make(String origin) {
    if (TextUtils.isEmpty(origin)) {
      return "";
    } else {
      try {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] results = md.digest(origin.getBytes());
        String resultString = "";
        int length = results.length;
        for (int i = 0; i < length; ++i) {
          byte result = results[i];
          // Masking with 255 makes each byte non-negative, and single digits get a leading zero,
          // so byte 0x0A becomes "0a".
          String curHex = Integer.toHexString(result & 255);
          if (curHex.length() == 1) {
            curHex = "0" + curHex;
          }
          // getBytes uses the platform default charset, so non-ASCII input can hash differently on
          // devices with other defaults.
          resultString = resultString + curHex;
        }
        return resultString;
      } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
        return "";
      }
    }
  }
  /**
   * 按顺序把前五个非空参数放入 event_value1 ~ event_value5，其余参数忽略
   */
  public static Map<String,String> createParameterMapFromArray(String[] array){
	  // Fills slots by array position: index 0 to event_value1 and so on up to index 4 to
	  // event_value5. An empty value leaves its slot absent instead of moving later values up, so
	  // {"a", "", "c"} gives event_value1=a and event_value3=c.
	  Map<String, String> params = new LinkedHashMap<>();
	  if(array!=null && array.length > 0){
          int index;
          String value;
          for (index = 0; index < array.length; index++) {
              value = array[index];
              switch (index) {
              case 0:
                  if (!TextUtils.isEmpty(value))
                      params.put(KEY1, value);
                  break;
              case 1:
                  if (!TextUtils.isEmpty(value))
                      params.put(KEY2, value);
                  break;
              case 2:
                  if (!TextUtils.isEmpty(value))
                      params.put(KEY3, value);
                  break;
              case 3:
                  if (!TextUtils.isEmpty(value))
                      params.put(KEY4, value);
                  break;
              case 4:
                  if (!TextUtils.isEmpty(value))
                      params.put(KEY5, value);
                  break;
              default:
                  // Any sixth or later element ends the loop at once, so at most five entries are
                  // ever returned.
                  return params;
              }

          }
      }

      // A null or empty array yields an empty map, never null.
      return params;
  }
  /**
   * 获取assets自定义文件数据，比较小的文件数据
   * @param context
   * @param assetsUrl
   * @return
   */
  public static final String readStringFromAssets(Context context, String assetsUrl) {
      // Reads a whole asset into memory, so it suits only small files; a missing asset throws
      // IOException and gives null.
      if (null == context || null == assetsUrl) {
          return null;
      }

      BufferedReader reader = null;
      try {
          // InputStreamReader without a charset decodes with the platform default.
          reader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetsUrl)));

          char buf[] = new char[8094];
          StringBuilder builder = new StringBuilder();
          int len = 0;
          while ((len = reader.read(buf)) > 0) {
              builder.append(buf, 0, len);
          }
          return builder.toString();
      } catch (IOException e) {
          e.printStackTrace();
      } finally {
          if (null != reader) {
              try {
                  reader.close();
              } catch (IOException e) {
                  e.printStackTrace();
              }
          }
      }

      return null;
  }
  
  /**
	 * 根据json获取新的eventName，多条匹配时取最后一条
	 * @param json
	 * @param oldEventName
	 * @return
	 */
	public static Pair<String, String> getRealName(String json,String oldEventName){
		// Scans a JSON array of objects for entries whose "cpEventName" equals oldEventName and
		// returns the pair of "adjustEventName" and "adjustToken" from the last match, or null if
		// none matched.
		String eventName=null;
		String adjustEventToken=null;
		JSONArray eventNameJsonArray;
		Pair<String,String> pair=null;
		try {
			eventNameJsonArray = new JSONArray(json);
			for(int i =0;i<eventNameJsonArray.length();i++) {
				JSONObject childJsonObject = eventNameJsonArray.getJSONObject(i);
				// getString throws JSONException when a key is missing, which ends the scan and
				// returns the pair from any earlier match; oldEventName is dereferenced without a
				// check, so it must be non-null.
				if(oldEventName.equals(childJsonObject.getString("cpEventName"))) {
					eventName = childJsonObject.getString("adjustEventName");
					adjustEventToken = childJsonObject.getString("adjustToken");
					pair = new Pair<String, String>(eventName, adjustEventToken);
				}
			}
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		
		return pair;
	}
	/**
	 * 保存数据到sp中
	 * @param context
	 * @param obj
	 * @param name
	 */
	public static void saveObject(Context context, Object obj, String name){
		// Java-serializes obj, stores it as an uppercase hex string in the preferences file named
		// name under the key name, and writes synchronously with commit.
		try {
			SharedPreferences sharedPreferences = context
					.getSharedPreferences(name, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			// obj must be Serializable; otherwise writeObject throws NotSerializableException, an
			// IOException that is logged and leaves the stored value unchanged.
			oos.writeObject(obj);
			String hexString = bytesToHexString(baos.toByteArray());
			editor.putString(name, hexString);
			editor.commit();
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("", "保存obj失败");
		}
	}
	
	
	/**
	 * 从sp中读取对象数据，需要强制转化数据
	 * @param context
	 * @param name
	 * @return
	 */
    public static Object readObject(Context context, String name){
    	// Reverses saveObject by reading the same file and key, hex-decoding and deserializing;
    	// the caller must cast the result to the saved type.
    	try {
    		SharedPreferences sharedPreferences = context
    				.getSharedPreferences(name, Context.MODE_PRIVATE);
    		
    		if (sharedPreferences.contains(name)) {
    			String hexString = sharedPreferences.getString(name, "");
    			// A missing key or an empty stored string gives null without attempting to
    			// deserialize.
    			if (TextUtils.isEmpty(hexString)) {
    				return null;
    			}
    			byte[] objectBytes = hexStringToBytes(hexString);
    			ByteArrayInputStream bais = new ByteArrayInputStream(objectBytes);
				ObjectInputStream ois = new ObjectInputStream(bais);
				return ois.readObject();
			}
    	}catch (StreamCorruptedException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();	
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

    	return null;
    }
    
	/**
	 * bytes转换成16进制字符串
	 * @param bArray
	 * @return
	 */
	public static String bytesToHexString(byte[] bArray) {

		if (bArray == null) {
			return null;
		}

		if (bArray.length == 0) {
			return "";
		}

		// The initial capacity is one char per byte, so the buffer grows because the result needs
		// two per byte; output hex digits are uppercase.
		StringBuffer sb = new StringBuffer(bArray.length);
		String sTmp;

		for (int i = 0; i < bArray.length; i++) {
			// Masking with 0xFF turns a signed byte into 0..255, so -1 becomes "ff" instead of
			// "ffffffff". A single digit gets a leading 0 so that every byte takes exactly two
			// characters, which hexStringToBytes relies on.
			sTmp = Integer.toHexString(0xFF & bArray[i]);
			if (sTmp.length() < 2)
				sb.append(0);
			sb.append(sTmp.toUpperCase());
		}

		return sb.toString();
	}

	/**
	 * 字符串转换成bytes,如果转换错误，返回null
	 * @param str
	 * @return
	 */
	public static byte[] hexStringToBytes(String str) {

		int Temp = 0;
		// Input is uppercased first, so lowercase digits such as "ff" are accepted as well.
		str = str.toUpperCase().trim();


		// Each byte needs exactly two digits, so odd-length input gives null; an empty string
		// gives an empty array.
		if (str.length() % 2 != 0) {
			return null;
		}
		byte[] bytes = new byte[str.length() / 2];

		for (int i = 0; i < str.length(); ++i) {
			// Maps '0' to '9' to 0 to 9 and 'A' to 'F' to 10 to 15; any other character yields -1
			// and the method returns null.
			Temp = (str.charAt(i) >= 48 && str.charAt(i) <= 57) ? str.charAt(i) - 48
					: ((str.charAt(i) >= 65 && str.charAt(i) <= 70) ? str.charAt(i) - 65 + 10
					: -1);
			if (Temp == -1) {
				return null;
			}
			// The high nibble is stored first. For "FF", 16 times 15 is 240, which the cast wraps
			// to -16, and adding the low nibble 15 gives -1, the bit pattern 0xFF.
			bytes[i / 2] = (byte) (16 * Temp);

			// Advancing i here makes the loop consume two characters per pass; since i is now odd,
			// i / 2 still indexes the same byte.
			++i;
			Temp = (str.charAt(i) >= 48 && str.charAt(i) <= 57) ? str.charAt(i) - 48
					: ((str.charAt(i) >= 65 && str.charAt(i) <= 70) ? str.charAt(i) - 65 + 10
					: -1);
			if (Temp == -1) {
				return null;
			}

			bytes[i / 2] += Temp;
		}
		return bytes;
	}

	/**
	 * 生成随机字符串
	 * @return
	 */
	public static String getStringRandom16() {
		// A random UUID in hex has 32 digits once the dashes are removed; the first 16 are kept,
		// and the 13th hex digit of a random UUID is always the version digit 4.
		return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
	}
	/**
	 * 获取签名
	 * @param app_id
	 * @param identityCode
	 * @param name
	 * @param nonceStr
	 * @param key
	 * @return
	 */
	public static String getIdentitySign(String app_id,String identityCode,String name,String nonceStr,String key) {
		// Only name is URL-encoded; app_id, identityCode and nonceStr are joined raw, so
		// characters like "&" or "=" in them go unescaped into the signed text.
		String signContent="app_id="+app_id + "&identity_code="+ identityCode
				+"&name="+
				urlEncode(name)
				+ "&nonce_str="
				+ nonceStr;
		String signSource=signContent+"&key="+key;
		// The key is appended last, and the lowercase MD5 hex is uppercased, so the sign is 32
		// uppercase hex characters.
		return md5Make(signSource).toUpperCase();
	}
	/**
	 * 判断是否在周五、周六、周日或节假日的晚上八点到九点之间
	 * @return
	 */	
	public static boolean dateIsValid() {
		// Uses the time from IdentifyHelp.getTime(), read in the default time zone, rather than
		// the system clock.
		Date d1 = new Date(IdentifyHelp.getTime());
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(d1);
		// The weekday, like the hour and date below, comes from IdentifyHelp.getTime().
		int week = cal.get(Calendar.DAY_OF_WEEK);  
		
		Log.e("Utils", "week : " + week);

		Date date = new Date(IdentifyHelp.getTime());
		SimpleDateFormat sdf = new SimpleDateFormat("HHmm");
		// Formats the time as hours and minutes and parses it as an int, so 20:35 becomes 2035 and
		// 09:05 becomes 905.
		int time = Integer.parseInt(sdf.format(date));

		Log.e("Utils", "time : " + time);

		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd");
		Date date2 = new Date(IdentifyHelp.getTime());
		int today = Integer.parseInt(sdf2.format(date2));
		// A single hard-coded yyyyMMdd value is excluded outright, before the weekday and holiday
		// checks run.
		if(20210918==today) {
			return false;
		}
		// Allowed days are Friday, Saturday, Sunday, or any time IdentifyHelp.isHoliday reports
		// true for the current time.
		if (week == Calendar.SUNDAY || week == Calendar.FRIDAY || week == Calendar.SATURDAY || IdentifyHelp.isHoliday(IdentifyHelp.getTime())) {
			// The window is half-open: 20:00 (2000) through 20:59 (2059) pass, and 21:00 (2100)
			// fails.
			if (time >= 2000 && time < 2100) {
				Log.e("Utils", "ok: " );
				return true;
			}
			Log.e("Utils", "not time: " );
			return false;
		}
		Log.e("Utils", "not week: " );
		return false;
	}
}
