/*
 * Collects a name and an ID number, checks the number locally and sends both to the server. On
 * success it stores the verified user locally and reports "good". The static mInstance doubles as
 * a showing flag for isShowUserIDCardDialog: newInstance sets it, and closing or any server reply
 * clears it. onStart binds both fields on every start, hides the close control, and installs
 * long-press paste and line-break stripping on each field, so pasted multi-line text arrives as
 * one trimmed line.
 */
package com.galnotra.sdk.uni.inde.dialog;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galnotra.sdk.uni.inde.R;
import com.galnotra.sdk.uni.inde.base.IdentifyHelp;
import com.galnotra.sdk.uni.inde.base.LoaclUser;
import com.galnotra.sdk.uni.inde.base.LoaclUserManager;
import com.galnotra.sdk.uni.inde.common.CommonDialogFragment;
import com.galnotra.sdk.uni.inde.common.IDialogResultListener;
import com.galnotra.sdk.uni.inde.network.WrapHttpsHelper;

public class UserIDCardDialog extends CommonDialogFragment {

    /**
     * Non-null from newInstance until a close or a server reply. isShowUserIDCardDialog reports
     * only this, not whether the dialog is actually on screen.
     */
    private static UserIDCardDialog mInstance;
    private IDialogResultListener<String> mIDialogResultListener;
    private Dialog dialog;
    private TextView mUserName, mUserCode;
    private Button mConfirmBtnText;

    /**
     * Overwrites the static mInstance and mOnCallDialog, so only the latest dialog is tracked.
     */
    public static UserIDCardDialog newInstance(final OnCallDialog mOnCallDialog, IDialogResultListener<String> mIDialogResultListener, boolean isCanCancel, OnDialogCancelListener cancelListener) {
        mInstance = new UserIDCardDialog();
        mInstance.setCancelable(isCanCancel);
        UserIDCardDialog.mOnCallDialog = mOnCallDialog;
        mInstance.mIDialogResultListener = mIDialogResultListener;
        return mInstance;
    }

    public static boolean isShowUserIDCardDialog() {
        return mInstance != null;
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
        mConfirmBtnText = (Button) dialog.findViewById(R.id.btn_dialog_confirm);
        mConfirmBtnText.setText(R.string.lilith_uni_sdk_text_confirm);
        // closebtn is inherited from the base class; hiding it removes the visible close control.
        closebtn = (TextView) dialog.findViewById(R.id.dialog_text_close);
        closebtn.setVisibility(View.GONE);

        mUserName = (TextView) dialog.findViewById(R.id.et_userName);
        mUserCode = (TextView) dialog.findViewById(R.id.et_userCode);
        // 长按粘贴剪贴板内容
        mUserName.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Long-press replaces the whole field with every clip item, each coerced to text
                // and concatenated; it does not insert at the cursor. Returning true consumes the
                // press, so the default long-press handling does not also run.
                ClipboardManager cmb = (ClipboardManager) getActivity()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                if (cmb != null && cmb.hasPrimaryClip()) {
                    ClipData data = cmb.getPrimaryClip();
                    StringBuilder readStr = new StringBuilder();
                    for (int i = 0; i < data.getItemCount(); i++) {
                        ClipData.Item item = data.getItemAt(i);
                        readStr.append(item.coerceToText(getActivity()));
                    }
                    mUserName.setText(readStr.toString());
                }
                return true;
            }
        });
        // 长按粘贴剪贴板内容
        mUserCode.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Same replace-with-clipboard behaviour as the name field.
                ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                if (cmb != null && cmb.hasPrimaryClip()) {
                    ClipData data = cmb.getPrimaryClip();
                    StringBuilder readStr = new StringBuilder();
                    for (int i = 0; i < data.getItemCount(); i++) {
                        ClipData.Item item = data.getItemAt(i);
                        readStr.append(item.coerceToText(getActivity()));
                    }
                    mUserCode.setText(readStr.toString());
                }
                return true;
            }
        });

        //控制粘贴过来的文本变化
        mUserName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Cleanup runs only when a CR or LF is present. For example, " 1234\n" becomes "
                // 1234" and is then trimmed to "1234". setText fires this watcher again, but the
                // new text has no line break, so the second pass changes nothing and the recursion
                // stops. Text without line breaks is never trimmed here.
                String inputStr = editable.toString();
                if (inputStr.indexOf("\r") >= 0 || inputStr.indexOf("\n") >= 0) {
                    inputStr = inputStr.replace("\r", "").replace("\n", "");
                    inputStr = inputStr.trim();
                    mUserName.setText(inputStr);
                }
            }
        });

        //控制粘贴过来的文本变化
        mUserCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same line-break cleanup for the ID number field.
                String inputStr = editable.toString();
                if (inputStr.indexOf("\r") >= 0 || inputStr.indexOf("\n") >= 0) {
                    inputStr = inputStr.replace("\r", "").replace("\n", "");
                    inputStr = inputStr.trim();
                    mUserCode.setText(inputStr);
                }
            }
        });
    }

    private void toSave(String key) {
    }

    @Override
    public void onBtnClose() {
        // Reports "close" and clears mInstance, so isShowUserIDCardDialog returns false
        // afterwards.
        super.onBtnClose();
        mIDialogResultListener.onDataResult("close");
        mInstance = null;
    }

    @Override
    public void onBtnConfirmClick() {
        super.onBtnConfirmClick();
        // Both values are trimmed, so a name made only of spaces counts as empty.
        String userName = mUserName.getText().toString().trim();
        final String userCode = mUserCode.getText().toString().trim();
        if (userName != null && !("".equals(userName))) {
            // IDCardValidate signals a valid number with an empty string; any other value stops
            // the request.
            String verResult = IdentifyHelp.IDCardValidate(getActivity(), userCode);
            if (!"".equals(verResult)) {
                // mConfirmBtn is inherited; every exit path of this method, including the server
                // callback, makes it clickable again.
                mConfirmBtn.setClickable(true);
                toastTitle(R.string.lilith_uni_inde_sdk_user_id_invalid);
                return;
            }
            // 发起实名认证请求
            final String finalUserName = userName;
            // The reply string decides the outcome: "success" stores the user, "-2" means the
            // request failed, and any other value means the identity was not found.
            WrapHttpsHelper.getInstance().postIdentityRequest(userCode, userName, new IDialogResultListener<String>() {
                @Override
                public void onDataResult(String info) {
                    mConfirmBtn.setClickable(true);
                    // 实名认证成功
                    if ("success".equals(info)) {
                        LoaclUser user = LoaclUserManager.getLoaclUserInstance(getActivity());
                        user.setIdCard(userCode);
                        user.setName(finalUserName);
                        user.setIdentified(true);
                        // The saved record is stamped with a time fetched from the server at the
                        // moment the reply is handled.
                        String time = IdentifyHelp.getTimeFromServer();
                        // 当前的服务器时间戳
                        user.setServerTime(time);
                        // 将当前的用户信息保存到本地
                        IdentifyHelp.saveObject(getActivity(), user);
                        // The caller hears "good" only after the record has been saved locally.
                        mIDialogResultListener.onDataResult("good");
                        getDialog().dismiss();
                    } else if ("-2".equals(info)) {
                        // 请求异常
                        toastTitle(R.string.lilith_uni_inde_sdk_network_error);
                    } else {
                        // 查询不到用户的信息
                        toastTitle(R.string.lilith_uni_inde_sdk_user_invalid);
                    }
                    // Runs after every reply, including failures, so isShowUserIDCardDialog turns
                    // false even while the dialog stays open for another attempt.
                    if (mInstance != null) {
                        mInstance = null;
                    }
                }
            });
        } else {
            // An empty name never reaches the ID check or the network request.
            mConfirmBtn.setClickable(true);
            toastTitle(R.string.lilith_uni_inde_sdk_user_name_invalid);
        }
    }

    private void toastTitle(int resId) {
        // A looper is prepared so Toast can run on a thread that has none; Looper.loop() then
        // blocks that thread, so no code after this call runs on it. A thread that already has a
        // looper, such as the main thread, just shows the toast.
        boolean prepared = Looper.myLooper() == null;
        if (prepared) {
            Looper.prepare();
        }
        Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
        if (prepared) {
            Looper.loop();
        }

    }
}
