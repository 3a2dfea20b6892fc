/*
 * Stand-in for the login/payment SDK's splash (com.quicksdk.QuickSdkSplashActivity): a plain
 * full-screen view in the game's background colour, then onSplashStop after a short delay.
 */
package com.quicksdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public abstract class QuickSdkSplashActivity extends Activity {

	private static final long SPLASH_MILLIS = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = new View(this);
		view.setBackgroundColor(getBackgroundColor());
		setContentView(view);
		new Handler(Looper.getMainLooper()).postDelayed(this::onSplashStop, SPLASH_MILLIS);
	}

	public abstract int getBackgroundColor();

	public abstract void onSplashStop();
}
