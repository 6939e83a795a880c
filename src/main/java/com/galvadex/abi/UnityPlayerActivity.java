/*
 * Hosts the Unity player view as the main activity, passing lifecycle, memory, configuration,
 * focus and input events to the UnityPlayer and lifecycle events to the UniIndeSDK singleton. An
 * observer built in onCreate turns SDK results such as login and payment into small JSON payloads
 * that callCSharp wraps with a method name and sends to the PlatformAsync object in Unity. The
 * public String methods taking a message string start flows such as login, payment, privacy
 * display and permission checks, or answer queries. Most return an empty string, with outcomes
 * arriving later through the observer or the permission callback. The observer is added after the
 * SDK's create call and removed in onDestroy.
 */
package com.galvadex.abi;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Toast;

import com.galnotra.sdk.uni.inde.SDKType;
import com.galnotra.sdk.uni.inde.UniIndeSDK;
import com.galnotra.sdk.uni.inde.model.LoginConfig;
import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.sdk.uni.inde.model.SkuItem;
import com.galnotra.sdk.uni.inde.model.UIConfig;
import com.galnotra.sdk.uni.inde.model.User;
import com.galnotra.sdk.uni.inde.observer.UniIndeSDKObserver;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityPlayerActivity extends Activity
{
    /**
     * Created in onCreate; the lifecycle and input forwarders below assume it is already set.
     */
    protected UnityPlayer mUnityPlayer;
    private static final String TAG = "UnityPlayerActivity";

    private UniIndeSDKObserver mObserver;

    /**
     * Read once in onCreate; getChannel reports its name.
     */
    SDKType sdkType;

    /**
     * Never assigned here, so it keeps the int default 0; the same value is passed to
     * requestPermissions and matched in onRequestPermissionsResult.
     */
    private int CODE_FOR_WRITE_PERMISSION;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must be called before setContentView, or Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBX_8888);

        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();

        // The observer is built first so that addObserver below registers the created object
        // rather than the still-null field.
        initUniIndeSDKObserver();
        UniIndeSDK.getInstance().onMainActivityCreate(this, savedInstanceState);
        UniIndeSDK.getInstance().addObserver(mObserver);

        sdkType = UniIndeSDK.getInstance().getType();

        initPhotoError();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return this new intent instead of the one that
        // first launched the activity.
        setIntent(intent);
        UniIndeSDK.getInstance().onMainActivityNewIntent(this, intent);
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        UniIndeSDK.getInstance().onMainActivityRestart(this);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UniIndeSDK.getInstance().onMainActivityResult(this, requestCode, resultCode, data);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the storage request is reported to Unity here; the SDK is then given the result for
        // every request code, this one included.
        if (requestCode == CODE_FOR_WRITE_PERMISSION) {
            // An empty grantResults array, which Android delivers when the request is interrupted,
            // counts as denied and sends code -1.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onCheckExternalStoragePermissionResult(0);
            } else {
                onCheckExternalStoragePermissionResult(-1);
            }
        }
        UniIndeSDK.getInstance().onMainActivityRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override protected void onDestroy ()
    {
        // The Unity player quits before the superclass teardown, and the observer is unregistered
        // last.
        mUnityPlayer.quit();
        super.onDestroy();
        UniIndeSDK.getInstance().removeObserver(mObserver);
    }
    @Override protected void onPause()
    {
        super.onPause();
        mUnityPlayer.pause();
        UniIndeSDK.getInstance().onMainActivityPause(this);
    }

    @Override protected void onResume()
    {
        super.onResume();
        mUnityPlayer.resume();
        UniIndeSDK.getInstance().onMainActivityResume(this);
    }

    @Override public void onLowMemory()
    {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    @Override public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Only the running-critical trim level is treated as low memory; other levels are ignored.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL)
        {
            mUnityPlayer.lowMemory();
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        // ACTION_MULTIPLE events carry repeated keys or a character string and go straight to
        // Unity; other key events take the normal dispatch path, which reaches onKeyDown and
        // onKeyUp below.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    /**
     * Key and motion events are handed to Unity, and its return value decides whether the event
     * counts as consumed.
     */
    @Override public boolean onKeyUp(int keyCode, KeyEvent event)   { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onTouchEvent(MotionEvent event)        { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onGenericMotionEvent(MotionEvent event)  { return mUnityPlayer.injectEvent(event); }


    private void initUniIndeSDKObserver() {
        // Each login and pay callback builds a JSON object with one code field, 0 on success or
        // the SDK error code on failure, and sends it through callCSharp; login results go to
        // OnChannelLoginResult and payment results to OnPayResult.
        mObserver = new UniIndeSDKObserver() {
            @Override
            protected void onLoginSuccess(User user) {
                // TODO 渠道登录成功，请立刻将User Model上的信息通过服务器验证传递至cp服务器，cp服务器根据本次登录返回的结果进行业务流程进行
                JSONObject jsonData = new JSONObject();
                try {
                    jsonData.put("code", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callCSharp("OnChannelLoginResult", jsonData.toString());
            }

            @Override
            protected void onLoginFailed(int errCode, String errMsg) {
                JSONObject jsonData = new JSONObject();
                try {
                    jsonData.put("code", errCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callCSharp("OnChannelLoginResult", jsonData.toString());
            }

            @Override
            protected void onPaySuccess(PayRequest request) {
                // A null request sends nothing to Unity, so no OnPayResult arrives for that call.
                if (request == null) {
                    return;
                }
                JSONObject jsonData = new JSONObject();
                try {
                    jsonData.put("code", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callCSharp("OnPayResult", jsonData.toString());
            }

            @Override
            protected void onPayFailed(int errCode, String errMsg) {
                JSONObject jsonData = new JSONObject();
                try {
                    jsonData.put("code", errCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callCSharp("OnPayResult", jsonData.toString());
            }

            @Override
            protected void onQuit() {
                Log.i(TAG, "onQuit");
            }

            @Override
            protected void onQuitFailed(int errCode, String errMsg) {
                Log.i(TAG, String.format("quit failed, errCode = %d, errMsg = %s", errCode, errMsg));
            }

            @Override
            protected void onExit() {
                //关闭页面,建议使用延时处理(本例延时2秒退出程序)
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Posting to the main looper runs finish on the UI thread 2000 ms after
                        // onExit, whichever thread delivered the callback.
                        finish();
                    }
                }, 2000);
            }

            @Override
            protected void onExitFailed(int errCode, String errMsg) {
                Log.i(TAG, String.format("exit failed, errCode = %d, errMsg = %s", errCode, errMsg));
            }

            @Override
            protected void onInitSuccess() {
                // TODO 初始化成功，显示游戏页面并做为game启动的入口
                Log.i(TAG, "onInitSuccess");
            }

            @Override
            protected void onInitFailed(int errCode, String errMsg) {
                // TODO 初始化失败，进行相应的UI提示信息
                Log.i(TAG, String.format("init failed, errCode = %d, errMsg = %s", errCode, errMsg));
            }

            @Override
            protected void onPermissionsRequestSuccess() {
            }

            @Override
            protected void onPermissionsRequestFailed() {
                Log.i(TAG, "permissions request failed...");
                // 进程等待2秒直接退出
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // System.exit(0) ends the whole process 2000 ms after the failure, without
                        // the normal activity teardown.
                        System.exit(0);
                    }
                }, 2000);
            }

            @Override
            protected void onPhoneLinked(final String phoneNum) {
                // Toasts must be shown from the UI thread, so the linked phone number is displayed
                // through runOnUiThread, as is the redeemed code data below.
                UnityPlayerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(UnityPlayerActivity.this, "手机绑定成功"+phoneNum, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            protected void onGiftCodeRedeemed(final String data) {
                UnityPlayerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(UnityPlayerActivity.this, "Cdkey兑换成功"+data, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            protected void onPurchaseResumedCallback(final String[] payData) {
                UnityPlayerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            protected void onGameRecordCallback(final String recordData) {
                UnityPlayerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            protected void onSkusRequestSuccess(SkuItem[] skuItems, String[] invalidSkus) {
                // Both arrays are null-checked, so either may be absent; results are only logged,
                // and nothing is sent to Unity.
                if (skuItems != null && skuItems.length > 0) {
                    for (SkuItem item : skuItems) {
                        Log.i(TAG, String.format(Locale.ENGLISH, "sku received, product id=%s, title=%s, price=%s", item.getProductId(), item.getTitle(), item.getFormatPrice()));
                    }
                }

                if (invalidSkus != null && invalidSkus.length > 0) {
                    for (String sku : invalidSkus) {
                        Log.i(TAG, String.format(Locale.ENGLISH, "invalid product id=%s", sku));
                    }
                }
            }

            @Override
            protected void onSkusRequestFailed(int errorCode, String errorMessage) {
                Log.e(TAG, String.format(Locale.ENGLISH, "sku request failed, errorCode=%d, errorMsg=%s", errorCode, errorMessage));
            }
        };
    }

    public void callCSharp(String method, String data) {
        // The payload is nested as a string, so a successful payment sends
        // {"method":"OnPayResult","data":"{\"code\":0}"} and Unity must parse data a second time.
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("method", method);
            jsonData.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // UnitySendMessage targets the scene object named PlatformAsync and invokes its CallCSharp
        // method with the JSON text as the single string argument.
        UnityPlayer.UnitySendMessage("PlatformAsync","CallCSharp", jsonData.toString());
    }

    /**
     * 刷新相册
     */
    public String scanPath(String msg) {
        // Asks the media scanner to index the file at the given path so it shows up in galleries;
        // the scan completes asynchronously after this returns.
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{msg}, null, null);
        return "";
    }

    /**
     * 支付 根据自身游戏调整
     */
    public String lilithPay(String msg) {
        // Every field except the extension is fixed, so each call requests the same order id, item
        // and a price of 600; the extension is the current time in milliseconds as text.
        PayRequest request = new PayRequest.Builder()
                .setOrderId("11111")
                .setPrice(600)
                .setItemId("22222")
                .setItemName("艾彼")
                .setItemDesc("艾彼解锁剩余关卡")
                .setExtension(System.currentTimeMillis() + "") // 用户数据原样返回
                .build();

        UIConfig config = new UIConfig.Builder().setIsLandscape(true).build();

        // The empty string returned here carries no payment result.
        UniIndeSDK.getInstance().startPayWithApplyingOrderId(this, request, config);
        return "";
    }

    /**
     * 登陆
     */
    public String channelLogin(String msg) {
        // The SDK is told the game has started before the login flow opens, on every call.
        UniIndeSDK.getInstance().onGameStart(this);
        LoginConfig.Builder builder = new LoginConfig.Builder();
        builder.setIsLandscape(true);
        UniIndeSDK.getInstance().startLogin(this,builder.build());
        return "";
    }

    /**
     * 返回正在使用的渠道
     */
    public String getChannel(String msg){
        return sdkType.getName();
    }

    /**
     *  展示隐私政策
     */
    public String ShowPrivacy(String msg){
        UniIndeSDK.getInstance().showProtocol(this);
        System.out.println("............ShowPrivacy");
        return "";
    }

    /**
     * 返回app是否签名一致
     */
    public String checkAPP(String msg){
        Context mCtx = getApplicationContext();
        try {
            // GET_SIGNATURES fills the signing certificates, and only the first one's hash is
            // compared.
            PackageInfo packageInfo = mCtx.getPackageManager().getPackageInfo(mCtx.getPackageName(), PackageManager.GET_SIGNATURES);
            int localHashCode = packageInfo.signatures[0].hashCode();
            Log.i("test", "hashCode : " + localHashCode);
            // Returns "OK" only when that hash equals the fixed constant; a mismatch or a lookup
            // error returns an empty string.
            if(localHashCode == -626110993) {
                return "OK";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return "";
    }

    private void initPhotoError() {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }

    /**
     * Code is 0 when the storage permission is granted and -1 when it is denied, sent to Unity as
     * OnCheckExternalStoragePermissionResult.
     */
    private void onCheckExternalStoragePermissionResult(int code){
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callCSharp("OnCheckExternalStoragePermissionResult",jsonData.toString());
    }

    /**
     * 检测存储权限
     */
    public String checkExternalStoragePermission(String msg){
        // When the permission is already granted, the result goes to Unity at once. Otherwise the
        // system dialog opens and onRequestPermissionsResult later sends 0 or -1.
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            onCheckExternalStoragePermissionResult(0);
        } else {
            //没有允许权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, CODE_FOR_WRITE_PERMISSION);
        }
        return "";
    }
    /**
     * 显示toast
     */
    public String showToast(String msg){
        // Shows msg exactly as given, using the application context and a short duration.
        Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_SHORT).show();
        return "";
    }
}
