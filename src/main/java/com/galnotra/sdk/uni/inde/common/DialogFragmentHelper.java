/*
 * Builds and shows dialog fragments. Each method passes an OnCallDialog callback to a fragment
 * factory, along with the result listener and cancel flag. The callback later creates the real
 * Dialog from the fragment's Context, either a ProgressDialog or an AlertDialog holding an
 * inflated layout. The method then shows the fragment on the given FragmentManager. The progress
 * overloads chain down to one method that defaults cancelable to true and the cancel listener to
 * null, and they return the fragment so the caller can dismiss it. Only the protocol dialog is
 * kept in a static field, so a repeat call can first dismiss the one still showing.
 */
package com.galnotra.sdk.uni.inde.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.galnotra.sdk.uni.inde.R;
import com.galnotra.sdk.uni.inde.dialog.CdkeyCustomDialog;
import com.galnotra.sdk.uni.inde.dialog.LinkPhoneCustomDialog;
import com.galnotra.sdk.uni.inde.dialog.ProtocolDialog;
import com.galnotra.sdk.uni.inde.dialog.UserIDCardDialog;
import com.galnotra.sdk.uni.inde.dialog.UserIllegalDialog;

public class DialogFragmentHelper
{

    /**
     * Evaluates to "DialogFragmentHelper", so INSERT_TAG becomes "DialogFragmentHelper:insert".
     */
    private static final String TAG_HEAD = DialogFragmentHelper.class.getSimpleName();

    private static final String DIALOG_POSITIVE = "确定";

    private static final String DIALOG_NEGATIVE = "取消";

    private static final int PROGRESS_THEME = R.style.Base_AlertDialog;

    public static CommonDialogFragment showProgress(FragmentManager manager, final String message)
    {
        return showProgress(manager, message, true);
    }

    public static CommonDialogFragment showProgress(FragmentManager manager, final String message,
            boolean cancelable)
    {
        return showProgress(manager, message, cancelable, null);
    }

    /**
     * The Dialog is not built here; the fragment asks the callback for it when it needs one,
     * passing its own Context.
     */
    public static CommonDialogFragment showProgress(FragmentManager manager, final String message,
            boolean cancelable, final CommonDialogFragment.OnDialogCancelListener cancelListener)
    {
        CommonDialogFragment frag = CommonDialogFragment.newInstance(new CommonDialogFragment.OnCallDialog()
        {

            @Override
            public Dialog getDialog(Context mContext)
            {
                ProgressDialog mProgressDialog = new ProgressDialog(mContext, PROGRESS_THEME);
                mProgressDialog.setMessage(message);
                return mProgressDialog;
            }
        }, cancelable, cancelListener);
        // Every progress fragment is shown with the empty tag, so a tag lookup cannot tell two of
        // them apart; dismiss through the returned reference.
        frag.show(manager, "");
        return frag;
    }

    private final static int INSERT_THEME = R.style.Base_AlertDialog;

    private final static String INSERT_TAG = TAG_HEAD + ":insert";

    /**
     * 弹出绑定手机的dialog
     */
    public static void showLinkPhoneDialog(FragmentManager manager,
            IDialogResultListener<String> listener, boolean cancelable)
    {
        // Link-phone and cdkey dialogs take the cancel flag from the caller, while the
        // illegal-user, ID-card and protocol dialogs always pass false.
        LinkPhoneCustomDialog frag = LinkPhoneCustomDialog.newInstance(new CommonDialogFragment.OnCallDialog()
        {

            @Override
            public Dialog getDialog(Context mContext)
            {
                // The layout is inflated with no parent, so the dialog's view container, not the
                // layout root, decides its size.
                View view = LayoutInflater.from(mContext).inflate(
                        R.layout.lilith_uni_inde_dialog_phone_bind, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext, INSERT_THEME);
                builder.setView(view);
                return builder.create();
            }
        }, listener, cancelable, null);
        // Link-phone, cdkey, illegal-user and ID-card fragments all share INSERT_TAG, so a tag
        // lookup returns only one of them.
        frag.show(manager, INSERT_TAG);
    }

    /**
     * 弹出cdkey的dialog
     */
    public static void showCdkeyDialog(FragmentManager manager, IDialogResultListener<String> listener,
            boolean cancelable)
    {
        CdkeyCustomDialog frag = CdkeyCustomDialog.newInstance(new CommonDialogFragment.OnCallDialog()
        {

            @Override
            public Dialog getDialog(Context mContext)
            {
                View view = LayoutInflater.from(mContext).inflate(R.layout.lilith_uni_inde_dialog_cdkey, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext, INSERT_THEME);
                builder.setView(view);
                return builder.create();
            }
        }, listener, cancelable, null);
        frag.show(manager, INSERT_TAG);
    }

    /**
     * 弹出非法用户的dialog
     */
    public static void showIllegalUser(FragmentManager manager, IDialogResultListener<String> listener)
    {
        UserIllegalDialog frag = UserIllegalDialog.newInstance(new CommonDialogFragment.OnCallDialog()
        {

            @Override
            public Dialog getDialog(Context mContext)
            {
                View view = LayoutInflater.from(mContext).inflate(R.layout.lilith_uni_inde_illegal_user, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext, INSERT_THEME);
                builder.setView(view);
                return builder.create();
            }
        }, listener, false, null);
        frag.show(manager, INSERT_TAG);
    }

    /**
     * 弹出个人身份证的dialog
     */
    public static void showUserIDCard(FragmentManager manager, IDialogResultListener<String> listener)
    {
        UserIDCardDialog frag = UserIDCardDialog.newInstance(new CommonDialogFragment.OnCallDialog()
        {

            @Override
            public Dialog getDialog(Context mContext)
            {
                View view = LayoutInflater.from(mContext).inflate(R.layout.lilith_uni_inde_dialog_identify, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext, INSERT_THEME);
                builder.setView(view);
                return builder.create();
            }
        }, listener, false, null);
        frag.show(manager, INSERT_TAG);
    }

    /**
     * Static, so it outlives the activity whose FragmentManager showed it; the isAdded check below
     * relies on that.
     */
    private static ProtocolDialog proDialog;

    /**
     * 弹出协议dialog
     */
    public static void showProtocol(FragmentManager manager, IDialogResultListener<String> listener)
    {
        // Dismissing before creating the new instance keeps two protocol dialogs from stacking. One
        // left from a destroyed activity is no longer added and has nothing to dismiss.
        if (proDialog != null && proDialog.isAdded()) {
            proDialog.dismiss();
        }
        proDialog = ProtocolDialog.newInstance(new CommonDialogFragment.OnCallDialog()
        {

            @Override
            public Dialog getDialog(Context mContext)
            {
                View view = LayoutInflater.from(mContext).inflate(R.layout.lilith_uni_inde_dialog_protocol, null);
                // Uses its own protocol style instead of INSERT_THEME.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext,
                        R.style.Base_AlertDialog_Protocol);
                builder.setView(view);
                return builder.create();
            }
        }, listener, false, null);
        // The tag "DialogFragmentHelper:insertshowProcol" differs from INSERT_TAG, so the protocol
        // dialog can be found apart from the others.
        proDialog.show(manager, INSERT_TAG + "showProcol");
    }

}
