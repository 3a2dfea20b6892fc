/*
 * Stand-in for the login/payment SDK's Unity proxy activity (com.qk.unity.QuickUnityPlayerproxyActivity).
 * The SDK is a sign-in and billing service that cannot be had here, and no SDK server is reached:
 * sign-in makes a guest account, and billing answers unpaid. It keeps the members the project calls;
 * the order and role it is handed are kept where a test can read them.
 */
package com.qk.unity;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class QuickUnityPlayerproxyActivity extends Activity {

	protected UnityPlayer mUnityPlayer;

	private String gameObjectName;

	private String mUserId;

	/** The arguments of the last requestPay and requestUpdateRole calls. */
	public String[] lastPayArgs;
	public String[] lastRoleArgs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUnityPlayer = new UnityPlayer(this);
	}

	public void setUnityGameObjectName(String name) {
		gameObjectName = name;
	}

	public String getProductCode() {
		return "";
	}

	public String getProductKey() {
		return "";
	}

	/** The SDK cannot start without its product code and key. */
	public void doInit() {
		boolean ready = !getProductCode().isEmpty() && !getProductKey().isEmpty();
		callUnityFunc(ready ? "onInitSuccess" : "onInitFailed", "");
	}

	public void callUnityFunc(String funcName, String paramStr) {
		UnityPlayer.UnitySendMessage(gameObjectName, funcName, paramStr);
	}

	public void requestLogin() {
		mUserId = UUID.randomUUID().toString();
		Map<String, String> user = new HashMap<String, String>();
		user.put("userId", mUserId);
		user.put("userToken", UUID.randomUUID().toString());
		user.put("userName", "guest_" + mUserId.substring(0, 8));
		callUnityFunc("onLoginSuccess", new JSONObject(user).toString());
	}

	public String getUserId_2() {
		return mUserId;
	}

	public void requestLogout() {
		mUserId = null;
		callUnityFunc("onLogoutSuccess", "");
	}

	public void requestPay(String... order) {
		lastPayArgs = order;
		callUnityFunc("onPayFailed", "");
	}

	public void requestUpdateRole(String... role) {
		lastRoleArgs = role;
	}

	public boolean isChannelHasExitDialog() {
		return false;
	}

	public void requestExit() {
		callUnityFunc("onExitSuccess", "");
	}
}
