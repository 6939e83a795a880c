/*
 * Dialog fragment where the user types a cdkey and submits it to the server through
 * WrapHttpsHelper. onStart finds the code field and wires two behaviours: paste on long press, and
 * stripping of line breaks. onBtnConfirmClick sends the text and turns the callback into toasts.
 * On a non-discount success it hands the returned item id to the listener given to newInstance and
 * closes the dialog. That listener is read through the static mInstance, which each newInstance
 * call overwrites, so it belongs to the most recently created dialog.
 */
package com.galnotra.sdk.uni.inde.dialog;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.galnotra.sdk.uni.inde.R;
import com.galnotra.sdk.uni.inde.common.CDkeyDialogResultListener;
import com.galnotra.sdk.uni.inde.common.CommonDialogFragment;
import com.galnotra.sdk.uni.inde.common.IDialogResultListener;
import com.galnotra.sdk.uni.inde.common.ToastUtil;
import com.galnotra.sdk.uni.inde.network.WrapHttpsHelper;

public class CdkeyCustomDialog extends CommonDialogFragment
{
	private TextView mErrorMsg;
	private TextView mCodeTextView;
	/**
	 * Set by each newInstance call; the confirm callback reads the result listener through this
	 * field rather than through the current object.
	 */
	private static CdkeyCustomDialog mInstance;
	private IDialogResultListener<String> mIDialogResultListener;
	private String TAG = "cdkeyCustomdialog";

	public static CdkeyCustomDialog newInstance(OnCallDialog onCallDialog, IDialogResultListener<String> iDialogResultListener, boolean cancelable, OnDialogCancelListener onDialogCancelListener)
	{
		mInstance = new CdkeyCustomDialog();
		mInstance.setCancelable(cancelable);
		mOnCallDialog = onCallDialog;
		mInstance.mIDialogResultListener = iDialogResultListener;
		return mInstance;
	}

	public CdkeyCustomDialog()
	{
		super();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		Dialog dialog = super.getDialog();
		if (null == dialog)
		{
			return ;
		}

		setRetainInstance(false);

		// Views are looked up here because the dialog exists only by onStart; when getDialog
		// returned null above, no listeners are attached.
		mCodeTextView = (TextView) dialog.findViewById(R.id.et_userCode);
		mCodeTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onEditTextClick();
			}
		});
		mCodeTextView.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{

				// A long press replaces the whole field with the clipboard text, made by coercing
				// every item of the primary clip to text and joining them in order. Returning true
				// consumes the event, even when the clipboard is empty.
				ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				if (!(clipboard != null && clipboard.hasPrimaryClip()))
				{
					return true;
				}

				String result = "";
				ClipData clip = clipboard.getPrimaryClip();
				for (int index = 0; index < clip.getItemCount(); ++index)
				{
					CharSequence text = clip.getItemAt(index).coerceToText(getActivity());
					result = result + text;
				}

				mCodeTextView.setText(result);
				return true;
			}
		});
		mCodeTextView.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// strip line breaks from the entered code
				String input = s.toString();
				// setText below fires this watcher again, but that pass finds no line breaks, so
				// it stops after one round; a pasted "AB\r\nCD" becomes "ABCD".
				if (input.indexOf("\r") >= 0 || input.indexOf("\n") >= 0)
				{
					input = input.replace("\r", "");
					input = input.replace("\n", "");
					mCodeTextView.setText(input);
				}
			}
		});
	}

	@Override
	public void onBtnConfirmClick()
	{
		super.onBtnConfirmClick();
		// An empty field makes no request and only re-enables the confirm button on the UI thread.
		final String cdkey = mCodeTextView.getText().toString();
		if (!cdkey.equals(""))
		{
			// Every view change in this callback is posted with runOnUiThread and skipped when the
			// fragment no longer has an activity.
			WrapHttpsHelper.getInstance().postCDKeyCodeRequest(cdkey, new CDkeyDialogResultListener()
			{
				@Override
				public void itemIdCheckCallBack(boolean status, boolean is_discount, int errorCode, String itemId)
				{
					if(status)
					{
						// A discount result shows its own tip and leaves the dialog open without
						// calling the listener; the success toast below is still shown for both
						// kinds of success.
						if(is_discount)
						{
							Log.i(TAG, "==== discount is here");
							if(getActivity()!=null)
							{
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ToastUtil.getInstance().initToastUtil(getActivity(),R.string.lilith_uni_inde_sdk_input_cdkey_discount);
										ToastUtil.getInstance().show();
									}
								});
							}
						}else{
							// Passes the item id to the listener of the latest newInstance call,
							// then closes the dialog.
							mInstance.mIDialogResultListener.onDataResult(itemId);
							// Dialog.dismiss may be called from any thread; a closed dialog is gone.
							Dialog dialog = getDialog();
							if (dialog != null) {
								dialog.dismiss();
							}
						}
						if(getActivity()!=null)
						{
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ToastUtil.getInstance().initToastUtil(getActivity(),R.string.lilith_uni_inde_sdk_cdkey_success);
									ToastUtil.getInstance().show();
								}
							});
						}
					}
					else
					{
						if(getActivity()!=null)
						{
							getActivity().runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{

								}
							});
						}
						// Maps the error code to a tip: 154 and 156 share one text, and any code
						// not listed keeps the general error text, so 999 shows the general tip.
						int tips = R.string.lilith_uni_inde_sdk_input_cdkey_code_error;
						switch (errorCode)
						{
							case 101:
								tips = R.string.lilith_uni_inde_sdk_input_cdkey_code_error_not_found;
								break;
							case 152:
								tips = R.string.lilith_uni_inde_sdk_input_cdkey_code_error_has_use;
								break;
							case 153:
								tips = R.string.lilith_uni_inde_sdk_input_cdkey_code_error_expired;
								break;
							case 154:
							case 156:
								tips = R.string.lilith_uni_inde_sdk_input_cdkey_code_error_channel;
								break;
							case 155:
								tips = R.string.lilith_uni_inde_sdk_input_cdkey_code_error_batch;
								break;
							default:
								break;
						}
						if(getActivity()!=null)
						{
							final int finalTips = tips;
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ToastUtil.getInstance().initToastUtil(getActivity(),finalTips);
									ToastUtil.getInstance().show();
									// Only failure paths re-enable confirm so the user can try
									// another code; success paths leave the button as it is.
									mConfirmBtn.setClickable(true);
								}
							});
						}
					}
				}
			});
		}else{
			if(getActivity()!=null)
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{

						mConfirmBtn.setClickable(true);
					}
				});
			}
			
		}
	}

	private void onEditTextClick()
	{
	}
}
