/*
 * Shows a two-panel consent dialog for the privacy terms: the first panel is a notice whose
 * bracketed titles are tappable links, and the second asks the user to confirm a refusal. onStart
 * binds the buttons and text views on every start and resets to the first panel, then initView
 * picks one of three link layouts from the channel ID. Agreeing on either panel reports "agree"
 * and dismisses. Refusing on the second panel finishes the activity and exits the process. The
 * static mInstance and mOnCallDialog hold whatever the latest newInstance call set.
 */
package com.galnotra.sdk.uni.inde.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnotra.sdk.uni.inde.R;
import com.galnotra.sdk.uni.inde.UniIndeSDK;
import com.galnotra.sdk.uni.inde.common.CommonDialogFragment;
import com.galnotra.sdk.uni.inde.common.IDialogResultListener;

/**
 * 协议弹窗+拒绝后二次确认
 */

public class ProtocolDialog extends CommonDialogFragment implements View.OnClickListener {

    /**
     * Latest instance built by newInstance; onBtnConfirmClick reaches the activity through this
     * reference.
     */
    private static ProtocolDialog mInstance;
    private LinearLayout mLlProtocolContent1, mLlProtocolContent2;
    private Button mProtocolCancel, mProtocolConfirm, mProtocolNoAgree, mProtocolAgree;
    /**
     * Receives "agree" from either agree button; this class sends no other result.
     */
    private IDialogResultListener<String> mIDialogResultListener;
    private Dialog dialog;
    private TextView tv, tv_privacy;
    /**
     * Read when a link is tapped, not when the span is built; only initOfficialView sets
     * protocolTermUrl, and the other layouts link just the policy URL.
     */
    private String protocolPolicyUrl, protocolTermUrl;

    /**
     * Each call overwrites both static slots. isCanCancel goes straight to setCancelable.
     */
    public static ProtocolDialog newInstance(final OnCallDialog mOnCallDialog, IDialogResultListener<String> mIDialogResultListener, boolean isCanCancel, OnDialogCancelListener cancelListener) {
        mInstance = new ProtocolDialog();
        mInstance.setCancelable(isCanCancel);
        ProtocolDialog.mOnCallDialog = mOnCallDialog;
        mInstance.mIDialogResultListener = mIDialogResultListener;
        return mInstance;
    }

    @Override
    public boolean isSetParams() {
        return false;
    }


    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        this.dialog = dialog;
        if (dialog == null) {
            return;
        }
        setRetainInstance(false);

        // Views are looked up again and the first panel is forced visible on every start, so a
        // dialog that comes back to the foreground always reopens on the notice.
        mLlProtocolContent1 = (LinearLayout) dialog.findViewById(R.id.ll_domestic_protocol_content_1);
        mLlProtocolContent2 = (LinearLayout) dialog.findViewById(R.id.ll_domestic_protocol_content_2);
        mLlProtocolContent1.setVisibility(View.VISIBLE);
        mLlProtocolContent2.setVisibility(View.GONE);

        mProtocolCancel = (Button) dialog.findViewById(R.id.btn_protocol_cancle);
        mProtocolConfirm = (Button) dialog.findViewById(R.id.btn_protocol_confirm);
        mProtocolNoAgree = (Button) dialog.findViewById(R.id.btn_protocol_noagree);
        mProtocolAgree = (Button) dialog.findViewById(R.id.btn_protocol_agree);
        mProtocolCancel.setOnClickListener(this);
        mProtocolConfirm.setOnClickListener(this);
        mProtocolNoAgree.setOnClickListener(this);
        mProtocolAgree.setOnClickListener(this);

        tv = dialog.findViewById(R.id.protocol_content);
        tv_privacy = dialog.findViewById(R.id.tv_privacy);

        initView();
    }

    /**
     * Matching is by substring, so any ID containing one of the listed store names matches. The
     * first group is tested before the other store name, so an ID containing names from both gets
     * initChannelView. A null, empty or unmatched ID gets the official layout.
     */
    private void initView() {
        String channelID = UniIndeSDK.getInstance().getChannelID(getActivity());
        if (TextUtils.isEmpty(channelID)) {
            initOfficialView();
            return;
        }
        if (channelID.contains("oppo") || channelID.contains("vivo") || channelID.contains("xiaomi") || channelID.contains("uc")) {
            initChannelView();
        } else if (channelID.contains("yingyongbao")) {
            initChannelYYBView();
        } else {
            initOfficialView();
        }
    }

    // 应用宝
    public void initChannelYYBView() {
        // This is the only layout that relabels tv_privacy, and it does so only when the layout
        // contains that view.
        if (tv_privacy != null) {
            tv_privacy.setText("隐私条款&用户协议");
            tv_privacy.setTextSize(12);
        }
        protocolPolicyUrl = "https://led.publisher.example/download/game?app_id=YOUR_APP_ID&channel_type=ChannelPrivacy";
        SpannableStringBuilder span = new SpannableStringBuilder();
        span.append("我们非常重视您的个人信息和隐私保护，为了更好的保障您的个人权益，在您使用前，请务必阅读我们的《隐私条款＆用户协议》。");
        // Offsets index the notice text. 46 is the opening 《, and 57 is just past the closing 》,
        // so the eleven characters including both brackets are clickable. Any edit to the text
        // means recounting these offsets.
        span.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Uri content_url = Uri.parse(protocolPolicyUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, content_url);
                startActivity(intent);
            }
        }, 46, 57, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan policyColorSpan = new ForegroundColorSpan(Color.parseColor("#0091FF"));
        ForegroundColorSpan privacyColorSpan = new ForegroundColorSpan(Color.parseColor("#0091FF"));
        span.setSpan(policyColorSpan, 46, 57, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // LinkMovementMethod is what lets the ClickableSpan receive taps; without it the title
        // would only be colored.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(span);
    }

    // oppo、vivo、小米、uc
    public void initChannelView() {
        protocolPolicyUrl = "https://led.publisher.example/download/game?app_id=YOUR_APP_ID&channel_type=ChannelPrivacy";
        SpannableStringBuilder span = new SpannableStringBuilder();
        span.append("我们非常重视您的个人信息和隐私保护，为了更好的保障您的个人权益，在您使用前，请务必阅读我们的《隐私条款》。");
        // Here 46 to 52 covers 《隐私条款》, six characters including the brackets.
        span.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Uri content_url = Uri.parse(protocolPolicyUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, content_url);
                startActivity(intent);
            }
        }, 46, 52, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan policyColorSpan = new ForegroundColorSpan(Color.parseColor("#0091FF"));
        ForegroundColorSpan privacyColorSpan = new ForegroundColorSpan(Color.parseColor("#0091FF"));
        span.setSpan(policyColorSpan, 46, 52, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(span);
    }

    // 官网
    public void initOfficialView() {
        // getIdentifier returns 0 when the host app has no string resource of that name, so the
        // host can supply its own link. A missing or empty value falls back to the built-in
        // address.
        if (getResources().getIdentifier("lilith_sdk_protocol_private_url", "string", getActivity().getPackageName()) > 0) {
            protocolPolicyUrl = getResources().getString(getResources().getIdentifier("lilith_sdk_protocol_private_url", "string", getActivity().getPackageName()));
        }
        if (TextUtils.isEmpty(protocolPolicyUrl)) {
            protocolPolicyUrl = "https://www.publisher.example/cn/privacy.html";
        }

        if (getResources().getIdentifier("lilith_sdk_protocol_terms_url", "string", getActivity().getPackageName()) > 0) {
            protocolTermUrl = getResources().getString(getResources().getIdentifier("lilith_sdk_protocol_terms_url", "string", getActivity().getPackageName()));
        }
        if (TextUtils.isEmpty(protocolTermUrl)) {
            protocolTermUrl = "https://www.publisher.example/cn/termofservice.html";
        }

        SpannableStringBuilder span = new SpannableStringBuilder();
        span.append("我们非常重视您的个人信息和隐私保护，为了更好的保障您的个人权益，在您使用前，请务必阅读我们的《用户协议》和《隐私条款》。");
        ClickableSpan text_url = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Uri content_url = Uri.parse(protocolTermUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, content_url);
                startActivity(intent);
            }
        };
        ClickableSpan private_url = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Uri content_url = Uri.parse(protocolPolicyUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, content_url);
                startActivity(intent);
            }
        };

        // Traced through the text: 《用户协议》 runs from 46 to 51 and ends at 52, the 和 at 52 stays
        // plain, and 《隐私条款》 runs from 53 to 58 and ends at 59. The first title opens the terms URL
        // and the second opens the policy URL.
        span.setSpan(text_url, 46, 52, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(private_url, 53, 59, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ForegroundColorSpan agreement = new ForegroundColorSpan(Color.parseColor("#0091FF"));
        ForegroundColorSpan privacyPolicy = new ForegroundColorSpan(Color.parseColor("#0091FF"));

        span.setSpan(agreement, 46, 52, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(privacyPolicy, 53, 59, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(span);
    }

    /**
     * On the notice panel this switches to the refusal confirmation instead of closing. On the
     * confirmation panel it finishes the activity of the instance held in mInstance.
     */
    @Override
    public void onBtnConfirmClick() {
        if (mLlProtocolContent1.getVisibility() == View.VISIBLE) {
            mLlProtocolContent1.setVisibility(View.GONE);
            mLlProtocolContent2.setVisibility(View.VISIBLE);
        } else {
            mInstance.getActivity().finish();
        }
    }

    @Override
    public void onClick(View view) {
        // Cancel on the notice closes nothing; it moves to the second panel, where the user must
        // confirm the refusal.
        if (view == mProtocolCancel) {
            mLlProtocolContent1.setVisibility(View.GONE);
            mLlProtocolContent2.setVisibility(View.VISIBLE);
            Log.d("ProtocolDialog", "1111");
        } else if (view == mProtocolConfirm || view == mProtocolAgree) {
            mIDialogResultListener.onDataResult("agree");
            if (getDialog() != null) {
                getDialog().dismiss();
            }
            Log.d("ProtocolDialog", "2222");
        } else if (view == mProtocolNoAgree) {
            Log.d("ProtocolDialog", "3333");
            // System.exit(0) ends the whole process right after finish, so a refusal never reaches
            // the result listener.
            getActivity().finish();
            System.exit(0);
        }
    }
}
