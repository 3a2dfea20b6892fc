/*
 * Unity host activity that sets SDK_Object as the callback object, starts SDK init in onCreate,
 * and sends the back key to the channel's exit dialog when the channel has one. It answers product
 * code and key from SDKClass's XML config. callUnityFunc maps SDK callback names to "Method" +
 * SPLIT_STR + "param" messages sent to SDK_Object.OnPlatFormCall, and caches the init outcome in a
 * static field for SDKClass to replay.
 */
package com.qk.game;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.evvodex.SDK.SDKClass;
import com.quicksdk.Extend;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class QYMainActivity extends MainActivity {

	private static final String TAG = "QYMain";
	private static final String SPLIT_STR = "!!$$!!";
	private static final String SDK_OBJECT_NAME = "SDK_Object";
	private static final String PLATFORM_CALLBACK_METHOD = "OnPlatFormCall";

	/**
	 * Holds "SUCC" or "FAIL" until SDKClass's SDKInit reads and clears it; it is static, so the
	 * value outlives the activity instance.
	 */
	private static String sCachedInitResult = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before doInit, because callUnityFunc drops every callback while the object name is
		// unset.
		setUnityGameObjectName(SDK_OBJECT_NAME);
		Log.d(TAG, "QYMainActivity onCreate, gameObjectName set to " + SDK_OBJECT_NAME);

		doInit();
		Log.d(TAG, "doInit called in onCreate, serverId=" +
				SDKClass.getServerID(this));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && isChannelHasExitDialog()) {
			requestExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		if (isChannelHasExitDialog()) {
			requestExit();
			return;
		}
		// Sends a down/up back-key pair to Unity; default handling runs only when Unity does not
		// consume the down event.
		if (mUnityPlayer != null) {
			boolean consumed = mUnityPlayer.injectEvent(
					new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			mUnityPlayer.injectEvent(
					new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			if (consumed) {
				return;
			}
		}
		super.onBackPressed();
	}

	@Override
	public String getProductCode() {
		return SDKClass.getProductCode(this);
	}

	@Override
	public String getProductKey() {
		return SDKClass.getProductKey(this);
	}

	public static String getCachedInitResult() {
		return sCachedInitResult;
	}

	public static void clearCachedInitResult() {
		sCachedInitResult = null;
	}

	@Override
	public void callUnityFunc(String funcName, String paramStr) {
		if (!hasSetGameObjectName()) {
			Log.w(TAG, "callUnityFunc skipped: gameObjectName not set yet, funcName=" + funcName);
			return;
		}

		String projectMethod;
		String projectParam;

		if ("onInitSuccess".equals(funcName)) {
			projectMethod = "OnInitializeCompleted";
			projectParam = "SUCC";
			// The result is cached as well as sent, so an SDKInit call that arrives later still
			// receives it.
			sCachedInitResult = "SUCC";
		} else if ("onInitFailed".equals(funcName)) {
			projectMethod = "OnInitializeCompleted";
			projectParam = "FAIL";
			sCachedInitResult = "FAIL";
		} else if ("onLoginSuccess".equals(funcName)) {
			projectMethod = "OnLoginCompleted";
			projectParam = convertLoginJson(paramStr);
		} else if ("onSwitchAccountSuccess".equals(funcName)) {
			projectMethod = "OnLoginCompleted";
			projectParam = convertLoginJson(paramStr);
		} else if ("onLoginFailed".equals(funcName)) {
			projectMethod = "OnLoginCompleted";
			projectParam = "FAIL";
		} else if ("onLogoutSuccess".equals(funcName)) {
			projectMethod = "OnLogout";
			projectParam = "SUCC";
		} else if ("onPaySuccess".equals(funcName)) {
			projectMethod = "OnPayResult";
			projectParam = "SUCC";
		} else if ("onPayCancel".equals(funcName)) {
			projectMethod = "OnPayResult";
			projectParam = "CANCEL";
		} else if ("onPayFailed".equals(funcName)) {
			projectMethod = "OnPayResult";
			projectParam = "FAIL";
		} else if ("onExitSuccess".equals(funcName)) {
			projectMethod = "OnExitResult";
			projectParam = "{}";
		} else if ("onPrivaceAgree".equals(funcName)) {
			Log.d(TAG, "privacy agreed, init already called in onCreate");
			return;
		} else if ("onPrivaceRefuse".equals(funcName)) {
			Log.d(TAG, "privacy refused");
			projectMethod = "OnInitializeCompleted";
			projectParam = "FAIL";
		} else {
			Log.d(TAG, "callUnityFunc ignored: " + funcName);
			return;
		}

		// For example, onPaySuccess produces "OnPayResult" + SPLIT_STR + "SUCC".
		String value = projectMethod + SPLIT_STR + projectParam;
		Log.d(TAG, "callUnityFunc forward: " + funcName + " -> " + value);
		UnityPlayer.UnitySendMessage(SDK_OBJECT_NAME, PLATFORM_CALLBACK_METHOD, value);
	}

	/**
	 * Reads the gameObjectName field two superclasses up from the runtime class, so this depends
	 * on how deep the class hierarchy is. Any reflection failure returns true, so forwarding is
	 * not blocked.
	 */
	private boolean hasSetGameObjectName() {
		try {
			Field f = getClass().getSuperclass().getSuperclass()
					.getDeclaredField("gameObjectName");
			f.setAccessible(true);
			String name = (String) f.get(this);
			return name != null && !name.isEmpty();
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Maps userId, userToken and userName to uid, token and username, and adds the current millis
	 * as timeStamp. channelcode comes from the "channel" extras entry, or from the numeric channel
	 * type when that entry is empty. Null, empty or invalid input yields "FAIL".
	 */
	private String convertLoginJson(String userInfo) {
		try {
			if (userInfo == null || userInfo.isEmpty()) {
				Log.w(TAG, "convertLoginJson: paramStr is null or empty");
				return "FAIL";
			}

			JSONObject official = new JSONObject(userInfo);
			JSONObject simplified = new JSONObject();
			simplified.put("uid",        official.optString("userId", ""));
			simplified.put("token",      official.optString("userToken", ""));
			simplified.put("timeStamp",  String.valueOf(System.currentTimeMillis()));
			simplified.put("username",   official.optString("userName", ""));

			String channelCode = Extend.getInstance().getExtrasConfig("channel");
			if (channelCode == null || channelCode.isEmpty()) {
				channelCode = String.valueOf(Extend.getInstance().getChannelType());
			}
			simplified.put("channelcode", channelCode);
			simplified.put("customchannel", "");

			return simplified.toString();
		} catch (Exception e) {
			Log.e(TAG, "convertLoginJson error: " + e.getMessage());
			return "FAIL";
		}
	}
}
