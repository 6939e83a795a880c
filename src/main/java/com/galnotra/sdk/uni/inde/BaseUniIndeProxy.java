/*
 * Base class for the platform-specific SDK proxies. When the application is created it reads
 * manifest meta-data and a channel properties file, sets up the log manager and an HTTPS engine,
 * and registers lifecycle callbacks that pass the game main activity's events to overridable
 * hooks. Permission checks, save upload, payment, phone linking, gift codes and protocol dialogs
 * report their results asynchronously: registered observers receive an Object array whose first
 * element is an integer code. Server calls go through POST helpers that choose a debug or release
 * host and port, and through a listener that parses the JSON body into a success or an error. init
 * must run before any request helper or uninit, because those use the engine and the app and game
 * ids it sets.
 */
package com.galnotra.sdk.uni.inde;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.galnotra.sdk.common.util.LogUtils;
import com.galnotra.sdk.logger.LogItem;
import com.galnotra.sdk.logger.LogManager;
import com.galnotra.sdk.uni.inde.common.CommonResultListener;
import com.galnotra.sdk.uni.inde.common.DialogFragmentHelper;
import com.galnotra.sdk.uni.inde.common.IDialogResultListener;
import com.galnotra.sdk.uni.inde.common.IProtocolDialogResultListener;
import com.galnotra.sdk.uni.inde.common.ImageFileHelper;
import com.galnotra.sdk.uni.inde.common.ItemIdCheckResultListener;
import com.galnotra.sdk.uni.inde.model.LoginConfig;
import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.sdk.uni.inde.model.UIConfig;
import com.galnotra.sdk.uni.inde.model.User;
import com.galnotra.sdk.uni.inde.network.HttpsEngine;
import com.galnotra.sdk.uni.inde.network.WrapHttpsHelper;
import com.galnotra.sdk.uni.inde.observer.BaseObservable;
import com.galnotra.sdk.uni.inde.observer.UniIndeSDKObserver;
import com.galnotra.sdk.uni.inde.report.ReportCenter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Proxy基类
 * 
 */
public abstract class BaseUniIndeProxy implements IUniIndeInner {
    private static final String TAG = "BaseUniIndeProxy";

    /**
     * Weak references, so the SDK does not keep the application or the activity alive. The getters
     * return null before these are set or after the objects are collected.
     */
    protected WeakReference<Application> mApplicationRef;
    protected WeakReference<Activity> mActivityRef;

    /**
     * Read once in init. The other methods in this class call Utils.getAndroidId again instead of
     * reading this field.
     */
    protected String mAndroidId;

    /**
     * Null means nobody is logged in. In that case every request builder here sends the Android ID
     * as plat_uid instead of a user id.
     */
    public User mCurrentUser;
    /**
     * Holds the user that the latest setCurrentUser call replaced. Nothing else assigns it.
     */
    protected User mLastUser;
    /**
     * Exact class name that each lifecycle callback compares against the activity's runtime class
     * to find the game's main activity.
     */
    protected String mGameActivityClassName;

    /**
     * Set to false on every init call.
     */
    protected boolean mIsUnlock;
    /**
     * App and game ids from meta-data, both defaulting to 0. The pair chooses the release host,
     * and both ids go into most request parameters and log items.
     */
    public int mAppId;
    public int mGameId;

    /**
     * One observable shared by every asynchronous result. Observers receive an Object array whose
     * first element is an integer code and whose remaining elements are that result's data.
     */
    protected final BaseObservable<UniIndeSDKObserver> mObservable;

    /**
     * Read from meta-data with a default of true. It switches every POST helper and getNotifyUrl
     * between the test host with its ports and the release host.
     */
    protected boolean mIsDebug;

    protected HttpsEngine mHttpsEngine;

    /**
     * Created the first time it is needed and then reused, so uninit unregisters the same instance
     * that init registered.
     */
    protected Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks;

    /**
     * Default UI configuration. init creates it only when none exists and fills in the orientation
     * fields from the main activity's manifest entry.
     */
    protected UIConfig mPendingUIConfig;

    /**
     * Request codes passed to requestPermissions and to the settings-screen launch.
     * onMainActivityRequestPermissionsResult ignores results carrying any other code.
     */
    private static final int REQUEST_PERMISSION = 23333;
    private static final int REQUEST_SETTING_ACTIVITY = 23334;

    protected BaseUniIndeProxy() {
        // The observable is built in the constructor, so addObserver works even before init runs.
        mObservable = new BaseObservable<>();
    }

    /**
     * Returns null before init has stored a reference, or after the application has been
     * collected.
     */
    protected final Application getApplication() {
        if (mApplicationRef == null) {
            return null;
        }
        return mApplicationRef.get();
    }

    /**
     * Returns null until onMainActivityCreate has seen the main activity, or after that activity
     * has been collected.
     */
    protected final Activity getActivity() {
        if (mActivityRef == null) {
            return null;
        }
        return mActivityRef.get();
    }

    protected final void setCurrentUser(User user) {
        // The old user must be saved before it is overwritten. Otherwise getLastUser could never
        // return the user that was replaced.
        mLastUser = mCurrentUser;
        mCurrentUser = user;
    }

    @Override
    public String getThirdPartyVersion(Context context) {
        // Version string from application meta-data. The log listener set up in init also sends it
        // as sdk_vercode.
        return Utils.getStringMetaValue(context, "lilith_uni_inde_third_version");
    }

    @Override
    public String getChannelID(Context context) {
        // A null context returns null without opening the assets.
        if (context == null) {
            return null;
        }
        InputStream inputStream = null;
        try {
            // Reads the channel from a properties file in assets. A missing file or an IOException
            // is printed and null is returned; a missing key also gives null through the
            // getProperty default.
            inputStream = context.getAssets().open("lilith_uni_inde_channel.properties");
            Properties properties = new Properties();
            properties.load(inputStream);
            return properties.getProperty("lilith.uni.inde.channel", null);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed on both the success path and the failure path. Errors while
            // closing are only printed and do not change the result.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * A null application makes init a no-op. Every other field it sets stays at its previous
     * value, so request helpers that use mHttpsEngine cannot be used yet.
     */
    public void init(Application application) {
        if (application == null) {
            return;
        }
        mApplicationRef = new WeakReference<>(application);

        mAndroidId = Utils.getAndroidId(application);
        // Meta-data takes priority. Only when it is empty does the code fall back to the component
        // class of the package's launch intent.
        mGameActivityClassName = Utils.getStringMetaValue(application, "lilith_uni_inde_game_activity_class");
        if (TextUtils.isEmpty(mGameActivityClassName)) {
            Intent launchIntent = application.getPackageManager()
                    .getLaunchIntentForPackage(application.getPackageName());
            if (launchIntent != null) {
                mGameActivityClassName = launchIntent.getComponent().getClassName();
            }
        }
        // Callbacks are registered only when a main activity class was found. Without them no
        // onMainActivity hook fires, and mActivityRef stays null.
        if (!TextUtils.isEmpty(mGameActivityClassName)) {
            if (mActivityLifecycleCallbacks == null) {
                mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                        // Each callback skips null activities and any activity whose class name
                        // differs exactly from the configured one, so other activities in the app
                        // never reach the hooks.
                        if (null == activity || null == mGameActivityClassName) {
                            return;
                        }
                        if (mGameActivityClassName.equals(activity.getClass().getName())) {
                            // The pre-create hook runs first and informs the native layer; then
                            // onMainActivityCreate stores the activity reference.
                            onMainActivityPreCreate(activity, savedInstanceState);
                            onMainActivityCreate(activity, savedInstanceState);
                        }
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                        if (null == activity || null == mGameActivityClassName) {
                            return;
                        }
                        if (mGameActivityClassName.equals(activity.getClass().getName())) {
                            onMainActivityStart(activity);
                        }
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        if (null == activity || null == mGameActivityClassName) {
                            return;
                        }
                        if (mGameActivityClassName.equals(activity.getClass().getName())) {
                            onMainActivityResume(activity);
                        }
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                        if (null == activity || null == mGameActivityClassName) {
                            return;
                        }
                        if (mGameActivityClassName.equals(activity.getClass().getName())) {
                            onMainActivityPause(activity);
                        }
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                        if (null == activity || null == mGameActivityClassName) {
                            return;
                        }
                        if (mGameActivityClassName.equals(activity.getClass().getName())) {
                            onMainActivityStop(activity);
                        }
                    }

                    // Saving instance state is not passed to any hook.
                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        if (null == activity || null == mGameActivityClassName) {
                            return;
                        }
                        if (mGameActivityClassName.equals(activity.getClass().getName())) {
                            // Mirrors the creation order: the pre-destroy hook informs the native
                            // layer before the regular destroy hook runs.
                            onMainActivityPreDestroy(activity);
                            onMainActivityDestroy(activity);
                        }
                    }
                };
            }
            application.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        }
        // Runs only when no config exists yet, so a config set earlier is left untouched.
        if (mPendingUIConfig == null) {
            mPendingUIConfig = new UIConfig.Builder().build();
            checkUIConfig(application, mPendingUIConfig);
        }
        // Each value falls back to its default when the meta-data key is absent: debug is true,
        // and both ids are 0.
        mIsDebug = Utils.getMetaValue(application, Boolean.class, "lilith_uni_inde_debug", true);
        mAppId = Utils.getMetaValue(application, Integer.class, "lilith_uni_inde_app_id", 0);
        mGameId = Utils.getMetaValue(application, Integer.class, "lilith_uni_inde_game_id", 0);
        mIsUnlock = false;
        LogManager.getInstance().setDebug(mIsDebug);
        LogManager.getInstance().setChannelId(getChannelID(application));
        // The log manager asks this listener for extra fields while building each item and its
        // install arguments.
        LogManager.getInstance().setLogProcessListener(new LogManager.LogProcessListener() {
            @Override
            public Map<String, String> buildingLogItem(LogItem.Builder builder) {
                Map<String, String> params = new HashMap<>();
                Application application = getApplication();
                // When the application has been collected, an empty map is returned and the item
                // gets no id or version fields.
                if (application != null) {
                    params.put("app_id", mAppId + "");
                    params.put("game_id", mGameId + "");
                    params.put("sdk_vercode", getThirdPartyVersion(application));
                }
                return params;
            }

            @Override
            public void onResponse(int code, String response, LogItem.Builder builder) {

            }

            @Override
            public Map<String, String> buildingInstallArgs(Map<String, String> installArgs) {
                // Ignores the incoming map and returns a new map holding only the app and game ids
                // as decimal strings.
                Map<String, String> result = new HashMap<>();
                result.put("app_id", String.valueOf(mAppId));
                result.put("game_id", String.valueOf(mGameId));
                return result;
            }

            @Override
            public void onInstallResponse(int code, String response) {

            }

            @Override
            public Map<String, String> buildingLLHReportArgs() {

                // Returns null rather than a map of extra report arguments.
                return null;
            }


        });
        // The engine is created last. The POST helpers and uninit dereference mHttpsEngine, so
        // they depend on init having reached this point.
        mHttpsEngine = new HttpsEngine();
        mHttpsEngine.onCreate(application);
    }

    /**
     * Derives orientation flags from the main activity's manifest screenOrientation for any field
     * the caller did not set. It returns early when the config, the application or the activity
     * info is missing.
     */
    private void checkUIConfig(Application application, UIConfig uiConfig) {
        if (uiConfig == null || application == null) {
            return;
        }
        ActivityInfo activityInfo = Utils.getMainActivityInfo(application);
        if (activityInfo == null) {
            return;
        }
        // Example: with SCREEN_ORIENTATION_SENSOR_LANDSCAPE, isLandscape becomes true here and
        // allowReverse becomes true below. With plain PORTRAIT the results are false and false.
        // Any other orientation leaves both fields unset.
        if (!uiConfig.hasSetIsLandscape) {
            switch (activityInfo.screenOrientation) {
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                    uiConfig.hasSetIsLandscape = true;
                    uiConfig.isLandscape = true;
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                    uiConfig.hasSetIsLandscape = true;
                    uiConfig.isLandscape = false;
                    break;
                default:
                    break;
            }
        }
        // Only the sensor variants allow the reversed orientation. The fixed landscape and
        // portrait values mark it as explicitly disallowed.
        if (!uiConfig.hasSetAllowReverse) {
            switch (activityInfo.screenOrientation) {
                case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                    uiConfig.hasSetAllowReverse = true;
                    uiConfig.allowReverse = true;
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                    uiConfig.hasSetAllowReverse = true;
                    uiConfig.allowReverse = false;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The callbacks are unregistered only when both they and the application are non-null.
     * mHttpsEngine must already have been created by init.
     */
    public void uninit(Application application) {
        if (null != mActivityLifecycleCallbacks && null != application) {
            application.unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        }
        mHttpsEngine.onDestroy();
    }

    private String getReleaseHost() {
        return getReleaseHost(mAppId, mGameId);
    }

    /**
     * Static, so it can be called without a proxy instance. Five specific app/game id pairs map to
     * the first host, and every other pair, including the 0/0 default, maps to the fallback host.
     */
    public static String getReleaseHost(int mAppId, int mGameId) {
        if (mAppId == 7597575 && mGameId == 10047) {
            return "uni.sdk-host.example";
        } else if (mAppId == 5252712 && mGameId == 10045) {
            return "uni.sdk-host.example";
        } else if (mAppId == 8428013 && mGameId == 10047) {
            return "uni.sdk-host.example";
        } else if (mAppId == 4644096 && mGameId == 10045) {
            return "uni.sdk-host.example";
        } else if (mAppId == 3011118 && mGameId == 10045) {
            return "uni.sdk-host.example";
        } else {
            return "uni-cn.sdk-host.example";
        }
    }

    @Override
    public void onApplicationCreate(Application application) {
        // init runs before LogManager.onCreate, so the debug flag, the channel and the process
        // listener are set before logging starts. The HTTPS helper is then initialized with this
        // proxy's type.
        init(application);
        LogManager.getInstance().onCreate(application);
        WrapHttpsHelper.getInstance().init(application, this.getType());
    }

    @Override
    public void onApplicationTerminate(Application application) {
        uninit(application);
    }

    @Override
    public void onApplicationAttachBaseContext(Application context) {
        // Empty
    }

    @Override
    public void onMainActivityPreCreate(Activity activity, Bundle savedInstanceState) {
        // Tells the native layer about the main activity before onMainActivityCreate stores the
        // reference.
        UniIndeJni.onMainActivityCreate(activity);
    }

    @Override
    public void onMainActivityCreate(Activity activity, Bundle savedInstanceState) {
        // Later dialog handlers and the rationale flow read the activity through getActivity, so
        // they depend on this reference.
        mActivityRef = new WeakReference<>(activity);
    }

    @Override
    public void onMainActivityStart(Activity activity) {
        // Empty
    }

    @Override
    public void onMainActivityResume(Activity activity) {
        // Empty
    }

    @Override
    public void onMainActivityPause(Activity activity) {
        // Empty
    }

    @Override
    public void onMainActivityStop(Activity activity) {
        // Empty
    }

    @Override
    public void onMainActivityRestart(Activity activity) {
        // Empty
    }

    @Override
    public void onMainActivityDestroy(Activity activity) {
        // Empty
    }

    @Override
    public void onMainActivityPreDestroy(Activity activity) {
        // Only the native layer is told. mActivityRef is not cleared; the weak reference releases
        // the activity once it is collected.
        UniIndeJni.onMainActivityDestory(activity);
    }

    @Override
    public void onMainActivityNewIntent(Activity activity, Intent intent) {
        // Empty
    }

    @Override
    public void onMainActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Empty
    }

    @Override
    public void onMainActivityRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
            int[] grantResults) {
        // Results carrying other request codes belong to other callers and are ignored.
        if (requestCode != REQUEST_PERMISSION) {
            return;
        }
        if (grantResults != null) {
            // Any single denial reports false and stops the loop. Example: {GRANTED, DENIED}
            // reports false at the second entry; a null or all-granted array falls through to
            // true.
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    mObservable.notifyObservers(new Object[] { 5, false });
                    return;
                }
            }
        }
        mObservable.notifyObservers(new Object[] { 5, true });
    }

    @Override
    public void addObserver(UniIndeSDKObserver observer) {
        mObservable.addObserver(observer);
    }

    @Override
    public void removeObserver(UniIndeSDKObserver observer) {
        mObservable.deleteObserver(observer);
    }

    /**
     * Capability flags for this base class: pay, gift code and phone linking report true, and the
     * others report false. Subclasses override them to match their platform.
     */
    @Override
    public boolean isLoginValid() {
        return false;
    }

    @Override
    public boolean isSwitchAccountValid() {
        return false;
    }

    @Override
    public boolean isQuerySkuValid() {
        return false;
    }

    @Override
    public boolean isPayValid() {
        return true;
    }

    @Override
    public boolean isGiftCodeValid() {
        return true;
    }

    @Override
    public boolean isLinkPhoneValid() {
        return true;
    }

    @Override
    public boolean isExitValid() {
        return false;
    }

    @Override
    public boolean isQuitLoginValid() {
        return false;
    }

    /**
     * Builds a readable list of permission labels and shows a dialog that sends the user to the
     * app's settings page. Returns true only if the dialog was shown; a null activity or a
     * finishing activity returns false.
     */
    protected boolean showPermissionRequestDialog(Activity activity, String[] permissions) {
        if (activity == null) {
            return false;
        }
        String permissionsStr = "";
        StringBuilder stringBuilder = new StringBuilder();
        if (permissions != null) {
            for (int i = 0; i < permissions.length; i ++) {
                // Permissions with no PermissionInfo or an empty label are skipped.
                PermissionInfo permissionInfo = Utils.getPermissionInfo(activity, permissions[i]);
                if (permissionInfo != null) {
                    String permissionLabel = activity.getString(permissionInfo.labelRes);
                    if (!TextUtils.isEmpty(permissionLabel)) {
                        stringBuilder.append(permissionLabel);
                        // Example: two permissions labelled Camera and Storage give
                        // "Camera，Storage". The separator is appended based on the index alone,
                        // not on whether a later label exists.
                        if (i < permissions.length - 1) {
                            stringBuilder.append("，");
                        }
                    }
                }
            }
            permissionsStr = stringBuilder.toString();
        }
        // The message is formatted from a string resource with the app name and the joined label
        // list.
        AlertDialog dialog = Utils.getDeviceAlertBuilder(activity)
                .setCancelable(true)
                .setMessage(activity.getString(R.string.lilith_uni_inde_sdk_permission_request,
                                                    Utils.getAppName(activity),
                                                    permissionsStr))
                .setPositiveButton(R.string.lilith_uni_inde_sdk_permission_request_positive_btn,
                                   new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialog, int which) {
                                           // Looks up the main activity again through the weak
                                           // reference. If it is gone or finishing, the click does
                                           // nothing and no observer is notified.
                                           Activity activity = getActivity();
                                           if (activity == null || activity.isFinishing()) {
                                               return;
                                           }
                                           Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                           intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                                           // Opens the settings screen with
                                           // REQUEST_SETTING_ACTIVITY. onMainActivityResult is
                                           // empty in this class, so returning from settings
                                           // reports nothing here.
                                           activity.startActivityForResult(intent, REQUEST_SETTING_ACTIVITY);
                                           try {
                                               dialog.dismiss();
                                           } catch (Exception e) {
                                               e.printStackTrace();
                                           }
                                       }
                                   })
                .setNegativeButton(R.string.lilith_uni_inde_sdk_permission_request_negative_btn,
                                   new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialog, int which) {
                                           // A normal tap cancels the dialog, and the cancel
                                           // listener then reports false. When no activity is
                                           // left, cancel is skipped, so false is reported
                                           // directly.
                                           Activity activity = getActivity();
                                           if (activity == null || activity.isFinishing()) {
                                               mObservable.notifyObservers(new Object[] { 5, false });
                                               return;
                                           }
                                           try {
                                               dialog.cancel();
                                           } catch (Exception e) {
                                               e.printStackTrace();
                                               // If cancel throws, the cancel listener may not run,
                                               // so false is reported here instead.
                                               mObservable.notifyObservers(new Object[] { 5, false });
                                           }
                                       }
                                   })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Handles both the negative button, which calls cancel, and the back key,
                        // since the dialog is cancelable. Either way observers get {5, false}.
                        mObservable.notifyObservers(new Object[] { 5, false });
                    }
                }).create();
        // Touching outside does not dismiss the dialog; only a button or the back key closes it.
        dialog.setCanceledOnTouchOutside(false);
        try {
            // The dialog is shown only while the activity is not finishing. Any exception from
            // show is printed, and the method returns false.
            if (!activity.isFinishing()) {
                dialog.show();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void checkPermissions(final Activity activity) {
        // Before Android M there are no runtime permissions, so the check reports true at once. A
        // null activity also reports true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || activity == null) {
            mObservable.notifyObservers(new Object[] { 5, true });
            return;
        }
        // Only permissions declared in the manifest are considered. A null or empty array reports
        // true.
        String[] permissions = Utils.getManifestDeclaredPermissions(activity);
        if (permissions == null || permissions.length == 0) {
            mObservable.notifyObservers(new Object[] { 5, true });
            return;
        }
        final Set<String> requestPermissions = new HashSet<>();
        final Set<String> rationalePermissions = new HashSet<>();
        for (String permission : permissions) {
            if (TextUtils.isEmpty(permission)) {
                continue;
            }
            // A permission is requested only when Utils marks it sensitive and it is currently
            // denied. Empty names are skipped.
            if (Utils.isSensitivePermission(permission) &&
                    activity.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                requestPermissions.add(permission);
                // Permissions that need a rationale form a subset of requestPermissions.
                if (activity.shouldShowRequestPermissionRationale(permission)) {
                    rationalePermissions.add(permission);
                }
            }
        }
        // If any permission needs a rationale, no system request is made. The settings dialog is
        // posted to the main thread with just those permissions, using the stored main activity
        // rather than the parameter.
        if (!rationalePermissions.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showPermissionRequestDialog(getActivity(), rationalePermissions.toArray(new String[0]));
                }
            });
        } else {
            if (requestPermissions.isEmpty()) {
                // No sensitive permission is missing, so true is reported without asking the
                // system.
                mObservable.notifyObservers(new Object[] { 5, true });
            } else {
                // The outcome arrives later in onMainActivityRequestPermissionsResult with
                // REQUEST_PERMISSION.
                activity.requestPermissions(requestPermissions.toArray(new String[0]), REQUEST_PERMISSION);
            }
        }
    }

    @Override
    public void onGameStart(Activity activity) {
        // Asks the server asynchronously whether a phone is linked. The flag returned by
        // shouldShowLinkPhoneButton is updated whenever that answer arrives.
        WrapHttpsHelper.getInstance().isPhoneLinkedRequest(new IDialogResultListener<Boolean>() {
            @Override
            public void onDataResult(Boolean isPhoneLinked) {
                // The button is shown exactly when no phone is linked. Until the response arrives,
                // the field keeps its initial true.
                isShowPhoneLinkBtn = !isPhoneLinked;
            }
        });
        onGameInstalled(activity);
    }

    /**
     * First-run logic keyed on a SharedPreferences flag. When the flag is false, the save is
     * loaded and the item check runs; the flag is then written as true on every call,
     * asynchronously through apply.
     */
    private void onGameInstalled(Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("gameinstall_sharePererence", Context.MODE_PRIVATE);
        if (!(sharedPreferences.getBoolean("gameinstall", false))) {
            loadSave();
            checkItemIdIsValid(activity, "");
        }
        sharedPreferences.edit().putBoolean("gameinstall", true).apply();
    }

    // ======================== 加载存档 ========================
    private boolean isShowPhoneLinkBtn = true;
    /**
     * Set to true, under this instance's monitor, once the server has returned a save. saveRecord
     * threads wait on the same monitor until this becomes true or they are woken by the timer.
     */
    private boolean hasLoadSave = false;

    /**
     * Requests the save from the server. On success it sets hasLoadSave, wakes every waiting
     * saveRecord thread, and then passes the server data to observers with code 10. On failure
     * nothing happens, and hasLoadSave stays false.
     */
    private void loadSave() {
        WrapHttpsHelper.getInstance().onGameStartLoadSave(new CommonResultListener<Boolean>() {
            @Override
            public void onDataResult(Boolean bRet, String serverData) {
                if (bRet) {
                    // The flag is set and notifyAll is called inside the same monitor that
                    // saveRecord waits on. This way a waiting thread either sees the flag before
                    // it waits or is woken by this notify.
                    synchronized (BaseUniIndeProxy.this) {
                        hasLoadSave = true;
                        BaseUniIndeProxy.this.notifyAll();
                    }
                    Log.i(TAG, "======load save game info");
                    mObservable.notifyObservers(new Object[] { 10, serverData });
                }
            }
        });
    }

    /**
     * Each call starts two threads. The first uploads data once a save has been loaded, or after
     * it has been woken. The second wakes all waiters after 10 seconds. Example: a call at t=0
     * with no save loaded uploads at about t=10s; if loadSave succeeds at t=3s, the upload happens
     * then.
     */
    @Override
    public void saveRecord(final String data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (BaseUniIndeProxy.this) {
                    if (!hasLoadSave) {
                        try {
                            // wait releases the monitor until loadSave or a timer thread calls
                            // notifyAll. On interruption the exception is printed and the upload
                            // still proceeds, because the upload below is not conditional on the
                            // flag.
                            BaseUniIndeProxy.this.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The upload starts while the monitor is still held. Only the result
                        // callback logs, and only on success.
                        WrapHttpsHelper.getInstance().saveGameInfoToServer(data, new IDialogResultListener<Boolean>() {
                            @Override
                            public void onDataResult(Boolean bRet) {
                                if (bRet) {
                                    Log.i(TAG, "======save game info1");
                                }
                            }
                        });
                    } else {
                        // The save is already loaded, so the data is uploaded immediately without
                        // waiting.
                        WrapHttpsHelper.getInstance().saveGameInfoToServer(data, new IDialogResultListener<Boolean>() {
                            @Override
                            public void onDataResult(Boolean bRet) {
                                if (bRet) {
                                    Log.i(TAG, "======save game info2");
                                }
                            }
                        });
                    }
                }
            }
        }).start();

        // Wakes the waiting save thread after 10 seconds if no save has been loaded
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each saveRecord call gets its own timer. Its notifyAll wakes every thread
                    // then waiting, including threads from other calls.
                    Thread.sleep(10000);
                    synchronized (BaseUniIndeProxy.this) {
                        BaseUniIndeProxy.this.notifyAll();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    private void checkItemIdIsValid(Activity activity, String itemId) {
        SharedPreferences itemIdPreferences = activity.getSharedPreferences("itemIdSharePerference", Context.MODE_PRIVATE);
        // The item id is used as a preference key. The server is queried unless that key is stored
        // as true.
        if (!itemIdPreferences.getBoolean(itemId, false)) {
            checkItemIdFromServer(activity, itemId, "", new ItemIdCheckResultListener() {
                @Override
                public void itemIdCheckCallBack(boolean bRet, String[] itemIdList, String cur_item_id) {
                    // Observers get code 9 with the server's full item id list only when the query
                    // succeeded and returned a non-empty list.
                    if (bRet && itemIdList != null) {
                        mObservable.notifyObservers(new Object[] { 9, itemIdList });
                    }
                }
            });
        }

    }

    /**
     * Falls back to the Android ID when no user is logged in, the same way the request builders
     * fill plat_uid.
     */
    protected String getUserId(Activity activity) {
        if (mCurrentUser == null) {
            return Utils.getAndroidId(activity);
        }
        return mCurrentUser.getId();
    }

    /**
     * Shows the illegal-user dialog on the activity's fragment manager. Only the result
     * "closeGame" ends the process with System.exit(0); any other result does nothing.
     */
    public void userIllegalAndCloseGame(Activity activity) {
        DialogFragmentHelper.showIllegalUser(activity.getFragmentManager(), new IDialogResultListener<String>() {
            @Override
            public void onDataResult(String data) {
                if ("closeGame".equals(data)) {
                    System.exit(0);
                }
            }
        });
    }

    @Override
    public void startPay(final Activity activity, final PayRequest request, final UIConfig config) {
        LogUtils.i(TAG, "ready to pay, order id = startPay");
        // A null activity or request makes observers receive code 1 with false, error -23 and a
        // null message.
        if (activity == null || request == null) {
            mObservable.notifyObservers(
                    new Object[] { 1, false, -23, null });
            return;
        }
        // Runs only when the SDK type's name, lower-cased, contains a fixed substring. The posted
        // call to startPay dispatches virtually, so a subclass override receives it on the main
        // thread.
        if (this.getType().getName().toLowerCase().contains("google")) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    LogUtils.i(TAG, "ready to pay, order id = " + request.getOrderId());
                    startPay(activity, request, config);
                }
            });
        }

    }

    @Override
    public void startPayWithApplyingOrderId(final Activity activity, final PayRequest request, final UIConfig config) {
        LogUtils.i(TAG, "ready to pay, order id = startPayWithApplyingOrderId");
        if (activity == null || request == null) {
            mObservable.notifyObservers(
                    new Object[] { 1, false, -23, null });
            return;
        }

        // Works on a builder copied from the request, so the caller's request keeps its original
        // price. The extension is a small JSON object holding only internal_item_id.
        final PayRequest.Builder copiedBuilder = request.copyToBuilder();
        JSONObject currentJSONObject = new JSONObject();
        try {
            currentJSONObject.put("internal_item_id", request.getInternalItemId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        copiedBuilder.setExtension(currentJSONObject.toString());

        // Applies the locally stored discount for this item to the price
        SharedPreferences discountPreferences = activity.getSharedPreferences("discount_sharePerference", Context.MODE_PRIVATE);
        String internalItemId = request.getInternalItemId();
        // The default "1" leaves the price unchanged when no discount is stored for the item. A
        // stored value that is not a number would make parseFloat throw here.
        String discountString = discountPreferences.getString(internalItemId, "1");
        float discount = Float.parseFloat(discountString);
        // The product is truncated toward zero. Example: price 999 with discount "0.5" gives
        // 499.5, which becomes 499; price 1000 with "0.8" gives 800.
        int currentPrice = (int) (request.getPrice() * discount);
        copiedBuilder.setPrice(currentPrice);

        PayRequest pricedRequest = copiedBuilder.build();
        // The server receives the discounted price and the JSON extension; no extra data object is
        // sent.
        postLilithOrderIdRequest(pricedRequest.getPrice(), pricedRequest.getExtension(), null, new LilithRequestListener() {
            @Override
            protected void onSuccess(JSONObject responseData, Bundle extraData) {
                // The response field serial becomes the order id. The rebuilt request is
                // dispatched on the main thread because the response callback thread is not
                // guaranteed to be the main thread.
                if (responseData != null && responseData.has("serial")) {
                    copiedBuilder.setOrderId(responseData.optString("serial"));
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            PayRequest request = copiedBuilder.build();
                            LogUtils.i(TAG, "ready to pay, order id = " + request.getOrderId());
                            startPay(activity, request, config);
                        }
                    });
                } else {
                    LogUtils.e(TAG, "order id request data response = " + (responseData == null ? "null" : responseData.toString()));
                    // A success response without serial is reported as code 1, false, error -1 and
                    // a null message.
                    mObservable.notifyObservers(new Object[] { 1, false,
                            -1, null });
                }
            }

            @Override
            protected void onFail(int errorCode, String errorMsg, Bundle extraData) {
                // Server errors pass their own code and message. Transport exceptions arrive here
                // as -2, converted by LilithRequestListener.
                mObservable.notifyObservers(
                        new Object[] { 1, false, errorCode, errorMsg });
            }
        });
    }

    @Override
    public void querySkus(String[] productIds) {
        // Empty
    }

    @Override
    public void startLogin(Activity activity, LoginConfig loginConfig) {
        // Empty
    }

    @Override
    public User getCurrentUser() {
        return mCurrentUser;
    }

    @Override
    public User getLastUser() {
        return mLastUser;
    }

    @Override
    public void quitLogin(Activity activity, UIConfig config) {
        // Empty
    }

    @Override
    public void exit(Activity activity, UIConfig config) {
        // Empty
    }

    /**
     * Reports a completed single purchase to the release-host helper. On success it resets the
     * item's stored discount to "1", so the next purchase of that item is charged at full price.
     * Failures are only logged.
     */
    public void reportPaySuccToServer(final Activity activity, final String internalItemId, String orderId,
            String payData) {
        Map<String, String> params = new HashMap<>();
        params.put("app_id", String.valueOf(mAppId));
        params.put("plat", getType() == null ? null : getType().getName());
        params.put("plat_uid", mCurrentUser == null ? Utils.getAndroidId(activity) : mCurrentUser.getId());
        params.put("android_id", Utils.getAndroidId(activity));
        params.put("item_id", internalItemId);
        params.put("order_id", orderId);
        postLilithRequest("/pay/new_report_single_pay", params, new Bundle(), new LilithRequestListener() {
            @Override
            protected void onSuccess(JSONObject responseData, Bundle extraData) {

                try {
                    SharedPreferences discountPreferences = activity.getSharedPreferences("discount_sharePerference", Context.MODE_PRIVATE);
                    String discount = discountPreferences.getString(internalItemId, "1");
                    // Writes only when the stored value differs from "1", which avoids a needless
                    // apply.
                    if (!discount.equals("1")) {
                        discountPreferences.edit().putString(internalItemId, "1").apply();
                    }
                } catch (Exception e) {
                    Log.i(TAG, "reportPaySuccToServer exception" + e.getMessage());
                }
                Log.i(TAG, "reportPaySuccToServer onSuccess");
            }

            @Override
            protected void onFail(int errorCode, String errorMsg, Bundle extraData) {
                Log.i(TAG, "reportPaySuccToServer onFail");
            }
        });
    }

    /**
     * Same report and discount reset as reportPaySuccToServer, but sent through the helper that
     * uses the alternate release host, with port 9443 in debug mode. The failure log also includes
     * the error code and message.
     */
    public void reportPayGoogleSuccToServer(final Activity activity, final String internalItemId, String orderId,
            String payData) {
        Map<String, String> params = new HashMap<>();
        params.put("app_id", String.valueOf(mAppId));
        params.put("plat", getType() == null ? null : getType().getName());
        params.put("plat_uid", mCurrentUser == null ? Utils.getAndroidId(activity) : mCurrentUser.getId());
        params.put("android_id", Utils.getAndroidId(activity));
        params.put("item_id", internalItemId);
        params.put("order_id", orderId);
        postLilithGooglePayRequest("/pay/new_report_single_pay", params, new Bundle(), new LilithRequestListener() {
            @Override
            protected void onSuccess(JSONObject responseData, Bundle extraData) {

                try {
                    SharedPreferences discountPreferences = activity.getSharedPreferences("discount_sharePerference", Context.MODE_PRIVATE);
                    String discount = discountPreferences.getString(internalItemId, "1");
                    if (!discount.equals("1")) {
                        discountPreferences.edit().putString(internalItemId, "1").apply();
                    }
                } catch (Exception e) {
                    Log.i(TAG, "reportPaySuccToServer exception" + e.getMessage());
                }
                Log.i(TAG, "reportPaySuccToServer onSuccess");
            }

            @Override
            protected void onFail(int errorCode, String errorMsg, Bundle extraData) {
                Log.i(TAG, "reportPaySuccToServer onFail errorCode = " + errorCode + ", msg = " + errorMsg);
            }
        });
    }

    /**
     * Asks the server which single-purchase item ids apply to this user and device. The callback
     * gets a success flag, every returned item id, and the requested id if it appears in the list,
     * or "" otherwise. Non-success results, empty lists and request failures all give (false,
     * null, "").
     */
    @Override
    public void checkItemIdFromServer(final Activity activity, String item_id, String ext,
            final ItemIdCheckResultListener itemIdCheckResultListener) {

        Map<String, String> params = new HashMap<>();
        params.put("app_id", String.valueOf(mAppId));
        params.put("plat", getType() == null ? null : getType().getName());
        params.put("plat_uid", mCurrentUser == null ? Utils.getAndroidId(activity) : mCurrentUser.getId());
        params.put("android_id", Utils.getAndroidId(activity));
        params.put("item_id", item_id);

        postLilithRequest("/pay/new_query_single_pay", params, new Bundle(), new LilithRequestListener() {

            @Override
            protected void onSuccess(JSONObject responseData, Bundle extraData) {
                boolean bRet = false;
                String[] itemlist = null;

                if (responseData.optString("result").equals("success")) {
                    JSONArray onLineItemIdData = responseData.optJSONArray("data");

                    String cur_item_id = "";

                    // An empty data array gives (false, null, ""), even though the server reported
                    // success.
                    if (onLineItemIdData.length() == 0) {
                        itemIdCheckResultListener.itemIdCheckCallBack(false, null, "");
                        return;
                    } else {
                        itemlist = new String[onLineItemIdData.length()];
                        // Example: data [{"item_id":"a"},{"item_id":"b"}] with item_id "b" gives
                        // (true, ["a","b"], "b"); with item_id "c" it gives (true, ["a","b"], "").
                        // bRet becomes true as soon as the loop runs once.
                        for (int i = 0; i < onLineItemIdData.length(); i++) {
                            bRet = true;
                            JSONObject item = onLineItemIdData.optJSONObject(i);
                            itemlist[i] = item.optString("item_id");
                            if (item.optString("item_id").equals(item_id)) {
                                cur_item_id = item_id;
                            }
                        }

                        itemIdCheckResultListener.itemIdCheckCallBack(bRet, itemlist, cur_item_id);
                    }
                } else {
                    itemIdCheckResultListener.itemIdCheckCallBack(false, null, "");
                }
            }

            @Override
            protected void onFail(int errorCode, String errorMsg, Bundle extraData) {
                itemIdCheckResultListener.itemIdCheckCallBack(false, null, "");
            }
        });
    }

    @Override
    public void shareImage(Activity activity, String imagePath) {
        // Uses a fixed watermark asset name when the caller passes none.
        ImageFileHelper.shareImage(activity, imagePath, "lilith_inde_water_mark.png");
    }

    @Override
    public void shareImage(Activity activity, String imagePath, String waterMarkName) {
        ImageFileHelper.shareImage(activity, imagePath, waterMarkName);
    }

    @Override
    public boolean shouldShowLinkPhoneButton() {

        // Reflects the latest phone-link query started by onGameStart. It stays true until that
        // query answers.
        return isShowPhoneLinkBtn;
    }

    @Override
    public void linkPhone(Activity activity) {
        DialogFragmentHelper.showLinkPhoneDialog(activity.getFragmentManager(), new IDialogResultListener<String>() {
            @Override
            public void onDataResult(String cellphone) {
                // Any result other than the literal string "false" goes to observers with code 7.
                if (!cellphone.equals("false")) {
                    mObservable.notifyObservers(new Object[] { 7, cellphone });
                }
            }

        }, false);
    }

    @Override
    public void redeemGiftCode(Activity activity) {
        DialogFragmentHelper.showCdkeyDialog(activity.getFragmentManager(), new IDialogResultListener<String>() {
            @Override
            public void onDataResult(String result) {
                // Any result other than the literal string "false" goes to observers with code 8.
                if (!result.equals("false")) {
                    mObservable.notifyObservers(new Object[] { 8, result });
                }
            }

        }, true);
    }

    /**
     * Queries purchase details through the release-host helper. The listener is called with the
     * data string only when result is "success"; other results and request failures never call it.
     */
    public void checkDropOrder(final Activity activity, final IDialogResultListener<String> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("app_id", String.valueOf(mAppId));
        params.put("plat", getType() == null ? null : getType().getName());
        params.put("plat_uid", mCurrentUser == null ? Utils.getAndroidId(activity) : mCurrentUser.getId());
        params.put("android_id", Utils.getAndroidId(activity));

        postLilithRequest("/pay/query_pay_detail", params, new Bundle(), new LilithRequestListener() {

            @Override
            protected void onSuccess(JSONObject responseData, Bundle extraData) {
                if ("success".equals(responseData.optString("result"))) {
                    listener.onDataResult(responseData.optString("data"));

                }
            }

            @Override
            protected void onFail(int errorCode, String errorMsg, Bundle extraData) {

            }
        });

    }

    /**
     * Same contract as checkDropOrder, but sent to a different path through the alternate-host
     * helper.
     */
    public void checkDropOrderWechatAndAlipay(final Activity activity, final IDialogResultListener<String> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("app_id", String.valueOf(mAppId));
        params.put("plat", getType() == null ? null : getType().getName());
        params.put("plat_uid", mCurrentUser == null ? Utils.getAndroidId(activity) : mCurrentUser.getId());
        params.put("android_id", Utils.getAndroidId(activity));

        postAppLilithRequest("api/sdk/pay/query_single_charge_detail", params, new Bundle(), new LilithRequestListener() {

            @Override
            protected void onSuccess(JSONObject responseData, Bundle extraData) {
                if ("success".equals(responseData.optString("result"))) {
                    listener.onDataResult(responseData.optString("data"));

                }
            }

            @Override
            protected void onFail(int errorCode, String errorMsg, Bundle extraData) {

            }
        });

    }

    /**
     * Wraps a raw response body with the parsed JSON object and an error code and message taken
     * from an optional "error" object.
     */
    protected static final class JsonResponse {
        private int errCode;
        private String errMsg;
        private String jsonResponse;
        private JSONObject data;

        private JsonResponse(String jsonResponse) {
            this.jsonResponse = jsonResponse;
        }

        /**
         * Examples: {"a":1} gives code 0 and a null message, which counts as success.
         * {"error":{"code":7,"message":"m"}} gives 7 and "m". {"error":{}} gives -1 and null. Text
         * that is not a JSON object leaves data null and gives -1.
         */
        public static final JsonResponse parseData(String jsonResponse) {
            JsonResponse response = new JsonResponse(jsonResponse);
            try {
                response.data = new JSONObject(response.jsonResponse);
                if (response.data.has("error")) {
                    response.errCode = -1;
                    response.errMsg = null;
                    JSONObject error = response.data.getJSONObject("error");
                    // The code and message are read only when the error object has "code".
                    // Otherwise the -1 set just above stays.
                    if (error != null && error.has("code")) {
                        response.errCode = error.getInt("code");
                        response.errMsg = error.getString("message");
                    }
                } else {
                    response.errCode = 0;
                    response.errMsg = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                response.errCode = -1;
                response.errMsg = null;
            }
            return response;
        }

        public int getErrCode() {
            return errCode;
        }

        public String getErrMsg() {
            return errMsg;
        }

        public String getJsonResponse() {
            return jsonResponse;
        }

        public JSONObject getData() {
            return data;
        }

        public boolean isSuccess() {
            // Success needs all three: parsed data, no error message and code 0. An "error" object
            // without "code" therefore still fails, through its -1.
            return data != null && errMsg == null && errCode == 0;
        }
    }

    /**
     * Adapts the HTTPS engine's raw callbacks into JSON results. The engine-facing overloads are
     * final, so subclasses implement only the protected onSuccess and onFail.
     */
    public static abstract class LilithRequestListener implements HttpsEngine.HttpRequestListener {
        private JsonResponse jsonResponse;

        protected abstract void onSuccess(JSONObject responseData, Bundle extraData);

        protected abstract void onFail(int errorCode, String errorMsg, Bundle extraData);

        /**
         * Returns null until a response has been parsed.
         */
        protected JSONObject getResponseData() {
            if (jsonResponse == null) {
                return null;
            }
            return jsonResponse.getData();
        }

        @Override
        public final void onSuccess(int responseCode, String responseText, Bundle extraData) {
            // An HTTP-level success can still be an application error. The parsed response is
            // stored first so getResponseData works inside either callback.
            jsonResponse = JsonResponse.parseData(responseText);
            if (jsonResponse.isSuccess()) {
                onSuccess(jsonResponse.getData(), extraData);
            } else {
                onFail(jsonResponse.getErrCode(), jsonResponse.getErrMsg(), extraData);
            }
        }

        @Override
        public final void onFail(int responseCode, Exception e, Bundle extraData) {
            // Transport failures become error -2, with the throwable turned into text whose lines
            // are joined by "\n".
            onFail(-2, Utils.parseThrowableToString(e, "\n"), extraData);
        }
    }

    protected void postLilithRequest(String requestPath, Map<String, String> formParameters, Bundle extraData,
            LilithRequestListener requestListener) {
        // Release requests go to the host chosen by getReleaseHost on port 443; debug requests go
        // to the test host on port 7443.
        mHttpsEngine.postHttpRequestAsync("https", mIsDebug ? "apptest.sdk-host.example" :  getReleaseHost(), mIsDebug ? 7443 : 443,
                requestPath, formParameters, extraData, requestListener);
    }

    protected void postLilithGoogleRequest(String requestPath, Map<String, String> formParameters, Bundle extraData,
            LilithRequestListener requestListener) {
        // Uses the alternate fixed host in release mode with port 0. Debug mode uses the test host
        // on 7443.
        mHttpsEngine.postHttpRequestAsync("https", mIsDebug ? "apptest.sdk-host.example" : "app.sdk-host.example" , mIsDebug ? 7443 : 0,
                requestPath, formParameters, extraData, requestListener);
    }

    protected void postLilithGooglePayRequest(String requestPath, Map<String, String> formParameters, Bundle extraData,
            LilithRequestListener requestListener) {
        // Identical to the alternate-host helper except for its debug port, 9443.
        mHttpsEngine.postHttpRequestAsync("https", mIsDebug ? "apptest.sdk-host.example" : "app.sdk-host.example" , mIsDebug ? 9443 : 0,
                requestPath, formParameters, extraData, requestListener);
    }

    protected void postAppLilithRequest(String requestPath, Map<String, String> formParameters, Bundle extraData,
            LilithRequestListener requestListener) {
        // Same host and port choice as the alternate-host helper above.
        mHttpsEngine.postHttpRequestAsync("https", mIsDebug ? "apptest.sdk-host.example" : "app.sdk-host.example" , mIsDebug ? 7443 : 0,
                requestPath, formParameters, extraData, requestListener);
    }


    protected void postLilithRequest(String requestPath, Map<String, String> formParameters, Bundle extraData,
            int connectTimeout,
            LilithRequestListener requestListener) {
        // Same host and port choice as the first release helper, with a connect timeout passed to
        // the engine.
        mHttpsEngine.postHttpRequestAsync("https", mIsDebug ? "apptest.sdk-host.example" : getReleaseHost(), mIsDebug ? 7443 : 443,
                requestPath, formParameters, extraData, connectTimeout, requestListener);
    }

    /**
     * Sends a charge report with the purchase data, its signature and a request id, along with
     * app, package and device fields. No extra data bundle is passed, so the listener's callbacks
     * receive whatever the engine passes for null.
     */
    protected void postLilithReportChargeRequest(String chargeData, String chargeDataSignature, String receiptRsp,
            LilithRequestListener listener) {
        Map<String, String> requestHeader = new HashMap<>();
        requestHeader.put("channel_id", getChannelID(getApplication()));
        requestHeader.put("plat", getType() == null ? null : getType().getName());
        requestHeader.put("app_id", String.valueOf(mAppId));
        requestHeader.put("game_id", String.valueOf(mGameId));
        requestHeader.put("package_name", Utils.getPackageName(getApplication()));
        requestHeader.put("version_code", String.valueOf(Utils.getVersionCode(getApplication())));
        requestHeader.put("device_id", Utils.getAndroidId(getApplication()));
        requestHeader.put("in_app_purchase_data", chargeData);
        requestHeader.put("in_app_data_signature", chargeDataSignature);
        requestHeader.put("request_id", receiptRsp);
        postLilithRequest("/pay/report_charge", requestHeader, null, listener);
    }

    protected void postLilithAuthRequest(final String platUin, final String platToken, Map<String, String> extraParams,
            Bundle userData,
            final LilithRequestListener listener) {
        // Caller extras are copied first, so the fixed keys set below replace any extras with the
        // same names.
        Map<String, String> requestHeader = new HashMap<>();
        if (extraParams != null && !extraParams.isEmpty()) {
            requestHeader.putAll(extraParams);
        }
        requestHeader.put("channel_id", getChannelID(getApplication()));
        requestHeader.put("plat", getType() == null ? null : getType().getName());
        requestHeader.put("app_id", String.valueOf(mAppId));
        requestHeader.put("game_id", String.valueOf(mGameId));
        requestHeader.put("package_name", Utils.getPackageName(getApplication()));
        requestHeader.put("version_code", String.valueOf(Utils.getVersionCode(getApplication())));
        requestHeader.put("plat_uin", platUin);
        requestHeader.put("plat_token", platToken);
        requestHeader.put("apk_comment",
                (Utils.getApkComment(getApplication()) == null ? "" : Utils.getApkComment(getApplication())));
        postLilithRequest("/auth", requestHeader, userData, new LilithRequestListener() {
            @Override
            protected void onSuccess(JSONObject responseData, Bundle extraData) {
                String userName = null;
                String userAvatarUrl = null;
                // A success response with no data is reported to the caller as -1 with a null
                // message.
                if (responseData == null) {
                    if (listener != null) {
                        listener.onFail(-1, (String)null, extraData);
                    }
                    return;
                }
                // The name and avatar come from the response first. The userData bundle passed
                // with the request fills them only when the response left them empty.
                if (responseData.has("name")) {
                    userName = responseData.optString("name");
                }
                if (responseData.has("avatar")) {
                    userAvatarUrl = responseData.optString("avatar");
                }
                if (extraData != null) {
                    if (TextUtils.isEmpty(userName) && extraData.containsKey("name")) {
                        userName = extraData.getString("name");
                    }
                    if (TextUtils.isEmpty(userAvatarUrl) && extraData.containsKey("avatar")) {
                        userAvatarUrl = extraData.getString("avatar");
                    }
                }
                // The new user replaces the current one, and the replaced user becomes the last
                // user, before the caller's listener is told of success.
                setCurrentUser(new User.Builder().setId(responseData.optString("plat_uin"))
                        .setToken(responseData.optString("plat_token"))
                        .setUserName(userName).setAvatarUrl(userAvatarUrl).build());
                if (listener != null) {
                    listener.onSuccess(responseData, extraData);
                }
            }

            @Override
            protected void onFail(int errorCode, String errorMsg, Bundle extraData) {
                // Server error 1011 is passed to the caller as -100 with no message. Every other
                // code and message is passed through unchanged.
                if (errorCode == 1011) {
                    if (listener != null) {
                        listener.onFail(-100, (String)null, extraData);
                        return;
                    }
                }
                if (listener != null) {
                    listener.onFail(errorCode, errorMsg, extraData);
                }
            }
        });
    }

    /**
     * Builds the payment callback URL. Example: type name "xyz", app id 42, release mode and
     * protocol "https" give the release host, port 443 and path /pay/callback/xyz/42. When the
     * type or its name is missing, the type segment is left out.
     */
    protected String getNotifyUrl(String protocol) {
        StringBuilder pathBuilder = new StringBuilder("/pay/callback");
        SDKType type = getType();
        if (type != null && !TextUtils.isEmpty(type.getName())) {
            pathBuilder.append('/');
            pathBuilder.append(type.getName());
        }
        pathBuilder.append('/');
        pathBuilder.append(mAppId);

        String path = pathBuilder.toString();
        int port;
        // Debug mode uses 8070 for "http" and 7443 for anything else. Release mode uses 0 for
        // "http" and 443 otherwise.
        if (mIsDebug) {
            if ("http".equals(protocol)) {
                port = 8070;
            } else {
                port = 7443;
            }
        } else {
            if ("http".equals(protocol)) {
                port = 0;
            } else {
                port = 443;
            }
        }
        URL url = null;
        try {
            // Port 0 selects the URL constructor without a port, so the string has no explicit
            // port. A protocol unknown to java.net.URL throws MalformedURLException, and the
            // method returns null.
            if (port == 0) {
                url = new URL(protocol, mIsDebug ? "apptest.sdk-host.example" : getReleaseHost(), path);
            } else {
                url = new URL(protocol, mIsDebug ? "apptest.sdk-host.example" : getReleaseHost(), port, path);
            }
            return url.toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected <T> T getMetaParameter(String name, Class<T> clazz) {
        // The meta-data key is the fixed prefix, the type name, an underscore and the given name.
        // getType() must not be null here.
        return Utils.getMetaValue(getApplication(), clazz, "lilith_uni_inde_" + getType().getName() + "_" + name);
    }

    /**
     * Applies for an order. A null extension is sent as "". The JSON data, if any, is sent
     * Base64-encoded under "data". One specific type name also adds a fixed platform SDK version
     * parameter.
     */
    protected void postLilithOrderRequest(JSONObject data, String extension, LilithRequestListener requestListener) {
        if (extension == null) {
            extension = "";
        }

        Map<String, String> requestHeader = new HashMap<>();
        requestHeader.put("channel_id", getChannelID(getApplication()));
        requestHeader.put("plat", getType() == null ? null : getType().getName());
        requestHeader.put("app_id", String.valueOf(mAppId));
        requestHeader.put("game_id", String.valueOf(mGameId));
        requestHeader.put("package_name", Utils.getPackageName(getApplication()));
        requestHeader.put("version_code", String.valueOf(Utils.getVersionCode(getApplication())));
        requestHeader.put("device_id", Utils.getAndroidId(getApplication()));
        requestHeader.put("ext", extension);
        if ("vivo_inapp".equals(getType().getName())) {
            requestHeader.put("plat_sdk_version", "4.4.2.0");
        }
        if (data != null) {
            requestHeader.put("data", Utils.base64Encode(data.toString()));
        }
        postLilithRequest("/pay/apply", requestHeader, null, requestListener);
    }

    /**
     * Requests an order id for a price given in the same integer units as PayRequest.getPrice. The
     * amount is sent as a decimal string, and plat_uid falls back to the Android ID when no user
     * is logged in.
     */
    protected void postLilithOrderIdRequest(int orderMoney, String extension, JSONObject data,
            LilithRequestListener requestListener) {
        if (extension == null) {
            extension = "";
        }

        Map<String, String> requestHeader = new HashMap<>();
        requestHeader.put("channel_id", getChannelID(getApplication()));
        requestHeader.put("plat", getType() == null ? null : getType().getName());
        requestHeader.put("app_id", String.valueOf(mAppId));
        requestHeader.put("game_id", String.valueOf(mGameId));
        requestHeader.put("package_name", Utils.getPackageName(getApplication()));
        requestHeader.put("version_code", String.valueOf(Utils.getVersionCode(getApplication())));
        requestHeader.put("device_id", Utils.getAndroidId(getApplication()));
        requestHeader.put("order_money", String.valueOf(orderMoney));
        requestHeader.put("ext", extension);
        requestHeader.put("plat_uid", mCurrentUser == null ? Utils.getAndroidId(getApplication()) : mCurrentUser.getId());

        if (data != null) {
            requestHeader.put("data", Utils.base64Encode(data.toString()));
        }
        postLilithRequest("/pay/apply_order_id", requestHeader, null, requestListener);
    }

    @Override
    public void showProtocol(final Activity activity) {
        String channel_id = UniIndeSDK.getInstance().getChannelID(activity);
        Log.d(TAG, "showProtocol: channel id = " + channel_id);
        // The channel id is matched by substring against a fixed list, so any id containing one of
        // the listed fragments shows the dialog.
        if (channel_id.contains("yingyongbao")
                || channel_id.contains("oppo")
                || channel_id.contains("vivo")
                || channel_id.contains("xiaomi")
                || channel_id.contains("uc")
                || channel_id.contains("lilith")
                || channel_id.contains("taptap")) {
            DialogFragmentHelper.showProtocol(activity.getFragmentManager(), new IDialogResultListener<String>() {
                @Override
                public void onDataResult(String data) {
                    // Only the result "agree" records acceptance, written synchronously with
                    // commit. Observers get code 13 with the raw result whatever it is.
                    if ("agree".equals(data)) {
                        SharedPreferences sharedPreferences = activity.getSharedPreferences("protocol_sharePererence", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("isAgreeProtocol", true);
                        editor.commit();
                    }
                    mObservable.notifyObservers(new Object[] { 13, data });

                }
            });

            // This runs right after the dialog is requested and before the user answers, so the
            // stored flag reads false until an "agree" result overwrites it. Each call resets a
            // previous acceptance.
            SharedPreferences sharedPreferences = activity.getSharedPreferences("protocol_sharePererence", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("isAgreeProtocol", false);
            editor.commit();

        } else {
            // For other channels no dialog is shown, the flag is not written, and observers
            // receive nothing.
            Log.d(TAG, "showProtocol: other channel do not show privacy");
        }

    }

    @Override
    public void showProtocol(final Activity activity, final IProtocolDialogResultListener listener) {
        String channel_id = UniIndeSDK.getInstance().getChannelID(activity);
        Log.d(TAG, "showProtocol: channel id = " + channel_id);
        if (channel_id.contains("yingyongbao")
                || channel_id.contains("oppo")
                || channel_id.contains("vivo")
                || channel_id.contains("xiaomi")
                || channel_id.contains("uc")
                || channel_id.contains("lilith")
                || channel_id.contains("taptap")) {
            DialogFragmentHelper.showProtocol(activity.getFragmentManager(), new IDialogResultListener<String>() {
                @Override
                public void onDataResult(String data) {
                    if ("agree".equals(data)) {
                        SharedPreferences sharedPreferences = activity.getSharedPreferences("protocol_sharePererence", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("isAgreeProtocol", true);
                        editor.commit();
                    }
                    mObservable.notifyObservers(new Object[] { 13, data });
                    // The caller's listener is called after the observers, with the same raw
                    // result. It is dereferenced without a check, so it must not be null.
                    listener.onDataResult(data);
                }
            });

            SharedPreferences sharedPreferences = activity.getSharedPreferences("protocol_sharePererence", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("isAgreeProtocol", false);
            editor.commit();

        } else {
            Log.d(TAG, "showProtocol: other channel do not show privacy");
        }
    }

    @Override
    public void switchAccount(Activity activity, LoginConfig loginConfig) {
        // Empty

    }

    @Override
    public void reportEvent(String event, String... args) {

        Log.e("reportEvent", "reportEvent===" + event);
        if (null == args){
            Log.e("reportEvent", "reportEvent==null=");
        }else {
            for (String i : args){
                Log.e("reportEvent", "reportEvent==i="+i);
            }
        }
        // Arrays.asList wraps the varargs array rather than copying it. A null array is passed on
        // as null.
        LogManager.getInstance().report(event, null == args ? null : Arrays.asList(args), true);
        Log.e("reportEvent", "LogManager==null=");
        ReportCenter.report(event, Utils.createParameterMapFromArray(args));
        Log.e("reportEvent", "ReportCenter==null=");
    }
}
