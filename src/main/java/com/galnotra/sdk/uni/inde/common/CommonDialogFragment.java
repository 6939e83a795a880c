package com.galnotra.sdk.uni.inde.common;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.galnotra.sdk.uni.inde.R;

/**
 * Base of the SDK's dialogs: the dialog itself comes from an OnCallDialog, and the shared confirm
 * and close views are wired to onBtnConfirmClick and onBtnClose.
 */
public class CommonDialogFragment extends DialogFragment
{

    public interface OnCallDialog
    {
        Dialog getDialog(Context context);
    }

    public interface OnDialogCancelListener
    {
        void onCancel();
    }

    /**
     * Set by each subclass's newInstance just before the fragment is shown; onCreateDialog builds
     * the dialog from it.
     */
    protected static OnCallDialog mOnCallDialog;

    protected OnDialogCancelListener mCancelListener;

    protected Button mConfirmBtn;

    protected TextView closebtn;

    public static CommonDialogFragment newInstance(OnCallDialog callDialog, boolean cancelable,
            OnDialogCancelListener cancelListener)
    {
        CommonDialogFragment instance = new CommonDialogFragment();
        instance.setCancelable(cancelable);
        instance.mCancelListener = cancelListener;
        // The field is static, so the latest newInstance decides the dialog of any fragment
        // created after it, whichever instance that is.
        mOnCallDialog = callDialog;
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Null when the fragment is recreated without a newInstance call in this process. The
        // platform's default dialog is shown then.
        if (mOnCallDialog == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        return mOnCallDialog.getDialog(getActivity());
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog is null when the fragment is not shown as a dialog.
        if (dialog == null) {
            return;
        }
        if (isSetParams()) {
            Window window = dialog.getWindow();
            if (window != null) {
                DisplayMetrics dm = getResources().getDisplayMetrics();
                // The width is 90% of the shorter screen side, e.g. 1080 x 2400 gives 972 px, the
                // same in either orientation.
                window.setLayout((int) (Math.min(dm.widthPixels, dm.heightPixels) * 0.9f),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        // Looked up in onStart, after the dialog exists. Dialogs without these ids get no
        // handlers.
        mConfirmBtn = (Button) dialog.findViewById(R.id.btn_dialog_confirm);
        if (mConfirmBtn != null) {
            mConfirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBtnConfirmClick();
                }
            });
        }
        closebtn = (TextView) dialog.findViewById(R.id.dialog_text_close);
        if (closebtn != null) {
            closebtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBtnClose();
                }
            });
        }
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // super runs first, then the listener. This runs only when the dialog is cancelled, not
        // when it is dismissed.
        super.onCancel(dialog);
        if (mCancelListener != null) {
            mCancelListener.onCancel();
        }
    }

    /**
     * Leaves the confirm button unclickable until the subclass's request answers; subclasses
     * enable it again on failure.
     */
    public void onBtnConfirmClick()
    {
        if (mConfirmBtn != null) {
            mConfirmBtn.setClickable(false);
        }
    }

    public void onBtnClose()
    {
        // Dismisses without cancelling, so mCancelListener is not called. Allowing state loss
        // avoids an exception after the state has been saved.
        dismissAllowingStateLoss();
    }

    /**
     * Whether onStart sizes the window; a dialog with its own full layout turns it off.
     */
    public boolean isSetParams()
    {
        return true;
    }

    /**
     * Enlarges the touch area of view by the given margins, through its parent.
     */
    public void expandViewTouchDelegate(final View view, final int top, final int bottom,
            final int left, final int right)
    {
        // The parent must be a View to hold a TouchDelegate; the root view's parent is not.
        if (view == null || !(view.getParent() instanceof View)) {
            return;
        }
        final View parent = (View) view.getParent();
        // Posted so that the hit rect is read after layout, when the view has its bounds.
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect bounds = new Rect();
                view.getHitRect(bounds);
                bounds.top -= top;
                bounds.bottom += bottom;
                bounds.left -= left;
                bounds.right += right;
                // A parent holds only one TouchDelegate, so a later call for another child of the
                // same parent replaces this one.
                parent.setTouchDelegate(new TouchDelegate(bounds, view));
            }
        });
    }
}
