/*
 * Countdown that keeps a button unclickable while showing the seconds left, stores the remaining
 * milliseconds in LinkPhoneCustomDialog.time, and re-enables the button when it ends.
 */
package com.galnotra.sdk.uni.inde.dialog;

import android.os.CountDownTimer;
import android.widget.Button;

class CustomCountDownTimer extends CountDownTimer
{
	public Button button;
	public CustomCountDownTimer(long millisInFuture, long countDownInterval, Button button)
	{
		super(millisInFuture, countDownInterval);
		this.button = button;
	}

	@Override
	public void onTick(long millisUntilFinished)
	{
		button.setClickable(false);
		// Integer division floors the seconds, so 45900 ms shows 45.
		button.setText("重新发送(" + millisUntilFinished / 1000 + ")");
		LinkPhoneCustomDialog.time = millisUntilFinished;
	}

	@Override
	public void onFinish()
	{
		button.setText("重新获取");
		button.setClickable(true);
	}

}
