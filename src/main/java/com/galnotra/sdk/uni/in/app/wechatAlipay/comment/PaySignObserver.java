/*
 * Receives pay-sign results from an observable and routes them to a success hook or a failure
 * hook. For the pay-sign command it reads the payload by position: slot 0 is the success flag and
 * slots 1 and 2 are the request parameters and bundle. Slot 3 holds either the signed JSON data or
 * an integer error code. Subclasses override onSuccess or onFail, and both do nothing by default.
 */
package com.galnotra.sdk.uni.in.app.wechatAlipay.comment;

import android.os.Bundle;

import com.galnotra.sdk.uni.in.app.wechatAlipay.BaseUniWechatAlipayProxy;
import com.galnotra.sdk.uni.inde.observer.BaseObserver;

import java.util.Map;

import org.json.JSONObject;

public class PaySignObserver extends BaseObserver {
    @Override
    public final void onUpdate(int arg, Object[] obj) {
        switch(arg) {
            case BaseUniWechatAlipayProxy.CMD_PAY_SIGN:
                if(obj != null && obj.length >= 3) {
                    Boolean bSuccess = (Boolean)obj[0];
                    if(bSuccess) {
                        @SuppressWarnings("unchecked")
                        Map params = (Map)obj[1];
                        Bundle bundle = (Bundle)obj[2];
                        JSONObject data = (JSONObject)obj[3];
                        this.onSuccess(params, bundle, data);
                    } else {
                        Map params = (Map)obj[1];
                        Bundle bundle = (Bundle)obj[2];
                        Integer errCode = (Integer)obj[3];
                        this.onFail(params, bundle, errCode);
                    }
                }
            default:
        }
    }

    protected void onSuccess(Map<String, String> params, Bundle bundle, JSONObject data) {
    }

    protected void onFail(Map<String, String> params, Bundle bundle, int errCode) {
    }
}
