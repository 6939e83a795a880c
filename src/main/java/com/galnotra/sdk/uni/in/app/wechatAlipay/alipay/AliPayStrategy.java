/*
 * Runs an Alipay payment in two stages: it gets a signed order string from the server, then hands
 * it to the Alipay SDK's PayTask. doPay tags the parameters with pay_type, records them with the
 * local info, registers mPaySignObserver on the shared observable and sends the sign request
 * through PaySignHandler. The observer's onSuccess checks order and sign, saves the ext and serial
 * pair, and appends the sign. It then pays on a new thread and maps the ResultParser status to
 * notifyPayFinish codes. onSuccess unregisters the observer on every path.
 */
package com.galnotra.sdk.uni.in.app.wechatAlipay.alipay;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.galnotra.sdk.uni.in.app.wechatAlipay.BasePayStrategy;
import com.galnotra.sdk.uni.in.app.wechatAlipay.comment.PaySignObserver;
import com.galnotra.sdk.uni.in.app.wechatAlipay.network.PaySignHandler;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AliPayStrategy extends BasePayStrategy {

    /**
     * Final and filled with putAll, so entries from earlier doPay calls on this instance stay
     * unless they are overwritten.
     */
    private final Map<String, String> mLocalPayInfo = new HashMap<String, String>();

    private String TAG = "AliPayStrategy";

    PaySignObserver mPaySignObserver = new PaySignObserver() {
        @Override
        protected void onSuccess(final Map<String, String> params, Bundle bundle, JSONObject data) {

            if (data != null) {

                String order = null;
                String sign = null;
                String ext = null;
                try {
                    order = data.getString("order");
                    sign = data.getString("sign");
                    // optString returns "" for a missing key, so ext is never null here. If
                    // getString throws, order or sign stays null and the emptiness check below
                    // catches it.
                    ext=data.optString("ext");
                } catch (JSONException e) {
                }

                if (TextUtils.isEmpty(order) || TextUtils.isEmpty(sign)) {

                    notifyPayFinish(false, -1, mLocalPayInfo);
                    mThirdPayObservable.deleteObserver(this);
                    return;
                }
                // The order is split on "&" and the pair at index 5 is read as key="value"; for
                // example, k="ABC" yields ABC after the quotes are stripped.
                String[] split = order.split("&");

                if (split[5] != null) {
                    String[] serial = split[5].split("=");
                    if(serial[1]!=null){
                        String serialNum=serial[1].replace("\"","");
                        saveExtAndSerial(ext,serialNum);

                    }

                }

                try {
                    JSONObject reqJson = new JSONObject(order);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // Appends the URL-encoded sign in quotes and a fixed sign type; for example,
                    // sign "a+b" gives order&sign="a%2Bb"&sign_type="RSA".
                    order = order + "&sign=" + "\"" + URLEncoder.encode(sign, "UTF-8") + "\"&sign_type=\"RSA\"";
                } catch (UnsupportedEncodingException e) {
                    notifyPayFinish(false, -1, mLocalPayInfo);
                    mThirdPayObservable.deleteObserver(this);
                    return;
                }
                final String ordStr = order;
                // PayTask.pay blocks, so it runs on its own thread; as a result the listener is
                // called from this background thread.
                new Thread() {
                    public void run() {
                        final PayTask task = new PayTask(getActivity());
                        String pay = task.pay(ordStr, true);
                        ResultParser rp = new ResultParser();
                        rp.parse(pay);
                        switch (rp.getResultStatus()) {
                            case ResultParser.PAY_SUCCESS:
                                String success = rp.getSuccess();
                                String sign = rp.getSign();
                                // Success needs status PAY_SUCCESS, success="true" and a non-empty
                                // sign in the result; anything else is reported as -1.
                                if ("true".equals(success) && !TextUtils.isEmpty(sign)) {
                                    notifyPayFinish(true, 0, mLocalPayInfo);
                                } else {
                                    notifyPayFinish(false, -1, mLocalPayInfo);
                                }
                                break;

                            case ResultParser.PAY_CANCELED:
                                notifyPayFinish(false, -35, mLocalPayInfo);
                                break;

                            case ResultParser.PAY_NETWORK_ERR:
                                Log.i(TAG, "Pay failed, errCode = " + rp.getResultStatus());
                                notifyPayFinish(false, -2, mLocalPayInfo);
                                break;
                            case ResultParser.PAY_FAILED:
                                notifyPayFinish(false, -36, mLocalPayInfo);
                                break;
                            // PAY_PROCESSING has no case of its own, so it ends here as -1.
                            default:
                                Log.i(TAG, "Pay failed, errCode = " + rp.getResultStatus());
                                notifyPayFinish(false, -1, mLocalPayInfo);
                                break;
                        }
                    }
                }.start();
            }

            // Runs right after the thread starts, without waiting for the payment result, and also
            // when data is null.
            mThirdPayObservable.deleteObserver(this);
        }

        @Override
        protected void onFail(Map<String, String> params, Bundle bundle, int errCode) {
            // The sign request's error code is passed through unchanged.
            notifyPayFinish(false, errCode, mLocalPayInfo);
        }
    };

    public AliPayStrategy(Activity act) {
        super(act);

    }

    /**
     * Depends on mThirdPayObservable already existing, which getPayStrategy ensures.
     */
    @Override
    public void doPay(Activity act, final Map<String, String> requestParams, final Map<String, String> localPayInfo) {

        // This also changes the caller's map, because requestParams is used directly.
        requestParams.put("pay_type", "3");
        final Map<String, String> calPayReq = new HashMap<String, String>();
        calPayReq.putAll(requestParams);

        // Replaces the reference from construction, so PayTask uses the activity passed to this
        // call.
        this.mActivityRef = new WeakReference<Activity>(act);
        // Local info is merged after the request params, so it wins on duplicate keys.
        this.mLocalPayInfo.putAll(calPayReq);
        this.mLocalPayInfo.putAll(localPayInfo);
        //注册支付签名获取业务回调接口
        mThirdPayObservable.addObserver(mPaySignObserver);
        //开始支付签名获取
        new PaySignHandler().sendPaySignRequest(calPayReq, null, mThirdPayObservable);

    }

    @Override
    protected void notifyPayFinish(boolean paySuc, int errCode, Map<String, String> mLocalPayInfo) {
        super.notifyPayFinish(paySuc, errCode, mLocalPayInfo);
    }

}
