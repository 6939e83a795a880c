package com.galnotra.sdk.logger;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Records log items as JSON lines in a local folder on external storage, one file per UTC day
 * (yyyyMMdd.log). Nothing is uploaded.
 */
public class LogManager {
    
    private static final String TAG = "LogManager";
    
    /**
     * Changing this name or the key below makes every existing install record an "install" item
     * again.
     */
    private static final String PREFS_NAME = "galnotra_logger";
    private static final String KEY_INSTALLED = "installed";
    
    /**
     * Folder size in bytes above which the oldest log files are removed before a write.
     */
    static long sMaxFolderSize = 1024 * 1024;
    
    private static final LogManager sInstance = new LogManager();
    
    /**
     * Volatile because the setters may run on any thread, and newBuilder reads these fields
     * without the lock.
     */
    private volatile boolean mDebug;
    private volatile String mChannelId;
    private volatile LogProcessListener mListener;
    
    private LogManager() {
    }
    
    public static LogManager getInstance() {
        return sInstance;
    }
    
    /**
     * In debug mode every item is also printed to logcat.
     */
    public void setDebug(boolean debug) {
        mDebug = debug;
    }
    
    public void setChannelId(String channelId) {
        mChannelId = channelId;
    }
    
    public void setLogProcessListener(LogProcessListener listener) {
        mListener = listener;
    }
    
    /**
     * Keeps the application for later use and, on the first launch after install, records an
     * "install" item with the params given by the listener.
     */
    public void onCreate(Application application) {
        if (null == application)
            return;
        
        // Set before the install check, so the application is kept on every launch, not only the
        // first.
        ApplicationHolder.getInstance().set(application);
        SharedPreferences prefs = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_INSTALLED, false))
            return;
        
        Map<String, String> installArgs = new HashMap<>();
        LogProcessListener listener = mListener;
        // A listener that returns null gives an item with no extra params, because LogItem turns
        // null into an empty map.
        Map<String, String> params = null == listener ? installArgs : listener.buildingInstallArgs(installArgs);
        LogItem.Builder builder = newBuilder(application, "install", null);
        builder.setParams(params);
        write(builder.build());
        // Set even when write skipped or failed, as write reports no result. apply writes the flag
        // to disk in the background.
        prefs.edit().putBoolean(KEY_INSTALLED, true).apply();
    }
    
    /**
     * Records an event with its args plus the params given by the listener's buildingLogItem.
     *
     * @param immediately unused; kept for callers, items are always written at once
     */
    public void report(String event, List<String> args, boolean immediately) {
        // Before onCreate the context is null, so the item gets an empty app version.
        report(ApplicationHolder.getInstance().get(), event, args);
    }
    
    /**
     * Records the advertising id handed over by Adjust as an "extra_id" item.
     */
    public void reportExtraId(Context context, String extraId) {
        report(context, "extra_id", Collections.singletonList(extraId));
    }
    
    private void report(Context context, String event, List<String> args) {
        LogItem.Builder builder = newBuilder(context, event, args);
        // Read once into a local, so a concurrent setLogProcessListener(null) cannot clear it
        // between the check and the call.
        LogProcessListener listener = mListener;
        if (null != listener)
            builder.setParams(listener.buildingLogItem(builder));
        write(builder.build());
    }
    
    private LogItem.Builder newBuilder(Context context, String event, List<String> args) {
        return new LogItem.Builder()
                .setEvent(event)
                .setArgs(args)
                .setTime(Utils.getUTCTimeStr())
                .setChannelId(mChannelId)
                .setAppVersion(null == context ? "" : Utils.getAppVersionName(context))
                .setProcessName(Utils.getRunningProcessName(context));
    }
    
    /**
     * Appends the item as one line to today's log file, first removing the oldest files while
     * the folder is over sMaxFolderSize. Skipped when there is no application yet.
     */
    private synchronized void write(LogItem item) {
        String line = item.toString();
        // Printed even when the file write below is skipped.
        if (mDebug)
            Log.d(TAG, line);
        
        String path = Utils.getSDCardLogPath();
        if (null == path)
            return;
        
        File folder = new File(path);
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Log.e(TAG, "cannot create log folder " + path);
            return;
        }
        
        // A new formatter is made per call because SimpleDateFormat keeps state. With UTC the file
        // switches at midnight UTC, e.g. 20250301.log for any time on that UTC day.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        File file = new File(folder, format.format(new Date()) + ".log");
        
        // Today's file may be deleted too unless it is the only entry left. sMaxFolderSize is 1024
        // * 1024 = 1048576 bytes.
        while (Utils.getFileSize(folder) > sMaxFolderSize) {
            File oldest = Utils.getFirstFile(folder);
            String[] names = folder.list();
            // Stop when nothing can be removed, so the loop always ends.
            if (null == oldest || (oldest.equals(file) && null != names && names.length <= 1) || !oldest.delete())
                break;
        }
        
        // Append mode keeps the earlier lines of the day, and the newline ends each JSON line.
        // Because write is synchronized, lines from this process never interleave.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            writer.write(line);
            writer.write('\n');
        } catch (IOException e) {
            Log.e(TAG, "cannot write log file " + file.getPath(), e);
        }
    }
    
    /**
     * Hooks for the app to add params to items. onResponse, onInstallResponse and
     * buildingLLHReportArgs are never called, as nothing is sent to a server.
     */
    public interface LogProcessListener {
        
        /**
         * Returns the extra params of an item; each becomes its own JSON key.
         */
        Map<String, String> buildingLogItem(LogItem.Builder builder);
        
        void onResponse(int code, String response, LogItem.Builder builder);
        
        /**
         * Returns the params of the "install" item.
         */
        Map<String, String> buildingInstallArgs(Map<String, String> installArgs);
        
        void onInstallResponse(int code, String response);
        
        Map<String, String> buildingLLHReportArgs();
    }
}
