/*
 * Sends a pay-sign request on a new background thread and publishes the result to an observable
 * supplied by the caller. The reply arrives through onReceive. That method posts an array of the
 * command, the success flag, the request parameters, the bundle, and either the response data or
 * the error code.
 */
package com.galnotra.sdk.uni.in.app.wechatAlipay.network;

import android.os.Bundle;

import com.galnotra.sdk.uni.in.app.wechatAlipay.BaseUniWechatAlipayProxy;
import com.galnotra.sdk.uni.inde.observer.BaseObservable;
import com.galnotra.sdk.uni.inde.observer.BaseObserver;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PaySignHandler extends BasePayHandler {
    private BaseObservable<BaseObserver> mThirdPayObservable;
    /**
     * The observable is stored per handler, so a second call on the same instance also redirects
     * replies still pending from the first.
     */
    public void sendPaySignRequest(Map<String, String> payInfo, Bundle bundle, BaseObservable<BaseObserver> thirdPayObservable) {
        this.mThirdPayObservable = thirdPayObservable;
        // The copy gives the request a snapshot of the caller's map; a null payInfo sends an empty
        // map.
        final Map<String, String> payInfoTmp = new HashMap<>();
        if(payInfo != null) {
            payInfoTmp.putAll(payInfo);
        }

        (new Thread() {
            public void run() {
                PaySignHandler.this.sendHttpsRequest(BaseUniWechatAlipayProxy.CMD_PAY_SIGN, payInfoTmp, bundle);
            }
        }).start();
    }

    protected void onReceive(int cmd, Map<String, String> attrs, Bundle bundle, boolean bSuccess, int errCode, JSONObject data) {
        switch(cmd) {
            case BaseUniWechatAlipayProxy.CMD_PAY_SIGN:
                if(bSuccess) {
                    this.mThirdPayObservable.notifyObservers(new Object[]{cmd, true, attrs, bundle, data});
                } else {
                    this.mThirdPayObservable.notifyObservers(new Object[]{cmd, false, attrs, bundle, errCode});
                }
            default:
        }
    }
}
