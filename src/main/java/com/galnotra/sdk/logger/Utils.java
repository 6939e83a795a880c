/*
 * Static helpers for the logger: converting between Bundle and string maps, locating and measuring
 * the log directory on external storage, picking its oldest file, formatting the current UTC time,
 * reading app version data and the current process name, and reading typed values from app
 * resources by name. The methods share no state and do not call each other, apart from getFileSize
 * calling itself. getSDCardLogPath alone depends on ApplicationHolder already holding the
 * Application. Most failures are caught and become null, zero, an empty string or a
 * caller-supplied default instead of exceptions.
 */
package com.galnotra.sdk.logger;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class Utils {
    
    /**
     * Copies only entries whose value is a String. Other types and null values fail the instanceof
     * test and are dropped, so the map can have fewer keys than the bundle. A null bundle gives
     * null, not an empty map.
     */
    static Map<String, String> bundleToStringMap(Bundle bundle) {
        if(null == bundle)
            return null;
        
        Map<String, String> result = new HashMap<>();
        Iterator<String> keys = bundle.keySet().iterator();
        while(keys.hasNext()) {
            String key = keys.next();
            Object value = bundle.get(key);
            if(value instanceof String) {
                result.put(key, (String) value);
            }
        }
        
        return result;
    }
    
    /**
     * Reverse of bundleToStringMap: keys mapped to null are skipped, so a round trip keeps only
     * non-null string entries. A null map gives null.
     */
    static Bundle stringMapToBundle(Map<String, String> map) {
        if(null == map)
            return null;
        
        Bundle result = new Bundle();
        Iterator<String> keys = map.keySet().iterator();
        while(keys.hasNext()) {
            String key = keys.next();
            String value = map.get(key);
            if(null != value)
                result.putString(key, value);
        }
        
        return result;
    }
    
    /**
     * 判断SDCard是否可用
     *
     * @return
     */
    static boolean isSDCardMounted() {
        // Only the fully mounted state counts, so a read-only or shared card returns false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    
    /**
     * 获取SDCard log 上报路径
     *
     * @return
     */
    static String getSDCardLogPath() {
        // Returns null until ApplicationHolder holds an Application, since the path embeds its
        // package name. The directory is neither created nor checked here.
        Application app = ApplicationHolder.getInstance().get();
        if (null != app)
            return Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + app.getPackageName() + "/lilith_sdk/log";
        
        return null;
    }
    
    /**
     * 获取文件大小(递归)
     *
     * @param file
     * @return
     */
    static long getFileSize(File file) {
        // A missing file counts as zero. A plain file adds its length, and a directory adds the
        // recursive sum of its children.
        if (null == file || !file.exists())
            return 0L;
        
        long size = 0L;
        if (!file.isDirectory()) {
            size += file.length();
        } else {
            // listFiles returns null when the directory cannot be read, and that is treated like
            // an empty directory.
            File[] childs = file.listFiles();
            if (null != childs && childs.length > 0) {
                for (File f : childs) {
                    size += getFileSize(f);
                }
            }
        }
        
        return size;
    }
    
    /**
     * 获取修改时间最早的文件
     *
     * @param file 目录
     * @return
     */
    static File getFirstFile(File file) {
        if (null == file || !file.exists() || !file.isDirectory())
            return null;
        
        File result = null;
        // Starting from the current time means a file qualifies only if it was modified strictly
        // earlier than now. Files stamped at or after now are never picked, and an empty directory
        // gives null.
        long modifiedTime = System.currentTimeMillis();
        File [] files = file.listFiles();
        if (null != files && files.length > 0) {
            for (File f : files) {
                if (null != f && f.exists()) {
                    long temp = f.lastModified();
                    // Strict less-than keeps the first listed file on ties, and the listing order
                    // is not sorted.
                    if (temp < modifiedTime) {
                        modifiedTime = temp;
                        result = f;
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * 获取UTC时间
     * @return
     */
    public static String getUTCTimeStr() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuffer UTCTimeBuffer = new StringBuffer();
        //1、取得本地时间：
        Calendar cal = Calendar.getInstance() ;
        //2、取得时间偏移量：
        int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
        //3、取得夏令时差：
        int dstOffset = cal.get(Calendar.DST_OFFSET);
        //4、从本地时间里扣除这些差量，即可以取得UTC时间：
        cal.add(Calendar.MILLISECOND, -(zoneOffset + dstOffset));
        // Subtracting the zone and daylight offsets shifts the wall clock to UTC while the
        // Calendar still reports local fields. For example, with an offset of 28,800,000 ms (eight
        // hours), local 10:15:30 reads 02:15:30.
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the plus one. Every field is zero-padded to two
        // digits so the text matches the yyyy-MM-dd HH:mm:ss pattern.
        String month =  String.format("%02d", cal.get(Calendar.MONTH) + 1);
        String day = String.format("%02d", cal.get(Calendar.DAY_OF_MONTH));
        String ho = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY));
        String mi = String.format("%02d", cal.get(Calendar.MINUTE));
        String se = String.format("%02d", cal.get(Calendar.SECOND));
        UTCTimeBuffer.append(year).append("-").append(month).append("-").append(day);
        UTCTimeBuffer.append(" ").append(ho).append(":").append(mi).append(":").append(se);
        try {
            // The parse result is discarded. It only confirms that the built string fits the
            // pattern, and a ParseException leads to a null return.
            dateFormat.parse(UTCTimeBuffer.toString());
            return UTCTimeBuffer.toString();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            // A null or empty versionName is turned into an empty string. Any exception, a null
            // context included, is logged, and the initial empty string is returned.
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }

    public static int getLocalVersion(Context ctx) {
        int localVersion = 0;
        try {
            PackageInfo packageInfo = ctx.getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0);
            // Stays 0 when the package lookup throws NameNotFoundException.
            localVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return localVersion;
    }

    /**
     * 获取当前进程名
     * @param context
     * @return 进程名
     */
    public static final String getRunningProcessName(Context context) {
        String processName =  null;
        // 读取当前进程名称
        int pid = android.os.Process.myPid();
        String procName = "/proc/" + pid + "/" + "cmdline";

        File file = new File(procName);
        BufferedReader bf = null;
        try {
            bf = new BufferedReader(new FileReader(file));
            StringBuilder sb = new StringBuilder();
            int ch;
            // cmdline holds the process arguments separated by NUL bytes. read returns 0 at a NUL
            // and -1 at end of file, so the loop keeps only the first argument, the process name.
            while ((ch = bf.read()) > 0) {
                sb.append((char) ch);
            }
            if (sb.length() > 0) {
                processName = sb.toString();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bf != null) {
                try {
                    bf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Falls back to the ActivityManager list only when the file gave nothing and a context
        // exists, matching entries by this process's pid. If both ways fail, null is returned.
        if(null == processName && null != context) {
            // 尝试使用ActivityManager获取当前进程名
            ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            // get the info from the ActivityManager
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if(null != processes && !processes.isEmpty()) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    // get the pid of the process
                    if( null != process && process.pid == pid ) {
                        processName = process.processName;
                        break;
                    }
                }
            }
        }

        return processName;
    }

    /**
     * Maps the requested class to a resource type: String to string, Integer or Long to integer,
     * Boolean to bool. Any other class, or null, throws IllegalArgumentException before the
     * context or key is checked.
     */
    public static final <T> T getConfigValue(Context context, String key, Class<T> retType, T defaultValue) {
        String defType = null;
        if (null != retType) {
            if (String.class.isAssignableFrom(retType)) {
                defType = "string";
            } else if (Integer.class.isAssignableFrom(retType) ||
                    Long.class.isAssignableFrom(retType)) {
                defType = "integer";
            } else if (Boolean.class.isAssignableFrom(retType)) {
                defType = "bool";
            }
        }

        if (TextUtils.isEmpty(defType)) {
            throw new IllegalArgumentException("return type not valid...");
        }

        if (null != context && !TextUtils.isEmpty(key)) {
            Resources resources = context.getResources();
            // getIdentifier returns 0 when the app package has no resource of that name and type,
            // which falls through to defaultValue. For example, key "debug" with Boolean.class
            // looks up bool/debug.
            int id = resources.getIdentifier(key, defType, context.getPackageName());
            if (id > 0) {
                try {
                    if ("string".equals(defType)) {
                        return (T) resources.getString(id);
                    } else if ("integer".equals(defType)) {
                        if (Long.class.isAssignableFrom(retType)) {
                            // A Long is read from an int resource and widened, so it never exceeds
                            // the int range.
                            return (T) Long.valueOf(resources.getInteger(id));
                        }
                        return (T) Integer.valueOf(resources.getInteger(id));
                    } else if ("bool".equals(defType)) {
                        return (T) Boolean.valueOf(resources.getBoolean(id));
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached for a null context, an empty key, an unknown resource or a caught
        // NotFoundException.
        return defaultValue;
    }
}
