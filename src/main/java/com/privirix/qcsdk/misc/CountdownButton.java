/*
 * Disables a button and counts down once a second on the UI thread, showing the seconds left, then
 * enables it again with the given text. The last bound button and the counter are shared between
 * disable and updateButton.
 */
package com.privirix.qcsdk.misc;

import android.os.Handler;
import android.widget.Button;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.activity.R;

import java.util.Locale;

/**
 * Handle button disable/recovery mechanism
 */
public final class CountdownButton
{
	public Button mButton;
	private int secondsLeft = 0;

	public void disable(final String recoverText, final int seconds) {
		CtxUtil.runOnUIThread(new Runnable() {
			@Override
			public void run() {
			   	if (null != mButton)
					mButton.setEnabled(seconds <= 0);
			   	secondsLeft = seconds;
				Handler timer = new Handler();
				Runnable r = new Runnable() {
					@Override
					public void run() {
						CtxUtil.runOnUIThread(new Runnable() {
							@Override
							public void run() {
								updateButton(mButton, recoverText);
								if (secondsLeft > 0) {
									secondsLeft--;
									// Reposts this tick. With seconds = 3 the button shows 3, 2
									// and 1; on the fourth tick the counter is 0, so recoverText
									// is restored and no further tick is posted.
									timer.postDelayed(this, 1000);
								}
							}
						});
					}
				};
				timer.post(r);
			}
		});
	}

	public void updateButton(Button btn, String normalText) {
		mButton = btn;
		if (null == mButton)
			return;
		if (secondsLeft <= 0) {
			mButton.setEnabled(true);
			mButton.setText(normalText);
		} else {
			mButton.setEnabled(false);
			String text = String.format(Locale.getDefault(), CtxUtil.getLocalizedString(R.string.qc_request_security_code_again), secondsLeft);
			mButton.setText(text);
		}
	}
}
