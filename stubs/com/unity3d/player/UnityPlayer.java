/*
 * Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer), which cannot be had
 * here: no engine runs. It keeps the members the project calls. UnitySendMessage logs each message
 * and keeps it, in order, so that the example console and the tests can read what Unity received.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

	public static Activity currentActivity;

	private static final List<String> sReceived = new ArrayList<String>();

	public UnityPlayer(Activity activity) {
		currentActivity = activity;
	}

	public static synchronized void UnitySendMessage(String gameObject, String method, String message) {
		Log.d("Unity", gameObject + "." + method + "(" + message + ")");
		// Unity would deliver this to the named object's method; here only the message text is
		// kept.
		sReceived.add(message);
	}

	/** The messages Unity received since the last call, in order. */
	public static synchronized List<String> takeMessages() {
		List<String> messages = new ArrayList<String>(sReceived);
		sReceived.clear();
		return messages;
	}

	/** No game scripts run here, so nothing consumes the key. */
	public boolean injectEvent(KeyEvent event) {
		return false;
	}
}
