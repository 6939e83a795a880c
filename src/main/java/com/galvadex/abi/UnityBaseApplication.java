/*
 * Passes the application's attach, create and terminate callbacks on to the UniIndeSDK singleton,
 * each only after the superclass call has run.
 */
package com.galvadex.abi;

import android.app.Application;
import android.content.Context;

import com.galnotra.sdk.uni.inde.UniIndeSDK;

public class UnityBaseApplication extends Application {

  @Override
  public void onCreate() {
    super.onCreate();
    UniIndeSDK.getInstance().onApplicationCreate(this);
  }

  @Override
  public void onTerminate() {
    super.onTerminate();
    UniIndeSDK.getInstance().onApplicationTerminate(this);
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    UniIndeSDK.getInstance().onApplicationAttachBaseContext(this);
  }
}
