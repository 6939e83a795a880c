package com.galnotra.sdk.logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One log record. Its JSON form holds the keys event, args, time, channel_id, app_version and
 * process, plus one key per extra param; null values are written as JSON null.
 */
public class LogItem {
    
    private final String mEvent;
    private final List<String> mArgs;
    private final String mTime;
    private final String mChannelId;
    private final String mAppVersion;
    private final String mProcessName;
    private final Map<String, String> mParams;
    
    private LogItem(Builder builder) {
        mEvent = builder.mEvent;
        // Copied so that later edits to the builder's list do not reach the item. A null list
        // becomes an empty one and is written as [].
        mArgs = null == builder.mArgs ? new ArrayList<String>() : new ArrayList<>(builder.mArgs);
        mTime = builder.mTime;
        mChannelId = builder.mChannelId;
        mAppVersion = builder.mAppVersion;
        mProcessName = builder.mProcessName;
        // The same holds for params: null becomes an empty map, so toJSON needs no null check.
        mParams = null == builder.mParams ? new HashMap<String, String>() : new HashMap<>(builder.mParams);
    }
    
    /**
     * Params are put first, so a param named like a fixed key is overwritten by the fixed value.
     * Params with a null key are skipped.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : mParams.entrySet()) {
                if (null != entry.getKey())
                    json.put(entry.getKey(), orNull(entry.getValue()));
            }
            json.put("event", orNull(mEvent));
            json.put("args", new JSONArray(mArgs));
            json.put("time", orNull(mTime));
            json.put("channel_id", orNull(mChannelId));
            json.put("app_version", orNull(mAppVersion));
            json.put("process", orNull(mProcessName));
        } catch (JSONException e) {
            // Only thrown for non-finite numbers, which string values never are.
            e.printStackTrace();
        }
        return json;
    }
    
    /**
     * The item as one line of JSON text.
     */
    @Override
    public String toString() {
        // JSONObject.toString without an indent has no line breaks and escapes those inside
        // values, so each item fits on one line of the log file.
        return toJSON().toString();
    }
    
    private static Object orNull(Object value) {
        // JSONObject.put with a plain null removes the key. NULL keeps the key present as a JSON
        // null.
        return null == value ? JSONObject.NULL : value;
    }
    
    /**
     * Collects the fields of a LogItem; every setter returns the builder for chaining.
     */
    public static final class Builder {
        
        private String mEvent;
        private List<String> mArgs;
        private String mTime;
        private String mChannelId;
        private String mAppVersion;
        private String mProcessName;
        private Map<String, String> mParams;
        
        public Builder setEvent(String event) {
            mEvent = event;
            return this;
        }
        
        public Builder setArgs(List<String> args) {
            mArgs = args;
            return this;
        }
        
        public Builder setTime(String time) {
            mTime = time;
            return this;
        }
        
        public Builder setChannelId(String channelId) {
            mChannelId = channelId;
            return this;
        }
        
        public Builder setAppVersion(String appVersion) {
            mAppVersion = appVersion;
            return this;
        }
        
        public Builder setProcessName(String processName) {
            mProcessName = processName;
            return this;
        }
        
        public Builder setParams(Map<String, String> params) {
            mParams = params;
            return this;
        }
        
        /**
         * Copies the args and params, so later changes to the passed list or map do not alter the
         * item.
         */
        public LogItem build() {
            // Each call copies again, so one builder can build several independent items.
            return new LogItem(this);
        }
    }
}
