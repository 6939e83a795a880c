/*
 * Forwards application, main-activity and game calls to one implementation chosen at runtime,
 * acting as a process-wide facade. onApplicationCreate gets a class name from Utils.getMetaValue,
 * builds that class by reflection through its no-argument constructor and keeps it in mProxy.
 * Every other method checks mProxy and then delegates to it. Until loading succeeds, each call
 * does nothing and each query returns null or false, so onApplicationCreate must run before
 * anything else works. Some lifecycle hooks also feed ReportCenter, which is initialized only
 * after a proxy has been loaded.
 */
package com.galnotra.sdk.uni.inde;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galnotra.sdk.uni.inde.common.IProtocolDialogResultListener;
import com.galnotra.sdk.uni.inde.common.ItemIdCheckResultListener;
import com.galnotra.sdk.uni.inde.model.LoginConfig;
import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.sdk.uni.inde.model.UIConfig;
import com.galnotra.sdk.uni.inde.model.User;
import com.galnotra.sdk.uni.inde.observer.UniIndeSDKObserver;
import com.galnotra.sdk.uni.inde.report.ReportCenter;

import java.lang.reflect.Constructor;

/**
 * Callers depend only on IUniInde, so the same calls work whichever implementation the app names.
 */
public class UniIndeSDK implements IUniInde {

  /**
   * Volatile together with the double-checked lock in getInstance keeps other threads from seeing
   * a partly constructed instance.
   */
  private static volatile UniIndeSDK sInstance;

  /**
   * Creates the instance lazily; the outer null check skips locking on every call after the first.
   */
  public static UniIndeSDK getInstance() {
    if (sInstance == null) {
      synchronized (UniIndeSDK.class) {
        if (sInstance == null) {
          sInstance = new UniIndeSDK();
        }
      }
    }
    return sInstance;
  }

  /**
   * Stays null until onApplicationCreate loads an implementation and is never reset afterwards.
   * Its type offers onMainActivityPreCreate and onMainActivityPreDestroy, which this facade calls
   * itself before the matching create and destroy hooks.
   */
  private IUniIndeInner mProxy;

  /**
   * Private so getInstance is the only way to obtain the facade.
   */
  private UniIndeSDK() {

  }

  /**
   * Does nothing on the facade; the proxy receives its attach call from onApplicationCreate, just
   * before its create call.
   */
  @Override
  public void onApplicationAttachBaseContext(Application application) {
  }

  /**
   * Returns null when no implementation is loaded, so callers must handle a missing type.
   */
  @Override
  public SDKType getType() {
    if (mProxy == null) {
      return null;
    }
    return mProxy.getType();
  }

  @Override
  public String getThirdPartyVersion(Context context) {
    if (mProxy == null) {
      return null;
    }
    return mProxy.getThirdPartyVersion(context);
  }


  @Override
  public String getChannelID(Context context) {
    if (mProxy == null) {
      return null;
    }
    return mProxy.getChannelID(context);
  }

  @Override
  public void onApplicationCreate(Application application) {
    if (application == null) {
      return;
    }
    // The looked-up value names the implementation class; a null or unknown name makes
    // Class.forName throw, and the catch below handles it.
    final String proxyClassName = Utils.getMetaValue(application, String.class, "lilith_uni_inde_proxy");
    try {
      final Class<?> proxyClass = Class.forName(proxyClassName);
      // A class that is not an IUniInde is skipped without any message. A class that is an
      // IUniInde but not an IUniIndeInner fails at the cast with ClassCastException, the catch
      // handles it, and mProxy stays null.
      if (IUniInde.class.isAssignableFrom(proxyClass)) {
        Constructor<?> constructor = proxyClass.getDeclaredConstructor();
        // Allows a private no-argument constructor to be used.
        constructor.setAccessible(true);
        mProxy = (IUniIndeInner) constructor.newInstance();
      }
    } catch (Exception e) {
      // Any failure is only printed, so the facade stays inert instead of crashing the app.
      e.printStackTrace();
    }
    if (mProxy == null) {
      return;
    }
    // The attach and create hooks are sent together here because the proxy does not exist yet when
    // the application attaches its base context.
    mProxy.onApplicationAttachBaseContext(application);
    mProxy.onApplicationCreate(application);
    // Runs only after a proxy exists; without one, reporting is never initialized, and the resume
    // and pause reports below are skipped by their early returns.
    ReportCenter.init(application);
  }

  @Override
  public void onApplicationTerminate(Application application) {
    if (mProxy == null) {
      return;
    }
    mProxy.onApplicationTerminate(application);
  }

  @Override
  public void onMainActivityCreate(Activity activity, Bundle savedInstanceState) {
    if (mProxy == null) {
      return;
    }
    // The pre-create hook always runs just before the create hook, in one call from the host
    // activity.
    mProxy.onMainActivityPreCreate(activity, savedInstanceState);
    mProxy.onMainActivityCreate(activity, savedInstanceState);
  }

  @Override
  public void onMainActivityStart(Activity activity) {
    if (mProxy == null) {
      return;
    }
    mProxy.onMainActivityStart(activity);
  }

  @Override
  public void onMainActivityResume(Activity activity) {
    if (mProxy == null) {
      return;
    }
    mProxy.onMainActivityResume(activity);
    // Reports the resume only after the proxy has handled it.
    ReportCenter.reportResume(activity);
  }

  @Override
  public void onMainActivityPause(Activity activity) {
    if (mProxy == null) {
      return;
    }
    mProxy.onMainActivityPause(activity);
    // Reports the pause after the proxy's pause handler has run.
    ReportCenter.reportPause(activity);
  }

  @Override
  public void onMainActivityStop(Activity activity) {
    if (mProxy == null) {
      return;
    }
    mProxy.onMainActivityStop(activity);
  }

  @Override
  public void onMainActivityDestroy(Activity activity) {
    if (mProxy == null) {
      return;
    }
    // Mirrors activity creation: the pre-destroy hook runs first, then destroy.
    mProxy.onMainActivityPreDestroy(activity);
    mProxy.onMainActivityDestroy(activity);
  }

  @Override
  public void onMainActivityRestart(Activity activity) {
    if (mProxy == null) {
      return;
    }
    mProxy.onMainActivityRestart(activity);
  }

  @Override
  public void onMainActivityNewIntent(Activity activity, Intent intent) {
    if (mProxy == null) {
      return;
    }
    mProxy.onMainActivityNewIntent(activity, intent);
  }

  @Override
  public void onMainActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    if (mProxy == null) {
      return;
    }
    mProxy.onMainActivityResult(activity, requestCode, resultCode, data);
  }

  @Override
  public void onMainActivityRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    if (mProxy == null) {
      return;
    }
    mProxy.onMainActivityRequestPermissionsResult(activity, requestCode, permissions, grantResults);
  }

  @Override
  public void onGameStart(Activity activity) {
    if (mProxy == null) {
      return;
    }
    mProxy.onGameStart(activity);
  }

  @Override
  public void addObserver(UniIndeSDKObserver observer) {
    if (mProxy == null) {
      return;
    }
    // With no proxy the observer is dropped, so it is never notified, even if a proxy were loaded
    // later.
    mProxy.addObserver(observer);
  }

  @Override
  public void removeObserver(UniIndeSDKObserver observer) {
    if (mProxy == null) {
      return;
    }
    mProxy.removeObserver(observer);
  }

  @Override
  public void saveRecord(String record) {
    if (mProxy == null) {
      return;
    }
    mProxy.saveRecord(record);
  }

  @Override
  public void checkPermissions(Activity activity) {
    if (mProxy == null) {
      return;
    }
    mProxy.checkPermissions(activity);
  }

  /**
   * The capability checks return false without a proxy, so a caller that guards startLogin with
   * isLoginValid never starts a login that would be ignored.
   */
  @Override
  public boolean isLoginValid() {
    if (mProxy == null) {
      return false;
    }
    return mProxy.isLoginValid();
  }

  @Override
  public boolean isPayValid() {
    if (mProxy == null) {
      return false;
    }
    return mProxy.isPayValid();
  }

  @Override
  public boolean isSwitchAccountValid() {
    if (mProxy == null) {
      return false;
    }
    return mProxy.isSwitchAccountValid();
  }

  @Override
  public boolean isQuitLoginValid() {
    if (mProxy == null) {
      return false;
    }
    return mProxy.isQuitLoginValid();
  }

  @Override
  public boolean isExitValid() {
    if (mProxy == null) {
      return false;
    }
    return mProxy.isExitValid();
  }

  @Override
  public void startLogin(Activity activity, LoginConfig loginConfig) {
    if (mProxy == null) {
      return;
    }
    mProxy.startLogin(activity, loginConfig);
  }

  @Override
  public void switchAccount(Activity activity, LoginConfig loginConfig) {
    if (mProxy == null) {
      return;
    }
    mProxy.switchAccount(activity, loginConfig);
  }

  @Override
  public void quitLogin(Activity activity, UIConfig uiConfig) {
    if (mProxy == null) {
      return;
    }
    mProxy.quitLogin(activity, uiConfig);
  }

  @Override
  public void exit(Activity activity, UIConfig uiConfig) {
    if (mProxy == null) {
      return;
    }
    mProxy.exit(activity, uiConfig);
  }

  /**
   * Also returns false when no implementation is loaded.
   */
  @Override
  public boolean shouldUnlockInApp() {
    if (mProxy == null) {
      return false;
    }
    return mProxy.shouldUnlockInApp();
  }

  /**
   * Without a proxy no payment starts and nothing is reported back to the caller.
   */
  @Override
  public void startPay(Activity activity, PayRequest payRequest, UIConfig uiConfig) {
    if (mProxy == null) {
      return;
    }
    mProxy.startPay(activity, payRequest, uiConfig);
  }

  @Override
  public void startPayWithApplyingOrderId(Activity activity, PayRequest payRequest, UIConfig uiConfig) {
    if (mProxy == null) {
      return;
    }
    mProxy.startPayWithApplyingOrderId(activity, payRequest, uiConfig);
  }

  /**
   * Returns null both when no proxy exists and whenever the proxy itself returns null.
   */
  @Override
  public User getCurrentUser() {
    if (mProxy == null) {
      return null;
    }
    return mProxy.getCurrentUser();
  }

  @Override
  public User getLastUser() {
    if (mProxy == null) {
      return null;
    }
    return mProxy.getLastUser();
  }

  @Override
  public void shareImage(Activity activity, String path) {
    if (mProxy == null) {
      return;
    }
    mProxy.shareImage(activity, path);
  }

  /**
   * The watermark name is passed on unchanged; this facade does not check it.
   */
  @Override
  public void shareImage(Activity activity, String path, String waterMarkName) {
    if (mProxy == null) {
      return;
    }
    mProxy.shareImage(activity, path, waterMarkName);
  }

  @Override
  public boolean isQuerySkuValid() {
    if (mProxy == null) {
      return false;
    }
    return mProxy.isQuerySkuValid();
  }

  @Override
  public void querySkus(String[] skuIds) {
    if (mProxy == null) {
      return;
    }
    mProxy.querySkus(skuIds);
  }

  /**
   * If no proxy exists, the listener is never called, so a caller waiting on it gets no result.
   */
  @Override
  public void checkItemIdFromServer(Activity activity, String itemId, String extra, ItemIdCheckResultListener listener) {
    if (mProxy == null) {
      return;
    }
    mProxy.checkItemIdFromServer(activity, itemId, extra, listener);
  }

  @Override
  public boolean isLinkPhoneValid() {
    if (mProxy == null) {
      return false;
    }
    return mProxy.isLinkPhoneValid();
  }

  @Override
  public boolean shouldShowLinkPhoneButton() {
    if (mProxy == null) {
      return false;
    }
    return mProxy.shouldShowLinkPhoneButton();
  }

  @Override
  public void linkPhone(Activity activity) {
    if (mProxy == null) {
      return;
    }
    mProxy.linkPhone(activity);
  }

  @Override
  public boolean isGiftCodeValid() {
    if (mProxy == null) {
      return false;
    }
    return mProxy.isGiftCodeValid();
  }

  @Override
  public void redeemGiftCode(Activity activity) {
    if (mProxy == null) {
      return;
    }
    mProxy.redeemGiftCode(activity);
  }

  @Override
  public void showProtocol(Activity activity) {
    if (mProxy == null) {
      return;
    }
    mProxy.showProtocol(activity);
  }

  /**
   * As with the item check, the listener is never called when no implementation is loaded.
   */
  @Override
  public void showProtocol(Activity activity, IProtocolDialogResultListener listener) {
    if (mProxy == null) {
      return;
    }
    mProxy.showProtocol(activity, listener);
  }

  /**
   * The varargs arrive as an array and are passed on without checking that they form complete
   * pairs.
   */
  @Override
  public void reportEvent(String eventId, String... pairArgs) {
    if (mProxy == null) {
      return;
    }
    mProxy.reportEvent(eventId, pairArgs);
  }

}
