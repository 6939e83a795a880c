/*
 * Shows a blocking notice whose single confirm button carries the close-game label. Pressing it
 * reports "closeGame" to the result listener, which decides what happens next.
 */
package com.galnotra.sdk.uni.inde.dialog;

import android.app.Dialog;
import android.widget.Button;

import com.galnotra.sdk.uni.inde.R;
import com.galnotra.sdk.uni.inde.common.CommonDialogFragment;
import com.galnotra.sdk.uni.inde.common.IDialogResultListener;

public class UserIllegalDialog extends CommonDialogFragment {

    private static UserIllegalDialog mInstance;
    private IDialogResultListener<String> mIDialogResultListener;
    private Button mConfirmBtnText;

    /**
     * Sets the static mInstance and overwrites the shared mOnCallDialog slot.
     */
    public static UserIllegalDialog newInstance(final CommonDialogFragment.OnCallDialog mOnCallDialog, IDialogResultListener<String> mIDialogResultListener, boolean isCanCancel, CommonDialogFragment.OnDialogCancelListener cancelListener) {
        mInstance = new UserIllegalDialog();
        mInstance.setCancelable(isCanCancel);
        UserIllegalDialog.mOnCallDialog = mOnCallDialog;
        mInstance.mIDialogResultListener = mIDialogResultListener;
        return mInstance;
    }
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }

        mConfirmBtnText = (Button) dialog.findViewById(R.id.btn_dialog_confirm);
        mConfirmBtnText.setText(R.string.lilith_uni_inde_sdk_close_game);
    }

    @Override
    public void onBtnConfirmClick() {
        super.onBtnConfirmClick();
        // After the base class handling, only the listener is told; this class neither dismisses
        // the dialog nor ends the activity itself.
        mIDialogResultListener.onDataResult("closeGame");
    }
}
