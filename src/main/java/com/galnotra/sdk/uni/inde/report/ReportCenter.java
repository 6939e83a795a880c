/*
 * Static entry point for event reporting. init must be called first: it starts AdjustReporter and
 * loads the reportJson.txt asset. report looks up each event name in that text with
 * ReportUtil.getRealName and passes the resulting pair to AdjustReporter as the event name and
 * token. Lifecycle and registration calls are passed straight to AdjustReporter.
 */
package com.galnotra.sdk.uni.inde.report;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.util.Map;

/**
 * 上报中心
 */
public class ReportCenter {
    /**
     * Shared by every call and overwritten on each lookup, so it holds only the result of the
     * latest report.
     */
    private static Pair<String,String> pair;
    private static String reportJson;
    /**
     * 初始化
     * @param application
     */
    public static void init(Application application){
        if( application == null ){
            Log.e("ReportCenter","application is null");
            return;
        }
        AdjustReporter.getInstance().initAdjustForOnCreate(application);
        // If this leaves reportJson empty or null, every later report and reportWithRevenue logs
        // an error and returns.
        reportJson = ReportUtil.readStringFromAssets(application,"reportJson.txt");
    }

    /**
     * 上报事件
     * @param eventName
     * @param params
     */
    public static void report(final String eventName,final Map<String,String> params){
        if( TextUtils.isEmpty(reportJson) ){
            Log.e("ReportCenter","reportJson is null,cant report any");
            return;
        }
        pair = ReportUtil.getRealName(reportJson,eventName,0);
        // Skips only when both values are empty; if just one is empty, AdjustReporter.report drops
        // the event itself.
        if( pair == null || (TextUtils.isEmpty(pair.first) && TextUtils.isEmpty(pair.second) )){
            Log.e("ReportCenter","realToken or realName is null,cant report any =");
            return;
        }
        AdjustReporter.getInstance().report(pair.first,pair.second,params);
    }

    public static void reportWithRevenue(final String eventName,final String eventToken,final String currency, final double amount, final Map<String,String> params){
        if( TextUtils.isEmpty(reportJson) ){
            Log.e("ReportCenter","reportJson is null,cant report any");
            return;
        }
        pair = ReportUtil.getRealName(reportJson,eventName,0);
        if( pair == null || (TextUtils.isEmpty(pair.first) && TextUtils.isEmpty(pair.second) )){
            Log.e("ReportCenter","realToken or realName is null,cant report any 0");
            return;
        }
        // Sends the caller's own eventName and eventToken; the looked-up pair only decides whether
        // reporting goes ahead.
        AdjustReporter.getInstance().reportWithRevenue(eventName,eventToken,currency,amount,params);
    }

    public static void reportResume(Activity activity){
        AdjustReporter.getInstance().reportResume(activity);
    }

    public static void reportPause(Activity activity){
        AdjustReporter.getInstance().reportPause(activity);
    }

    /**
     * Waits inside AdjustReporter for initialization, so this may be called before init has
     * finished.
     */
    public static void reportRegister(final String registerToken){
        AdjustReporter.getInstance().reportRegister(registerToken);
    }

}
