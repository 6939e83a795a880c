/*
 * Bridges a native game library and the UniIndeSDK singleton in both directions. The private
 * static methods are entry points for native code: each one gets the lazily created instance, and
 * its matching underscore method calls UniIndeSDK with the current activity. Results travel back
 * through an observer that onMainActivityCreate registers. The observer turns each SDK event into
 * strings, JSON where the data is structured, and passes them to the native callback methods at
 * the end of the class. The activity is held by a weak reference, so SDK calls made before
 * onMainActivityCreate, or after the activity is collected, receive a null activity.
 */
package com.galnotra.sdk.uni.inde;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.sdk.uni.inde.model.SkuItem;
import com.galnotra.sdk.uni.inde.model.User;
import com.galnotra.sdk.uni.inde.observer.UniIndeSDKObserver;

import java.lang.ref.WeakReference;

import org.json.JSONArray;

class UniIndeJni {
  static {
    // Runs when the class is first initialized, so the native callback methods below are bound
    // before any instance exists. If the library cannot be loaded, class initialization fails with
    // UnsatisfiedLinkError.
    System.loadLibrary("llhindesdk");
  }

  /**
   * Volatile, so the double-checked read in getInstance never sees a partly constructed instance.
   */
  private static volatile UniIndeJni sInstance = null;

  /**
   * Uses double-checked locking on the UniIndeSDK class object, so it shares that monitor with any
   * other code that synchronizes on it.
   */
  private static UniIndeJni getInstance() {
    if (sInstance == null) {
      synchronized (UniIndeSDK.class) {
        if (sInstance == null) {
          sInstance = new UniIndeJni();
        }
      }
    }

    return sInstance;
  }

  private UniIndeJni() {
  }

  /**
   * Set only in _onMainActivityCreate. Being weak, it does not keep a destroyed activity alive.
   */
  private WeakReference<Activity> mActivityRef;
  /**
   * Each SDK event maps to one native callback. Success paths pass code 0 and a null message, and
   * failure paths pass a null payload, so native code can tell the two apart by the success flag.
   */
  private final UniIndeSDKObserver mObserver = new UniIndeSDKObserver() {
    @Override
    protected void onLoginSuccess(User user) {
      onLoginCallback(true, user.toJSONObject().toString(), 0, null);
    }

    @Override
    protected void onLoginFailed(int code, String errMsg) {
      onLoginCallback(false, null, code, errMsg);
    }

    @Override
    protected void onPaySuccess(PayRequest order) {
      onPayCallback(true, order.toJSON().toString(), 0, null);
    }

    @Override
    protected void onPayFailed(int code, String errMsg) {
      onPayCallback(false, null, code, errMsg);
    }

    @Override
    protected void onQuit() {
      onQuitCallback(true, 0, null);
    }

    @Override
    protected void onQuitFailed(int code, String errMsg) {
      onQuitCallback(false, code, errMsg);
    }

    @Override
    protected void onExit() {
      onExitCallback(true, 0, null);
    }

    @Override
    protected void onExitFailed(int code, String errMsg) {
      onExitCallback(false, code, errMsg);
    }

    @Override
    protected void onInitSuccess() {
      // A code of 0 is what native code reads as a successful init.
      UniIndeJni.this.mInitErrorCode = 0;
    }

    @Override
    protected void onInitFailed(int code, String errMsg) {
      // Keeps the failure code so native code can poll it later through getInitErrorCode rather
      // than receive a callback.
      UniIndeJni.this.mInitErrorCode = code;
    }

    @Override
    protected void onPermissionsRequestSuccess() {
      onPermissionCallback(true);
    }

    @Override
    protected void onPermissionsRequestFailed() {
      onPermissionCallback(false);
    }

    // Produces two JSON array strings. Null arrays and null elements are dropped, so a null input
    // yields "[]" and never null. For example, items holding one item and one null gives a
    // one-element array.
    @Override
    protected void onSkusRequestSuccess(SkuItem[] items, String[] skus) {
      JSONArray jSkus = new JSONArray();
      if (items != null && items.length > 0) {
        for (SkuItem item : items) {
          if (item != null) {
            jSkus.put(item.toJSON());
          }
        }
      }

      JSONArray jSkuIds = new JSONArray();
      if (skus != null && skus.length > 0) {
        for (String skuId : skus) {
          if (skuId != null) {
            jSkuIds.put(skuId);
          }
        }
      }

      onSkuRequestCallback(true, 0, null, jSkus.toString(), jSkuIds.toString());
    }

    @Override
    protected void onSkusRequestFailed(int code, String errMsg) {
      onSkuRequestCallback(false, code, errMsg, null, null);
    }

    @Override
    protected void onPhoneLinked(String phoneNumNormalized) {
      onPhoneLinkCallback(phoneNumNormalized);
    }

    @Override
    protected void onGiftCodeRedeemed(String code) {
      onRedeemCallback(code);
    }

    // Unlike the SKU path, a null or empty array gives a null string rather than "[]". Elements
    // are put into the array without any null check.
    @Override
    protected void onPurchaseResumedCallback(String[] purchases) {
      String result = null;

      if (purchases != null && purchases.length > 0) {
        JSONArray purchasesArray = new JSONArray();
        for (String purchase : purchases) {
          purchasesArray.put(purchase);
        }

        result = purchasesArray.toString();
      }

      // forward to the native callback of the outer class, not this overload
      UniIndeJni.this.onPurchaseResumedCallback(result);
    }

    @Override
    protected void onGameRecordCallback(String record) {
      // forward to the native callback of the outer class, not this method
      UniIndeJni.this.onGameRecordCallback(record);
    }
  };
  /**
   * Written from observer callbacks and read from native calls, on other threads.
   */
  private volatile int mInitErrorCode = 0;

  /**
   * Returns null if onMainActivityCreate has not run yet or the activity has been garbage
   * collected. Callers pass that null straight to the SDK.
   */
  private Activity getActivity() {
    if (mActivityRef == null) {
      return null;
    }

    return mActivityRef.get();
  }

  /**
   * Observer callbacks reach native code only after this registration.
   */
  private void _onMainActivityCreate(Activity activity) {
    mActivityRef = new WeakReference<>(activity);
    UniIndeSDK.getInstance().addObserver(mObserver);
  }

  /**
   * Only unregisters the observer. The weak activity reference is left as it is.
   */
  private void _onMainActivityDestory(Activity activity) {
    UniIndeSDK.getInstance().removeObserver(mObserver);
  }

  /**
   * Returns the type's getName(), whereas the permission and pay checks below test the type's
   * toString().
   */
  private String _getType() {
    return UniIndeSDK.getInstance().getType().getName();
  }

  private String _getThirdPartyVersion() {
    return UniIndeSDK.getInstance().getThirdPartyVersion(getActivity());
  }

  private String _getChannelID() {
    return UniIndeSDK.getInstance().getChannelID(getActivity());
  }

  /**
   * Runtime permissions apply only when both the device and the app's target SDK are at API 23 (M)
   * or above. For example, a device on 28 with a target of 22 returns false. Any type whose
   * lowercased name contains "google" always returns false.
   */
  private boolean _shouldCheckPermissions() {
    if (UniIndeSDK.getInstance().getType().toString().toLowerCase().contains("google")) return false;

    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        && Utils.getTargetSDKVersion(getActivity()) >= Build.VERSION_CODES.M;
  }

  /**
   * The outcome arrives asynchronously through onPermissionsRequestSuccess or
   * onPermissionsRequestFailed.
   */
  private void _checkPermissions() {
    UniIndeSDK.getInstance().checkPermissions(getActivity());
  }

  /**
   * Reads 0 both before init completes and after it succeeds, so 0 alone does not mean init has
   * finished.
   */
  private int _getInitErrorCode() {
    return mInitErrorCode;
  }

  private boolean _isLoginValid() {
    return UniIndeSDK.getInstance().isLoginValid();
  }

  /**
   * Passes a null listener, so the result reaches native code only through the registered
   * observer.
   */
  private void _login() {
    UniIndeSDK.getInstance().startLogin(getActivity(), null);
  }

  /**
   * Returns the user serialized as a JSON string, or null when there is no current user.
   */
  private String _getCurrentUser() {
    final User user = UniIndeSDK.getInstance().getCurrentUser();
    return user != null ? user.toJSONObject().toString() : null;
  }

  private String _getLastUser() {
    final User user = UniIndeSDK.getInstance().getLastUser();
    return user != null ? user.toJSONObject().toString() : null;
  }

  private boolean _isSwitchValid() {
    return UniIndeSDK.getInstance().isSwitchAccountValid();
  }

  private void _switchAccount() {
    UniIndeSDK.getInstance().switchAccount(getActivity(), null);
  }

  private boolean _isQuitValid() {
    return UniIndeSDK.getInstance().isQuitLoginValid();
  }

  private void _quit() {
    UniIndeSDK.getInstance().quitLogin(getActivity(), null);
  }

  private boolean _isExitValid() {
    return UniIndeSDK.getInstance().isExitValid();
  }

  private void _exit() {
    UniIndeSDK.getInstance().exit(getActivity(), null);
  }

  private boolean _isPayValid() {
    return UniIndeSDK.getInstance().isPayValid();
  }

  private boolean _shouldUnlockInApp() {
    return UniIndeSDK.getInstance().shouldUnlockInApp();
  }

  /**
   * params is a JSON string parsed into a PayRequest. Google types go through startPay, and every
   * other type through startPayWithApplyingOrderId. Either way, the result returns via
   * onPaySuccess or onPayFailed.
   */
  private void _pay(final String params) {

    if (UniIndeSDK.getInstance().getType().toString().toLowerCase().contains("google")) {
      Log.e("BaseUniIndeProxy", UniIndeSDK.getInstance().getType().toString().toLowerCase());
      UniIndeSDK.getInstance().startPay(getActivity(), PayRequest.fromJSON(params), null);
    } else {
      UniIndeSDK.getInstance().startPayWithApplyingOrderId(getActivity(), PayRequest.fromJSON(params), null);
    }
  }

  /**
   * The one-argument form shares without a watermark name. The overload below passes one through.
   */
  private void _shareImage(String imagePath) {
    UniIndeSDK.getInstance().shareImage(getActivity(), imagePath);
  }

  private void _shareImage(String imagePath, String waterMarkName) {
    UniIndeSDK.getInstance().shareImage(getActivity(), imagePath, waterMarkName);
  }

  private boolean _isQuerySkuValid() {
    return UniIndeSDK.getInstance().isQuerySkuValid();
  }

  /**
   * Results come back through onSkusRequestSuccess or onSkusRequestFailed, not as a return value.
   */
  private void _querySkus(String[] skus) {
    UniIndeSDK.getInstance().querySkus(skus);
  }

  private boolean _isLinkPhoneValid() {
    return UniIndeSDK.getInstance().isLinkPhoneValid();
  }

  private boolean _shouldShowLinkPhoneButton() {
    return UniIndeSDK.getInstance().shouldShowLinkPhoneButton();
  }

  private void _linkPhone() {
    UniIndeSDK.getInstance().linkPhone(getActivity());
  }

  private boolean _isGiftCodeValid() {
    return UniIndeSDK.getInstance().isGiftCodeValid();
  }

  private void _redeemGiftCode() {
    UniIndeSDK.getInstance().redeemGiftCode(getActivity());
  }

  private void _showProtocol() {
    UniIndeSDK.getInstance().showProtocol(getActivity());
  }

  /**
   * The event type and its string parameters are forwarded unchanged.
   */
  private void _reportEvent(String type, String[] params) {
    UniIndeSDK.getInstance().reportEvent(type, params);
  }

  /**
   * A saved record can later come back through onGameRecordCallback.
   */
  private void _saveRecord(String record) {
    UniIndeSDK.getInstance().saveRecord(record);
  }

  private void _onGameStart() {
    UniIndeSDK.getInstance().onGameStart(getActivity());
  }

  /**
   * Package-private so Java activity code can drive the lifecycle. Every other static entry point
   * is private.
   */
  static void onMainActivityCreate(Activity activity) {
    getInstance()._onMainActivityCreate(activity);
  }

  static void onMainActivityDestory(Activity activity) {
    getInstance()._onMainActivityDestory(activity);
  }

  /**
   * Every private static method from here on delegates to the singleton's instance method of the
   * same name. getInstance creates the singleton on first use if it does not exist yet.
   */
  private static void onGameStart() {
    getInstance()._onGameStart();
  }

  private static String getType() {
    return getInstance()._getType();
  }

  private static String getThirdPartyVersion() {
    return getInstance()._getThirdPartyVersion();
  }

  private static String getChannelID() {
    return getInstance()._getChannelID();
  }

  private static boolean shouldCheckPermissions() {
    return getInstance()._shouldCheckPermissions();
  }

  private static void checkPermissions() {
    getInstance()._checkPermissions();
  }

  /**
   * Reads the cached init result. It makes no SDK call.
   */
  private static int getInitErrorCode() {
    return getInstance()._getInitErrorCode();
  }

  private static boolean isLoginValid() {
    return getInstance()._isLoginValid();
  }

  private static void login() {
    getInstance()._login();
  }

  private static String getCurrentUser() {
    return getInstance()._getCurrentUser();
  }

  private static String getLastUser() {
    return getInstance()._getLastUser();
  }

  private static boolean isSwitchValid() {
    return getInstance()._isSwitchValid();
  }

  private static void switchAccount() {
    getInstance()._switchAccount();
  }

  private static boolean isQuitValid() {
    return getInstance()._isQuitValid();
  }

  private static void quit() {
    getInstance()._quit();
  }

  private static boolean isExitValid() {
    return getInstance()._isExitValid();
  }

  private static void exit() {
    getInstance()._exit();
  }

  private static boolean isPayValid() {
    return getInstance()._isPayValid();
  }

  private static boolean shouldUnlockInApp() {
    return getInstance()._shouldUnlockInApp();
  }

  private static void pay(String params) {
    getInstance()._pay(params);
  }

  private static void shareImage(String imagePath) {
    getInstance()._shareImage(imagePath);
  }

  private static void shareImage(String imagePath, String waterMarkName) {
    getInstance()._shareImage(imagePath, waterMarkName);
  }

  private static boolean isQuerySkuValid() {
    return getInstance()._isQuerySkuValid();
  }

  private static void querySkus(String[] skus) {
    getInstance()._querySkus(skus);
  }

  private static boolean isLinkPhoneValid() {
    return getInstance()._isLinkPhoneValid();
  }

  private static boolean shouldShowLinkPhoneButton() {
    return getInstance()._shouldShowLinkPhoneButton();
  }

  private static void linkPhone() {
    getInstance()._linkPhone();
  }

  private static boolean isGiftCodeValid() {
    return getInstance()._isGiftCodeValid();
  }

  private static void redeemGiftCode() {
    getInstance()._redeemGiftCode();
  }

  private static void showProtocol() {
    getInstance()._showProtocol();
  }

  private static void reportEvent(String type, String[] params) {
    getInstance()._reportEvent(type, params);
  }

  private static void saveRecord(String record) {
    getInstance()._saveRecord(record);
  }

  /**
   * Called on the singleton from the observer. The implementations are provided by the loaded
   * native library.
   */
  private native void onPermissionCallback(boolean success);

  /**
   * user is the user as a JSON string on success, and null on failure.
   */
  private native void onLoginCallback(boolean success, String user, int code, String errMsg);

  /**
   * order is the PayRequest as a JSON string on success, and null on failure.
   */
  private native void onPayCallback(boolean success, String order, int code, String errMsg);

  private native void onQuitCallback(boolean success, int code, String errMsg);

  private native void onExitCallback(boolean success, int code, String errMsg);

  /**
   * skus and skuIds are JSON array strings on success, and both are null on failure.
   */
  private native void onSkuRequestCallback(boolean success, int code, String errMsg, String skus,
      String skuIds);

  private native void onPhoneLinkCallback(String phoneNumNormalized);

  private native void onRedeemCallback(String code);

  /**
   * data is a JSON array of purchase strings, or null when none were resumed.
   */
  private native void onPurchaseResumedCallback(String data);

  /**
   * Receives the record string exactly as the SDK delivered it, with no conversion.
   */
  private native void onGameRecordCallback(String record);
}
