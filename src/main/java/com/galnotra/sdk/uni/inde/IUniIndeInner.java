package com.galnotra.sdk.uni.inde;

import android.app.Activity;
import android.os.Bundle;

/**
 * What the facade calls on its delegate besides IUniInde: the hooks around the main activity's
 * create and destroy.
 */
public interface IUniIndeInner extends IUniInde {

  /**
   * Takes the same arguments as onMainActivityCreate in IUniInde.
   */
  void onMainActivityPreCreate(Activity activity, Bundle savedInstanceState);

  void onMainActivityPreDestroy(Activity activity);
}
