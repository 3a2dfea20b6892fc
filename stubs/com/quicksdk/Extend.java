/*
 * Stand-in for the login/payment SDK's channel settings (com.quicksdk.Extend): no channel package
 * is here, so there are no extras and the channel type is 0.
 */
package com.quicksdk;

public class Extend {

	private static final Extend sInstance = new Extend();

	public static Extend getInstance() {
		return sInstance;
	}

	public String getExtrasConfig(String key) {
		return null;
	}

	public int getChannelType() {
		return 0;
	}
}
