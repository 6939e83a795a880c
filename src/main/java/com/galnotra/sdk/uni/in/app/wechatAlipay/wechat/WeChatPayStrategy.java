/*
 * Runs a WeChat payment in two steps: a server sign request, then a WeChat SDK pay call. doPay
 * merges the request into mLocalPayInfo, registers the sign observer and sends the request through
 * PaySignHandler. The sign observer builds a PayReq from the returned fields, registers the WeChat
 * callback observer and calls sendReq. The callback observer, fed by the entry activity, maps the
 * WeChat result to notifyPayFinish and removes itself after a non-null response.
 */
package com.galnotra.sdk.uni.in.app.wechatAlipay.wechat;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.galnotra.sdk.uni.in.app.wechatAlipay.BasePayStrategy;
import com.galnotra.sdk.uni.in.app.wechatAlipay.BaseUniWechatAlipayProxy;
import com.galnotra.sdk.uni.in.app.wechatAlipay.comment.PaySignObserver;
import com.galnotra.sdk.uni.in.app.wechatAlipay.network.PaySignHandler;
import com.galnotra.sdk.uni.inde.observer.BaseObserver;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatPayStrategy extends BasePayStrategy{

    private static final String TAG = "WechatPayStrategy";

    private IWXAPI mApi;

    private String mWechatAppId;

    /**
     * Parameters reported with every result. They are never cleared here, so keys from an earlier
     * doPay remain unless overwritten.
     */
    private final Map<String,String> mLocalPayInfo = new HashMap<>() ;

    private final PaySignObserver mPaySignObserver = new PaySignObserver() {
        @Override
        protected void onSuccess(Map<String, String> params, Bundle bundle, JSONObject data) {
            // Null data or a missing API instance reports failure -1.
            if(data != null && mApi != null) {
                PayReq req = new PayReq();
                req.appId = mWechatAppId;

                try {
                    if(!data.has("partnerid")) {
                        notifyPayFinish(false,-1,mLocalPayInfo);
                        return;
                    }

                    req.partnerId = data.getString("partnerid");
                    if(!data.has("prepayid")) {
                        notifyPayFinish(false,-1,mLocalPayInfo);
                        return;
                    }

                    req.prepayId = data.getString("prepayid");
                    // optString yields an empty string for an absent ext or out_trade_no; both are
                    // saved before the remaining fields are checked.
                    String  ext = data.optString("ext");
                    String  serial = data.optString("out_trade_no");
                    saveExtAndSerial(ext, serial);
                    if(!data.has("package")) {
                        notifyPayFinish(false,-1,mLocalPayInfo);
                        return;
                    }

                    req.packageValue = data.getString("package");
                    if(!data.has("noncestr")) {
                        notifyPayFinish(false,-1,mLocalPayInfo);
                        return;
                    }

                    req.nonceStr = data.getString("noncestr");
                    if(!data.has("timestamp")) {
                        notifyPayFinish(false,-1,mLocalPayInfo);
                        return;
                    }

                    req.timeStamp = data.getString("timestamp");
                    if(!data.has("sign")) {
                        notifyPayFinish(false,-1,mLocalPayInfo);
                        return;
                    }

                    req.sign = data.getString("sign");
                    // Registered with the main-thread async type before sendReq, so the entry
                    // activity's response finds a listener.
                    mThirdPayObservable.addObserver(mWechatObserver, BaseObserver.TYPE_MAIN_THREAD_ASYNC) ;
                    /*
                     *  检查统一下单接口返回参数中是否包含支付接口所需的关键信息
                     */
                    req.checkArgs();

                    mApi.sendReq(req);
                } catch (JSONException e) {
                    Log.d(TAG, "warning:", e);
                    notifyPayFinish(false,-1,mLocalPayInfo);
                }
            } else {
                notifyPayFinish(false,-1,mLocalPayInfo);
            }
            mThirdPayObservable.deleteObserver(this) ;
        }

        @Override
        protected void onFail(Map<String, String> params, Bundle bundle, int errCode) {
            // Forwards the error code unchanged: the server's own code, or -1 or -2 from the
            // handler.
            notifyPayFinish(false, errCode,mLocalPayInfo);
        }
    };

    private final WechatPayCallbackObserver mWechatObserver = new WechatPayCallbackObserver() {
        @Override
        protected void onPayResp(PayResp resp) {
            Log.i(TAG, "onSendAuthResp");
            if(resp != null) {
                // A user cancel maps to -35, success to 0, and any other WeChat error to -1.
                if(resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                    notifyPayFinish(false, -35,mLocalPayInfo);
                } else if(resp.errCode == BaseResp.ErrCode.ERR_OK) {
                    notifyPayFinish(true, 0,mLocalPayInfo);
                } else {
                    Log.i(TAG, "Pay failed, errCode = " + resp.errCode + ", errMsg = " + resp.errStr);
                    notifyPayFinish(false, -1,mLocalPayInfo);
                }
                // Removed only after a non-null response; otherwise the observer stays registered.
                mThirdPayObservable.deleteObserver(this);
            }
            Log.i(TAG, "onSendAuthResp is  null");
        }
    };

    public WeChatPayStrategy(Activity activity) {
        super(activity);
        mApi = WXAPIFactory.createWXAPI(activity, BaseUniWechatAlipayProxy.wxAppId);
        mApi.registerApp(BaseUniWechatAlipayProxy.wxAppId);
        mWechatAppId = BaseUniWechatAlipayProxy.wxAppId ;
    }

    @Override
    public void doPay(Activity activity, Map<String, String> requestParams, Map<String, String> localPayInfo) {
        // Writes into the caller's map; "4" is the WeChat code, as in PayType.TYPE_WECHAT.
        requestParams.put("pay_type", "4");
        Map<String, String> payInfo = new LinkedHashMap<>();
        payInfo.putAll(requestParams);
        mActivityRef = new WeakReference<>(activity);

        // detail is added only to the sent copy and the local info, not to requestParams.
        payInfo.put("detail", "pay");
        mLocalPayInfo.putAll(payInfo);
        // localPayInfo is merged last, so its values win over request keys with the same name.
        mLocalPayInfo.putAll(localPayInfo);


        if (mApi == null) {
            notifyPayFinish(false,-1,mLocalPayInfo);
        } else {
            // If the WeChat app is not installed, the flow ends with -1 and no sign request is
            // sent.
            if (!mApi.isWXAppInstalled()) {
                notifyPayFinish(false,-1,mLocalPayInfo);
                return;
            }
            // The sign observer must be registered before the request starts, because the reply
            // comes back on another thread.
            mThirdPayObservable.addObserver(mPaySignObserver);
            new PaySignHandler().sendPaySignRequest(payInfo, null, mThirdPayObservable);
        }
    }

    @Override
    protected void notifyPayFinish(boolean success, int errCode, Map<String, String> params) {
        super.notifyPayFinish(success, errCode, params);
    }
}
