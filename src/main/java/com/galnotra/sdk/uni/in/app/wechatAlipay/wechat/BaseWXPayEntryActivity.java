/*
 * Activity that receives WeChat SDK intents and relays each response to the shared pay observable.
 * It registers the SDK with the static WeChat app id and passes both the launch intent and later
 * intents to handleIntent. On a non-null response it notifies observers with the WeChat
 * pay-callback command, then finishes. The lifecycle and callback methods are final, so subclasses
 * cannot change this path.
 */
package com.galnotra.sdk.uni.in.app.wechatAlipay.wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.galnotra.sdk.uni.in.app.wechatAlipay.BasePayStrategy;
import com.galnotra.sdk.uni.in.app.wechatAlipay.BaseUniWechatAlipayProxy;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class BaseWXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private String TAG = BaseWXPayEntryActivity.class.getSimpleName();

    private IWXAPI mApi;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String appId = BaseUniWechatAlipayProxy.wxAppId ;

        // With an empty app id no API is created, so incoming intents are ignored and onResp is
        // never reached to finish the activity.
        if (!TextUtils.isEmpty(appId)) {
            mApi = WXAPIFactory.createWXAPI(this, appId);
            mApi.registerApp(appId);
        }

        if (mApi != null) {
            mApi.handleIntent(getIntent(), this);
        }
    }

    @Override
    protected final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (mApi != null) {
            mApi.handleIntent(intent, this);
        }
    }

    @Override
    public final void onResp(BaseResp resp) {
        Log.i(TAG, "onResp");
        // A null response returns without finishing the activity.
        if (resp == null) {
            return;
        }
        notifyWechatCallback(resp);
        finish();
    }

    @Override
    public final void onReq(BaseReq req) {
    }


    private void notifyWechatCallback(BaseResp resp) {
        Log.i(TAG, "notifyWechatCallback");
        BasePayStrategy.mThirdPayObservable.notifyObservers(new Object[]{BaseUniWechatAlipayProxy.CMD_WECHAT_PAY_CALLBACK, resp});
    }
}
