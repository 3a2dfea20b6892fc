/*
 * White-background splash screen that opens QYMainActivity when it stops and finishes itself, so
 * Back doesn't return to it.
 */
package com.qk.game;

import android.content.Intent;

import com.quicksdk.QuickSdkSplashActivity;

public class QYSplashActivity extends QuickSdkSplashActivity {

	@Override
	public int getBackgroundColor() {
		return android.graphics.Color.WHITE;
	}

	@Override
	public void onSplashStop() {
		Intent intent = new Intent(this, QYMainActivity.class);
		startActivity(intent);
		finish();
	}
}
