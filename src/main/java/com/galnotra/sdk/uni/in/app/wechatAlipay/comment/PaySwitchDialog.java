/*
 * Non-cancelable dialog that lets the user pick Alipay or WeChat and reports the pick as a string
 * through a result listener. A single static instance is reused: each newInstance call rewrites
 * its allowed methods and listeners, so only the last caller's listener receives the result. Every
 * onStart resets the selection and rebinds the row clicks, which only move the check marks and the
 * stored choice. Confirming sends "alipay" or "wechat" and dismisses, while the close button sends
 * "close".
 */
package com.galnotra.sdk.uni.in.app.wechatAlipay.comment;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnotra.sdk.uni.inde.R;
import com.galnotra.sdk.uni.inde.common.CommonDialogFragment;
import com.galnotra.sdk.uni.inde.common.IDialogResultListener;

public class PaySwitchDialog extends CommonDialogFragment {

    /**
     * Shared by all callers and never cleared here, so a later newInstance reconfigures the same
     * fragment.
     */
    static PaySwitchDialog mInstance;

    private IDialogResultListener<String> mIDialogResultListener;

    private final int aliChoice = 1;
    private final int wechatChoice = 2;

    /**
     * Stays 0 until onStart runs, then holds 1 for Alipay or 2 for WeChat.
     */
    private int choice ;

    private boolean allowAli = false ;
    private boolean allowWechat = false ;


    public static PaySwitchDialog newInstance(OnCallDialog mOnCallDialog, IDialogResultListener<String> mIDialogResultListener , boolean allowAli ,boolean allowWechat) {
        if (mInstance == null) {
            mInstance = new PaySwitchDialog() ;
        }
        mInstance.setCancelable(false);
        mInstance.allowAli = allowAli ;
        mInstance.allowWechat = allowWechat ;
        mInstance.mOnCallDialog = mOnCallDialog ;
        mInstance.mIDialogResultListener = mIDialogResultListener ;
        return mInstance ;
    }

    @Override
    public void onBtnConfirmClick() {
        // A choice of 0 means onStart never ran, so confirming does nothing and the dialog stays
        // open.
        switch (choice) {
            case 0:
                return;
            case aliChoice:
                mIDialogResultListener.onDataResult("alipay");
            break ;
            case wechatChoice:
                mIDialogResultListener.onDataResult("wechat");
            break ;
        }
        dismissAllowingStateLoss();
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        // Defaults to Alipay when it is allowed, otherwise to WeChat. This is set before the
        // null-dialog check, so confirm sees a selection either way.
        choice = allowAli ? aliChoice : wechatChoice;
        if (dialog == null) {
            return;
        }
        closebtn = (TextView) dialog.findViewById(R.id.dialog_text_close);
        if (closebtn != null) {
            expandViewTouchDelegate(closebtn, 10, 100, 10, 10);
            closebtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports "close" and dismisses without going through onBtnConfirmClick.
                    mIDialogResultListener.onDataResult("close");
                    dialog.dismiss();
                }
            });
        }

        // A row is hidden when its method is disallowed, and a hidden row cannot be tapped, so the
        // choice stays at its default.
        RelativeLayout rlAlipay = (RelativeLayout) dialog.findViewById(com.galnotra.sdk.uni.in.app.wechatAlipay.R.id.rl_alipay);
        if(allowAli){
            rlAlipay.setVisibility(View.VISIBLE);
        }else {
            rlAlipay.setVisibility(View.GONE);
        }
        final ImageView aliImageView = (ImageView) dialog.findViewById(com.galnotra.sdk.uni.in.app.wechatAlipay.R.id.iv_ali_check);
        RelativeLayout rlWechat = (RelativeLayout) dialog.findViewById(com.galnotra.sdk.uni.in.app.wechatAlipay.R.id.rl_wechat);
        if(allowWechat){
            rlWechat.setVisibility(View.VISIBLE);
        }else {
            rlWechat.setVisibility(View.GONE);
        }
        final ImageView wechatImageView = (ImageView) dialog.findViewById(com.galnotra.sdk.uni.in.app.wechatAlipay.R.id.iv_wechat_check);

        aliImageView.setImageResource(com.galnotra.sdk.uni.in.app.wechatAlipay.R.drawable.lilith_uni_inde_sdk_check_ok);
        wechatImageView.setImageResource(com.galnotra.sdk.uni.in.app.wechatAlipay.R.drawable.lilith_uni_inde_sdk_check_not);

        // Each row click swaps both check marks and updates choice; nothing is reported until
        // confirm.
        rlAlipay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aliImageView.setImageResource(com.galnotra.sdk.uni.in.app.wechatAlipay.R.drawable.lilith_uni_inde_sdk_check_ok);
                wechatImageView.setImageResource(com.galnotra.sdk.uni.in.app.wechatAlipay.R.drawable.lilith_uni_inde_sdk_check_not);
                choice = aliChoice;
            }
        });
        rlWechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wechatImageView.setImageResource(com.galnotra.sdk.uni.in.app.wechatAlipay.R.drawable.lilith_uni_inde_sdk_check_ok);
                aliImageView.setImageResource(com.galnotra.sdk.uni.in.app.wechatAlipay.R.drawable.lilith_uni_inde_sdk_check_not);
                choice = wechatChoice ;
            }
        });
    }


}
