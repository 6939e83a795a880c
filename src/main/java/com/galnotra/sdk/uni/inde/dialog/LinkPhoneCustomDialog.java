/*
 * Dialog fragment that links a phone number by verification code. Tapping the code button runs
 * getVerificationCode, which checks the typed number with checkPhoneNumber and requests a code. A
 * successful request starts a 60-second CustomCountDownTimer on that button. Confirm then sends
 * the number and the code, and on "success" passes the number to the listener given to newInstance
 * and closes the dialog. The static time field, written on each timer tick, lets the next dialog's
 * onStart resume a running countdown.
 */
package com.galnotra.sdk.uni.inde.dialog;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galnotra.sdk.uni.inde.R;
import com.galnotra.sdk.uni.inde.common.CommonDialogFragment;
import com.galnotra.sdk.uni.inde.common.IDialogResultListener;
import com.galnotra.sdk.uni.inde.common.ToastUtil;
import com.galnotra.sdk.uni.inde.network.WrapHttpsHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkPhoneCustomDialog extends CommonDialogFragment
{
	private Button verificationCodeBtn;
	private TextView phoneNumIllegal;
	private Button confirmBtn;
	private EditText phoneNumInput;
	private EditText verificationCodeInput;
	/**
	 * Set by each newInstance call; the confirm callback reads the result listener through this
	 * field.
	 */
	private static LinkPhoneCustomDialog mInstance;
	private IDialogResultListener<String> mIDialogResultListener;
	/**
	 * mCountDownTimer is the fresh 60-second timer started after a successful code request;
	 * myCountDownTimer only resumes a countdown left over from an earlier dialog.
	 */
	private CustomCountDownTimer mCountDownTimer;
    public CustomCountDownTimer myCountDownTimer;
	
    /**
     * Milliseconds left on the last ticking countdown, shared by all instances; onFinish doesn't
     * update it, so it keeps the last tick value.
     */
    public static long time;
    /**
     * Number sent in the last code request; confirm prefers it over what is currently typed.
     */
    private String mPhoneNum;
    private String TAG = "LinkPhoneCustom";
	
	public static LinkPhoneCustomDialog newInstance(OnCallDialog onCallDialog, IDialogResultListener<String> iDialogResultListener, boolean cancelable, OnDialogCancelListener onDialogCancelListener) {
		mInstance = new LinkPhoneCustomDialog();
		mInstance.setCancelable(cancelable);
		mInstance.mCancelListener = onDialogCancelListener;
		mOnCallDialog = onCallDialog;
		mInstance.mIDialogResultListener = iDialogResultListener;
		return mInstance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
    	return super.onCreateDialog(savedInstanceState);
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
        confirmBtn = (Button) dialog.findViewById(R.id.btn_dialog_confirm);
        phoneNumInput = (EditText) dialog.findViewById(R.id.et_userName);
		verificationCodeInput = (EditText) dialog.findViewById(R.id.et_userCode);
		verificationCodeBtn = (Button) dialog.findViewById(R.id.btn_dialog_verification_code);
		expandViewTouchDelegate(verificationCodeBtn, 10, 10, 0, 0);

		phoneNumIllegal = (TextView) dialog.findViewById(R.id.tv_phone_num_illegal);
		// Stays hidden until a code is requested for an invalid number; tapping the number field
		// hides it again.
		phoneNumIllegal.setVisibility(View.INVISIBLE);

		// expand the view from edittext
		expandViewTouchDelegate(phoneNumInput, 10, 10, 0, 0);

		// resume a countdown still running from an earlier dialog
		if(time >1000&&time!=60000){
            myCountDownTimer = new CustomCountDownTimer(time, 1000, verificationCodeBtn);
            myCountDownTimer.start();
        }

        // new countDownTimer
        mCountDownTimer = new CustomCountDownTimer(60000, 1000, verificationCodeBtn);

		verificationCodeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				getVerificationCode();
			}
		});

		// Same paste as the code field: all clip items are joined and replace the whole text, and
		// the long press is consumed.
		phoneNumInput.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v)
			{
				ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				if (!(clipboard != null && clipboard.hasPrimaryClip()))
				{
					return true;
				}
				
				String result = "";
				ClipData clip = clipboard.getPrimaryClip();
				for (int index = 0; index < clip.getItemCount(); ++index )
				{
					CharSequence text = clip.getItemAt(index).coerceToText(getActivity());
					result = result + text;
				}

				phoneNumInput.setText(result);

				return true;
			}
		});

		// Same clipboard paste for the verification code field.
		verificationCodeInput.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v)
			{
				ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				if (!(clipboard != null && clipboard.hasPrimaryClip()))
				{
					return true;
				}
				
				String result = "";
				ClipData clip = clipboard.getPrimaryClip();
				for (int index = 0; index < clip.getItemCount(); ++index )
				{
					CharSequence text = clip.getItemAt(index).coerceToText(getActivity());
					result = result + text;
				}

				verificationCodeInput.setText(result);

				return true;
			}   	 	
		});

		phoneNumInput.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				phoneNumIllegal.setVisibility(View.INVISIBLE);
			}
		});

		phoneNumInput.addTextChangedListener(new TextWatcher()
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
				// a line break ends the phone number and moves on to the code field
				String input = s.toString();
				// Setting the cleaned text runs this watcher once more with no breaks, so focus
				// moves only on the pass that found one.
				if (input.indexOf("\r") >= 0 || input.indexOf("\n") >= 0)
				{
					input = input.replace("\r", "");
					input = input.replace("\n", "");
					phoneNumInput.setText(input);

					verificationCodeInput.requestFocus();
				}
			}
		});
    }

   public static boolean checkPhoneNumber(String phoneNum)
   {
       // matches() tests the whole string: exactly 11 digits starting with 1. "13800000000"
       // passes, while "1380000000" (10 digits) and "23800000000" fail.
       String telRegex = "^1[0-9]{10}$";
       boolean checkResult = false;
       Pattern pattern = Pattern.compile(telRegex);
       Matcher matcher = pattern.matcher(phoneNum);

       if (!matcher.matches())
       {
    	   checkResult = false;
       }
       else
       {
    	   checkResult = true;
       }
       return checkResult;
   }

    @Override
    public void onBtnConfirmClick() {
       // Sends mPhoneNum, which is set by a code request; if none was made here, the number typed.
       final String phoneNum = mPhoneNum != null ? mPhoneNum : phoneNumInput.getText().toString();
       // Only a null Editable skips the request; an empty code is still sent.
       if(verificationCodeInput.getText() != null){
           WrapHttpsHelper.getInstance().postVerificationCodeRequest(phoneNum, verificationCodeInput.getText().toString(), new IDialogResultListener<String>() {
               @Override
               public void onDataResult(final String result) {
            	   // Any result other than "success" counts as an error and leaves the dialog
            	   // open. "1102" shows the already-bound tip, and every other value shows a long
            	   // toast with the code-error text.
            	   if(!result.equals("success")){
                       if(getActivity() != null){
                       getActivity().runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                               if(result.equals("1102")){
                                   ToastUtil.getInstance().initToastUtil(getActivity(), R.string.dialog_verification_code_phone_has_bound);
                                   ToastUtil.getInstance().show();
                               }else {
                                   Toast.makeText(getActivity(), R.string.dialog_verification_code_error, Toast.LENGTH_LONG).show();
                               }
                           }
                       });
                       }

                   }else {
                	   // Reports the number that was verified, through the listener of the latest
                	   // newInstance call.
                	   mInstance.mIDialogResultListener.onDataResult(phoneNum);
                       // Dialog.dismiss may be called from any thread; a closed dialog is gone.
                       Dialog dialog = getDialog();
                       if (dialog != null) {
                           dialog.dismiss();
                       }
                   }

               }
           });
       }
    }

    private void getVerificationCode(){
       // Only a number that passes the check is saved to mPhoneNum and sent; otherwise the warning
       // label is shown and no request is made.
       if(checkPhoneNumber(phoneNumInput.getText().toString())){
    	   mPhoneNum = phoneNumInput.getText().toString();
           WrapHttpsHelper.getInstance().postPhoneNumRequest(mPhoneNum, new IDialogResultListener<String>() {
               @Override
               public void onDataResult(String result) {
            	   if("success".equals(result)){
                       if(getActivity() != null){
                           getActivity().runOnUiThread(new Runnable() {
                               @Override
                               public void run() {
                                   Toast.makeText(getActivity(),R.string.lilith_uni_inde_sdk_code_sending, Toast.LENGTH_LONG).show();
                               }
                           });

                           // The 60-second lock starts only when the request succeeded and the
                           // fragment still has an activity.
                           mCountDownTimer.start();
                       }
            	   }else if("1002".equals(result)){
                       if(getActivity() != null){
                           getActivity().runOnUiThread(new Runnable() {
                               @Override
                               public void run() {
                                   ToastUtil.getInstance().initToastUtil(getActivity(), R.string.lilith_uni_inde_sdk_get_verification_code_limite);
                                   ToastUtil.getInstance().show();

                               }
                           });
                       }

                   }else {
                       if(getActivity() != null){
                           getActivity().runOnUiThread(new Runnable() {
                               @Override
                               public void run() {
                                   ToastUtil.getInstance().initToastUtil(getActivity(), R.string.lilith_uni_inde_sdk_code_sending_error);
                                   ToastUtil.getInstance().show();

                               }
                           });



                       }
                   }

               }
           });
       }else {

           phoneNumIllegal.setVisibility(View.VISIBLE);


       }
    }
}
