package com.galnotra.sdk.common.util;

import android.util.Log;

import com.galnotra.sdk.logger.LogManager;

import org.json.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Thin wrapper over android.util.Log. The re and crash methods also record the message as an item
 * through LogManager.
 */
public class LogUtils {
    
    private static final String TAG = "LogUtils";
    
    private static final String EVENT_ERROR_REPORT = "error_report";
    private static final String EVENT_CRASH = "crash";
    
    public static int v(String tag, String msg) {
        return Log.v(tag, msg);
    }
    
    public static int v(String tag, String msg, Throwable tr) {
        return Log.v(tag, msg, tr);
    }
    
    public static int d(String tag, String msg) {
        return Log.d(tag, msg);
    }
    
    public static int d(String tag, String msg, Throwable tr) {
        return Log.d(tag, msg, tr);
    }
    
    public static int i(String tag, String msg) {
        return Log.i(tag, msg);
    }
    
    public static int i(String tag, String msg, Throwable tr) {
        return Log.i(tag, msg, tr);
    }
    
    public static int w(String tag, String msg) {
        return Log.w(tag, msg);
    }
    
    public static int w(String tag, String msg, Throwable tr) {
        return Log.w(tag, msg, tr);
    }
    
    public static int e(String tag, String msg) {
        return Log.e(tag, msg);
    }
    
    public static int e(String tag, String msg, Throwable tr) {
        return Log.e(tag, msg, tr);
    }
    
    public static int wtf(String tag, String msg) {
        return Log.wtf(tag, msg);
    }
    
    public static int wtf(String tag, String msg, Throwable tr) {
        return Log.wtf(tag, msg, tr);
    }
    
    /**
     * The three short overloads pass null for the missing throwable or JSON, so those args are
     * simply left out of the item.
     */
    public static int re(String tag, String msg, boolean crash) {
        return re(tag, msg, null, null, crash);
    }
    
    public static int re(String tag, String msg, JSONObject json, boolean crash) {
        return re(tag, msg, null, json, crash);
    }
    
    public static int re(String tag, String msg, Throwable t, boolean crash) {
        return re(tag, msg, t, null, crash);
    }
    
    /**
     * Logs an error with Log.e and records it as an "error_report" item, or a "crash" item when
     * crash is true. The item's args are tag, msg, then the JSON text and the stack trace when
     * given.
     */
    public static int re(String tag, String msg, Throwable t, JSONObject json, boolean crash) {
        // The return value is what Log.e returns, and recording the item does not change it. Log.e
        // accepts a null throwable.
        int result = Log.e(tag, msg, t);
        // Args are positional: tag, msg, then the JSON text, then the stack trace. Without JSON,
        // the stack trace moves to index 2.
        List<String> args = new ArrayList<>();
        args.add(tag);
        args.add(msg);
        if (null != json)
            args.add(json.toString());
        if (null != t)
            args.add(stackTrace(t));
        // The event name is the only difference between a crash item and an error report.
        LogManager.getInstance().report(crash ? EVENT_CRASH : EVENT_ERROR_REPORT, args, true);
        return result;
    }
    
    public static void crash(long reportId, String errorMsg, Throwable tr) {
        crash(reportId, errorMsg, tr, false);
    }
    
    /**
     * Logs and records a "crash" item with args reportId, errorMsg and the stack trace when given.
     * silent only suppresses the logcat line.
     */
    public static void crash(long reportId, String errorMsg, Throwable tr, boolean silent) {
        if (!silent)
            Log.e(TAG, "crash " + reportId + ": " + errorMsg, tr);
        List<String> args = new ArrayList<>();
        // Unlike re, the first arg is the id as decimal text, not the tag. For example, 42 becomes
        // "42".
        args.add(String.valueOf(reportId));
        args.add(errorMsg);
        if (null != tr)
            args.add(stackTrace(tr));
        LogManager.getInstance().report(EVENT_CRASH, args, true);
    }
    
    /**
     * Gives the full trace as printStackTrace prints it, causes included, as one multi-line
     * string. The JSON form escapes its line breaks.
     */
    private static String stackTrace(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
