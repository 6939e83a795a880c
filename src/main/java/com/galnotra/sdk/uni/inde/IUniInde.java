/*
 * Declares only abstract methods covering application and main-activity lifecycle callbacks,
 * observer registration, and login, payment, sharing, SKU, phone-linking, gift-code, protocol and
 * event-report operations. Actions such as startLogin and startPay return void, so any outcome
 * must reach callers some other way, such as a passed listener or an observer registered with
 * addObserver. IUniIndeInner extends this contract with two more main-activity hooks.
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

/**
 * The SDK's public surface: what the facade UniIndeSDK forwards to the channel proxy.
 */
public interface IUniInde {

  void onApplicationAttachBaseContext(Application application);
  /**
   * SDKType declares a single constant, TYPE_TAPTAP_INAPP, so any implementation can only return
   * that value or null.
   */
  SDKType getType();
  String getThirdPartyVersion(Context context);
  String getChannelID(Context context);
  void onApplicationCreate(Application application);
  void onApplicationTerminate(Application application);
  /**
   * IUniIndeInner adds onMainActivityPreCreate with the same arguments as this method.
   */
  void onMainActivityCreate(Activity activity, Bundle savedInstanceState);
  void onMainActivityStart(Activity activity);
  void onMainActivityResume(Activity activity);
  void onMainActivityPause(Activity activity);
  void onMainActivityStop(Activity activity);
  void onMainActivityDestroy(Activity activity);
  void onMainActivityRestart(Activity activity);
  void onMainActivityNewIntent(Activity activity, Intent intent);
  void onMainActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
  void onMainActivityRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);
  void onGameStart(Activity activity);
  void addObserver(UniIndeSDKObserver observer);
  void removeObserver(UniIndeSDKObserver observer);
  void saveRecord(String record);
  void checkPermissions(Activity activity);
  boolean isLoginValid();
  boolean isPayValid();
  boolean isSwitchAccountValid();
  boolean isQuitLoginValid();
  boolean isExitValid();
  void startLogin(Activity activity, LoginConfig loginConfig);
  void switchAccount(Activity activity, LoginConfig loginConfig);
  void quitLogin(Activity activity, UIConfig uiConfig);
  void exit(Activity activity, UIConfig uiConfig);
  boolean shouldUnlockInApp();
  void startPay(Activity activity, PayRequest payRequest, UIConfig uiConfig);
  void startPayWithApplyingOrderId(Activity activity, PayRequest payRequest, UIConfig uiConfig);
  User getCurrentUser();
  User getLastUser();
  void shareImage(Activity activity, String path);
  /**
   * The one-argument overload takes no watermark name.
   */
  void shareImage(Activity activity, String path, String waterMarkName);
  boolean isQuerySkuValid();
  /**
   * Returns void, so the SKU data cannot come back from this call itself.
   */
  void querySkus(String[] skuIds);
  /**
   * The check's result is handed to listener rather than returned.
   */
  void checkItemIdFromServer(Activity activity, String itemId, String extra, ItemIdCheckResultListener listener);
  boolean isLinkPhoneValid();
  boolean shouldShowLinkPhoneButton();
  void linkPhone(Activity activity);
  boolean isGiftCodeValid();
  void redeemGiftCode(Activity activity);
  void showProtocol(Activity activity);
  /**
   * The one-argument overload takes no listener for the dialog's result.
   */
  void showProtocol(Activity activity, IProtocolDialogResultListener listener);
  /**
   * Being varargs, pairArgs may be empty, and nothing in the signature requires an even count.
   */
  void reportEvent(String eventId, String... pairArgs);
}
