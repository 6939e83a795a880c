/*
 * Shows a dialog for choosing between the WeChat and Alipay strategies, then starts the chosen one
 * with the given request. doStartPay builds both strategies first and lets optional boolean
 * resources override the caller's alipay and wechat flags. It then passes the flags to
 * PaySwitchDialog. The dialog's string result decides whose StartPay runs, or on "close" reports a
 * failed check to the listener.
 */
package com.galnotra.sdk.uni.in.app.wechatAlipay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.galnotra.sdk.uni.in.app.wechatAlipay.comment.PayCallbackListener;
import com.galnotra.sdk.uni.in.app.wechatAlipay.comment.PaySwitchDialog;
import com.galnotra.sdk.uni.in.app.wechatAlipay.comment.PayType;
import com.galnotra.sdk.uni.inde.BaseUniIndeProxy;
import com.galnotra.sdk.uni.inde.common.CommonDialogFragment;
import com.galnotra.sdk.uni.inde.common.IDialogResultListener;
import com.galnotra.sdk.uni.inde.model.PayRequest;

/**
 * 封装方便使用
 */
public abstract class BaseUniWechatAlipayProxy extends BaseUniIndeProxy {
    public static final int CMD_PAY_SIGN = 140;

    public static final int CMD_WECHAT_PAY_CALLBACK = 141;
    /**
     * Holds the id passed to the most recent doStartPay call.
     */
    public static String wxAppId;
    /**
     * getIdentifier returns 0 when a resource is missing, so 0 here means no override.
     */
    private int allowWechatResId = 0;
    private int allowAliResId = 0;

    protected void doStartPay(final Activity activity, final PayRequest mLocalPayRequest, String mWxAppId, boolean alipay,boolean wechat, final PayCallbackListener payCallbackListener) {
        Log.e("BaseUniWechat", "BaseUniWechatAlipayProxy==doStartPay==");
        wxAppId = mWxAppId;
        // Both strategies are built before the dialog so the listener can capture them. Either one
        // is null if its class could not be loaded, and choosing it then does nothing.
        final BasePayStrategy weChatPayStrategy = BasePayStrategy.getPayStrategy(activity, PayType.TYPE_WECHAT);
        final BasePayStrategy aliPayStrategy = BasePayStrategy.getPayStrategy(activity, PayType.TYPE_ALI);
        Resources resources=activity.getResources();
        try {
            allowWechatResId =resources.getIdentifier("lilith_uni_inde_sdk_pay_allow_wechat", "bool", activity.getPackageName());
            allowAliResId =resources.getIdentifier("lilith_uni_inde_sdk_pay_allow_alipay", "bool", activity.getPackageName());
        } catch (Resources.NotFoundException ex) {

            Log.e("onMainActivityCreate","NotFoundException ==" + ex.getMessage());
        }

        // A present resource replaces the caller's argument; for example, wechat=true from the
        // caller becomes false if the resource is false.
        if(allowWechatResId>0){
            wechat=resources.getBoolean(allowWechatResId);
            Log.i("doStartPay","allowWechat ==" + wechat);
        }
        if(allowAliResId>0){
            alipay=resources.getBoolean(allowAliResId);
            Log.i("doStartPay","allowAli ==" + alipay);
        }



        // While an earlier dialog is still attached, this request returns without calling the
        // listener.
        if ((mDialog != null && mDialog.isAdded())) {
            return;
        }
        mDialog = PaySwitchDialog.newInstance(new CommonDialogFragment.OnCallDialog() {
            @Override
            public Dialog getDialog(Context context) {
                View view = LayoutInflater.from(context).inflate(R.layout.lilith_uni_inde_dialog_pay_switch, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.Base_AlertDialog);
                builder.setView(view);
                return builder.create();
            }
        }, new IDialogResultListener<String>() {
            @Override
            public void onDataResult(String data) {
                // Result strings other than the three handled ones are ignored.
                if ("wechat".equals(data)) {
                    if (weChatPayStrategy != null) {
                        weChatPayStrategy.StartPay(activity, mLocalPayRequest, payCallbackListener);
                        Log.e("BaseUniWechat", "BaseUniWechatAlipayProxy==weChatPayStrategy==" + weChatPayStrategy.toString());
                    }
                } else if ("alipay".equals(data)) {
                    if (aliPayStrategy != null) {
                        aliPayStrategy.StartPay(activity, mLocalPayRequest, payCallbackListener);
                    }
                } else if ("close".equals(data)) {
                    if (payCallbackListener != null) {
                        // Closing reports failure with an empty error code.
                        payCallbackListener.payCheckCallBack(false,mLocalPayRequest,"");

                    }
                }


            }
        },alipay,wechat);
        mDialog.show(activity.getFragmentManager(), "");
    }

    /**
     * Kept per proxy instance only so the guard above can detect a dialog that is already showing.
     */
    private PaySwitchDialog mDialog;

}
