/*
 * Lazily created single instance that wraps the Adjust SDK. initAdjustForOnCreate must run first.
 * It reads the app token and secret from string resources and starts Adjust. It also starts a
 * timer that forwards the Adjust adid to LogManager, stores the android id and MAC address that
 * wrapEvent attaches to every event, and adds session parameters from assets/dap.properties.
 * Finally it sets isInited, which reportRegister waits for. report and reportWithRevenue build an
 * event that carries new_event_name and the caller's parameters, add the common ids, and then
 * track it.
 */
package com.galnotra.sdk.uni.inde.report;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.imei.AdjustImei;
import com.galnotra.sdk.common.util.LogUtils;
import com.galnotra.sdk.logger.LogManager;
import com.galnotra.sdk.uni.inde.UniIndeSDK;
import com.galnotra.sdk.uni.inde.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * adjust 工具类
 */
public class AdjustReporter {

    /**
     * Set only on the last line of initAdjustForOnCreate; until then, reportRegister keeps polling
     * instead of reporting.
     */
    private boolean isInited = false;

    private static AdjustReporter adjustReporter;

    /**
     * Filled in during initialization; wrapEvent adds them to events, and they are still null if
     * an event is reported before init.
     */
    private String mAndroidId;
    private String mMacAddr;

    private Timer timer;
    private String mAdId;

    private Application mApplication;

    /**
     * Names of string resources, looked up at runtime with getIdentifier against the application
     * package.
     */
    private String KEY_LILITH_UNI_INDE_ADJUST_TOKEN = "lilith_sdk_report_adjust_token";
    private String KEY_LILITH_UNI_INDE_ADJUST_APP_SECRETS = "lilith_sdk_report_adjust_secrets";

    private Timer regTimer;
    /**
     * Created on first use without synchronization, so the first call should come from a single
     * thread.
     */
    public static AdjustReporter getInstance(){
        if( adjustReporter == null ){
            adjustReporter = new AdjustReporter();
        }
        return adjustReporter;
    }

    /**
     * 需要在Application的onCreate方法中调用
     * @param application
     */
    public void initAdjustForOnCreate(final Application application){
        // A null application returns before anything is set, so isInited stays false and
        // registration reports never fire.
        if( application == null) return;
        mApplication = application;
        AdjustImei.readImei();  //获取到imei值
        Resources r = application.getResources();
        try {
            // If the resource does not exist, getIdentifier returns 0 and getString throws
            // NotFoundException. The catch below then skips Adjust.onCreate, but the adid timer
            // and the rest of the setup still run.
            int adjustToken = r.getIdentifier(KEY_LILITH_UNI_INDE_ADJUST_TOKEN,"string",application.getPackageName());
            String appToken = r.getString(adjustToken);
            AdjustConfig config = new AdjustConfig(application, appToken,
                    AdjustConfig.ENVIRONMENT_PRODUCTION);
            // Delays the SDK start by 0.2 seconds, which gives the session parameters added later
            // in this method time to register.
            config.setDelayStart(0.2);
            config.setSendInBackground(true);
            config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
                @Override
                public void onAttributionChanged(AdjustAttribution adjustAttribution) {
                    // The adid saved here lets the polling task below report it without waiting
                    // for getAttribution.
                    mAdId = adjustAttribution.adid;
                }
            });
            config.setLogLevel(LogLevel.ERROR);
            String secretsStr = r.getString(r.getIdentifier(KEY_LILITH_UNI_INDE_ADJUST_APP_SECRETS,"string",application.getPackageName()));
            // Expects five or more comma-separated integers; " 1, 2,3,4,5" is trimmed and parsed
            // to 1..5. Fewer than five values, or any value that is not a number, leaves the
            // config without a secret, and Adjust still starts.
            if( !TextUtils.isEmpty(secretsStr) ) {
                String[] secrets = secretsStr.split(",");
                if( secrets != null && secrets.length >= 5 ){
                    try{
                        config.setAppSecret(
                                Long.parseLong(secrets[0].trim()),
                                Long.parseLong(secrets[1].trim()),
                                Long.parseLong(secrets[2].trim()),
                                Long.parseLong(secrets[3].trim()),
                                Long.parseLong(secrets[4].trim()));
                    }catch (NumberFormatException ne){
                        LogUtils.d("adjustReport","init adjust NumberFormatException" );
                        ne.printStackTrace();
                    }
                }
            }

            Adjust.onCreate(config);
        } catch (Resources.NotFoundException e) {
            LogUtils.d("adjustReport","init adjust NotFoundException" );
        }

        // Polls every second for an adid and forwards it once to LogManager; polling stops after
        // the first report or after 60 seconds with no adid.
        timer = new Timer();
        TimerTask task = new TimerTask() {
            long startTime = System.currentTimeMillis();

            @Override
            public void run() {
                // No adid is sent until Adjust has an attribution; an empty saved adid is replaced
                // with the one from that attribution.
                if (Adjust.getAttribution() != null) {
                    if(mAdId== null || mAdId.isEmpty()){
                        mAdId = Adjust.getAttribution().adid;
                    }
                    if (mAdId != null) {
                        LogManager.getInstance().reportExtraId(application.getApplicationContext(), mAdId);
                        timer.cancel();
                    }
                }
                // The 60 second cutoff holds whether or not an attribution without adid arrived.
                if ((System.currentTimeMillis() - startTime) > 60 * 1000) {
                    timer.cancel();
                }
            }
        };
        // The first run is immediate, and later runs follow every 1000 ms until one of the cancel
        // calls above.
        timer.schedule(task, 0, 1000);

        mAndroidId = Utils.getAndroidId(application);
        mMacAddr = Utils.getMacAddress(application);

        // Null when dap.properties cannot be read, so no session parameters are added; a key
        // missing from the file gives a null value.
        Map<String,String> infoMap = getDapInfo(application);
        if( infoMap != null ) {
            Adjust.addSessionCallbackParameter("aos_channel", infoMap.get("aos_channel"));
            Adjust.addSessionCallbackParameter("aos_adid", infoMap.get("aos_adid"));
            Adjust.addSessionCallbackParameter("game_id", infoMap.get("game_id"));
        }
        try {
            TelephonyManager manager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId can throw without phone-state permission; the catch-all below ignores
            // that, so initialization still completes.
            String imeiStr = (manager == null ? null : manager.getDeviceId());
            if( !TextUtils.isEmpty(imeiStr) ) {
                Adjust.addSessionCallbackParameter("imei", imeiStr);
            }
        }catch(Exception e){e.printStackTrace();}
        LogUtils.d("adjustReport","init adjust successed" );
        isInited = true;
    }

    /**
     * Returns a map with the keys aos_channel, aos_adid and game_id as they appear in
     * dap.properties, or null if the asset cannot be opened or loaded; the stream is closed in
     * every case.
     */
    private Map<String,String> getDapInfo(final Context ctx){
        if( ctx == null ) return null;
        Map<String,String> params = null;
        InputStream in = null;
        try {
            in = ctx.getAssets().open("dap.properties");
            Properties props = new Properties();
            props.load(in);
            params = new HashMap<String,String>();
            params.put("aos_channel",props.getProperty("aos_channel"));
            params.put("aos_adid",props.getProperty("aos_adid"));
            params.put("game_id",props.getProperty("game_id"));
        }catch (IOException e){
            e.printStackTrace();
        }finally {
            if( in != null){
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return params;
    }

    /**
     * 上报事件
     * @param name
     */
    public void report(final String name, final String eventToken, final Map<String,String> params){
        // An empty name or token drops the event without a log entry, so callers get no error.
        if( TextUtils.isEmpty(name) || TextUtils.isEmpty(eventToken))  return;
        LogUtils.d("adjustReport","name-"+name+",token-"+eventToken );
        AdjustEvent event = new AdjustEvent(eventToken);
        event.addCallbackParameter("new_event_name",name);
        // Caller entries with an empty key or value are skipped, not sent as blank parameters.
        if( params != null && !params.isEmpty() ){
            Set<String> keys = params.keySet();
            Iterator<String> ite = keys.iterator();
            while(ite.hasNext()){
                String key = ite.next();
                String value = params.get(key);
                if( !TextUtils.isEmpty(key) && !TextUtils.isEmpty(value) )
                    event.addCallbackParameter(key,value);
            }
        }
        // The common device ids are added after the caller's parameters, just before the event is
        // tracked.
        wrapEvent(event);
        Adjust.trackEvent(event);
    }

    /**
     * Builds an event the same way as report, attaches the revenue amount in the given currency,
     * and skips the debug log.
     */
    public void reportWithRevenue(final String name,final String eventToken,final String currency, final double amount, final Map<String,String> params){
        if( TextUtils.isEmpty(name) || TextUtils.isEmpty(eventToken))  return;
        AdjustEvent event = new AdjustEvent(eventToken);
        event.addCallbackParameter("new_event_name",name);
        if( params != null && !params.isEmpty() ){
            Set<String> keys = params.keySet();
            Iterator<String> ite = keys.iterator();
            while(ite.hasNext()){
                String key = ite.next();
                String value = params.get(key);
                if( !TextUtils.isEmpty(key) && !TextUtils.isEmpty(value) )
                    event.addCallbackParameter(key,value);
            }
        }
        //设置货币及货币的数量
        event.setRevenue(amount,currency);
        wrapEvent(event);
        Adjust.trackEvent(event);
    }

    /**
     * Forwards the activity lifecycle to Adjust; the activity argument itself is not passed on,
     * and calls should be paired with reportPause.
     */
    public void reportResume(Activity activity){
        Adjust.onResume();
    }

    public void reportPause(Activity activity){
        Adjust.onPause();
    }

    /**
     * 对原始event添加通用参数
     * @param event
     */
    private void wrapEvent(AdjustEvent event){
        // Adds android_id and mac_address, as captured during initialization, to every event.
        if( event == null ) return ;
        event.addCallbackParameter("android_id",mAndroidId);
        event.addCallbackParameter("mac_address",mMacAddr);

    }

    /**
     * 上报创建账号
     */
    public void reportRegister(final String registerToken){
        // Each call creates a new timer and overwrites regTimer; each task cancels its own timer.
        final Timer ownTimer = new Timer();
        regTimer = ownTimer;
        TimerTask task = new TimerTask() {
            long startTime = System.currentTimeMillis();

            @Override
            public void run() {
                LogUtils.d("adjustReport","isInited-"+isInited+",registToken-"+registerToken );
                // Retries each second until initialization has finished. A null token never
                // reports, and its timer just stops after the 10 second limit below.
                if( registerToken != null && isInited ){
                    // The current user's id is sent as the single element of the parameter array
                    // for the NewReg event.
                    String userId = String.valueOf(UniIndeSDK.getInstance().getCurrentUser().getId());
                    report("NewReg",registerToken, Utils.createParameterMapFromArray(new String[]{userId}));
                    ownTimer.cancel();
                }
                // Stops polling 10 seconds after the task was created, whether or not the report
                // went out.
                if (( System.currentTimeMillis() - startTime) > 10 * 1000 ) {
                    ownTimer.cancel();
                }
            }
        };
        // Runs at once and then every 1000 ms; the existing regTimer is overwritten, but earlier
        // timers still finish on their own.
        regTimer.schedule(task, 0, 1000);

    }


}
