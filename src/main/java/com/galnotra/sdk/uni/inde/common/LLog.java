/*
 * Thin logging front that forwards to LogUtils. The v, d, i, w, e and wtf methods log only while
 * the static isLogEnable flag is on; otherwise they return Integer.MIN_VALUE without calling
 * LogUtils. The re and crash methods always forward, whatever the flag, filling in defaults of a
 * null JSONObject and crash = false where an overload leaves them out.
 */
package com.galnotra.sdk.uni.inde.common;

import com.galnotra.sdk.common.util.LogUtils;

import org.json.JSONObject;

public class LLog
{
    
    /**
     * Tag used by the d overloads that take no tag.
     */
    private static String TAG = "LLog";
    
    /**
     * Starts on; one static flag shared by every caller in the process.
     */
    private static boolean isLogEnable = true;
    
    /**
     * Affects only v, d, i, w, e and wtf; re and crash ignore this flag.
     */
    public static void enableLog(boolean enable)
    {
        isLogEnable = enable;
    }
    
    public static int v(String tag, String msg)
    {
        if (isLogEnable)
        {
            return LogUtils.v(tag, msg);
        }
        else
        {
            // Integer.MIN_VALUE marks a call that logged nothing, so callers can tell it apart
            // from a forwarded result.
            return Integer.MIN_VALUE;
        }
        
    }
    
    public static int v(String tag, String msg, Throwable tr)
    {
        if (isLogEnable)
        {
            return LogUtils.v(tag, msg, tr);
        }
        else
        {
            return Integer.MIN_VALUE;
        }
    }
    
    public static int d(String tag, String msg)
    {
        if (isLogEnable)
        {
            return LogUtils.d(tag, msg);
        }
        else
        {
            return Integer.MIN_VALUE;
        }
        
    }
    
    public static int d(String tag, String msg, Throwable tr)
    {
        if (isLogEnable)
        {
            return LogUtils.d(tag, msg, tr);
        }
        else
        {
            return Integer.MIN_VALUE;
        }
        
    }
    
    public static int d(String msg)
    {
        if (isLogEnable)
        {
            return LogUtils.d(TAG, msg);
        }
        else
        {
            return Integer.MIN_VALUE;
        }
        
    }
    
    public static int d(String msg, Throwable tr)
    {
        if (isLogEnable)
        {
            return LogUtils.d(TAG, msg, tr);
        }
        else
        {
            return Integer.MIN_VALUE;
        }
        
    }
    
    public static int i(String tag, String msg)
    {
        if (isLogEnable)
        {
            return LogUtils.i(tag, msg);
        }
        else
        {
            return Integer.MIN_VALUE;
        }
        
    }
    
    public static int i(String tag, String msg, Throwable tr)
    {
        if (isLogEnable)
        {
            return LogUtils.i(tag, msg, tr);
        }
        else
        {
            return Integer.MIN_VALUE;
        }
        
    }
    
    public static int w(String tag, String msg)
    {
        if (isLogEnable)
        {
            return LogUtils.w(tag, msg);
        }
        else
        {
            return Integer.MIN_VALUE;
        }
        
    }
    
    public static int w(String tag, String msg, Throwable tr)
    {
        if (isLogEnable)
        {
            return LogUtils.w(tag, msg, tr);
        }
        else
        {
            return Integer.MIN_VALUE;
        }
        
    }
    
    public static int e(String tag, String msg)
    {
        if (isLogEnable)
        {
            return LogUtils.e(tag, msg);
        }
        else
        {
            return Integer.MIN_VALUE;
        }
        
    }
    
    public static int e(String tag, String msg, Throwable tr)
    {
        if (isLogEnable)
        {
            return LogUtils.e(tag, msg, tr);
        }
        else
        {
            return Integer.MIN_VALUE;
        }
    }
    
    /**
     * No flag check here or in any re overload: these always reach LogUtils.re, with crash
     * defaulting to false.
     */
    public static int re(String tag, String msg)
    {
        return LogUtils.re(tag, msg, false);
    }
    
    public static int re(String tag, String msg, boolean crash)
    {
        // The cast to JSONObject picks the overload that takes a JSON payload rather than a
        // Throwable.
        return LogUtils.re(tag, msg, (JSONObject) null, crash);
    }
    
    public static int re(String tag, String msg, JSONObject json)
    {
        return LogUtils.re(tag, msg, json, false);
    }
    
    public static int re(String tag, String msg, JSONObject json, boolean crash)
    {
        return LogUtils.re(tag, msg, json, crash);
    }
    
    public static int re(String tag, String msg, Throwable t)
    {
        return LogUtils.re(tag, msg, t, false);
    }
    
    public static int re(String tag, String msg, Throwable t, boolean crash)
    {
        // Both Throwable and JSON forms end in LogUtils.re(tag, msg, t, json, crash), with null
        // and false as defaults.
        return LogUtils.re(tag, msg, t, (JSONObject) null, crash);
    }
    
    public static int re(String tag, String msg, Throwable t, JSONObject json)
    {
        return LogUtils.re(tag, msg, t, json, false);
    }
    
    public static int re(String tag, String msg, Throwable t, JSONObject json, boolean crash)
    {
        return LogUtils.re(tag, msg, t, json, crash);
    }
    
    public static int wtf(String tag, String msg)
    {
        if (isLogEnable)
        {
            return LogUtils.wtf(tag, msg);
        }
        else
        {
            return Integer.MIN_VALUE;
        }
    }
    
    public static int wtf(String tag, String msg, Throwable tr)
    {
        if (isLogEnable)
        {
            return LogUtils.wtf(tag, msg, tr);
        }
        else
        {
            return Integer.MIN_VALUE;
        }
    }
    
    /**
     * Crash reports bypass isLogEnable and are always forwarded.
     */
    public static void crash(long reportId, String errorMsg, Throwable tr)
    {
        LogUtils.crash(reportId, errorMsg, tr);
    }
    
    public static void crash(long reportId, String errorMsg, Throwable tr, boolean silent)
    {
        LogUtils.crash(reportId, errorMsg, tr, silent);
    }
}
