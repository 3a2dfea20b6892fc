/*
 * Connects string-named calls from the Unity side to the hosting proxy activity and returns a
 * string result to the caller. OnCallCSharp checks that the current Unity activity is a
 * QuickUnityPlayerproxyActivity, then dispatches on the method name. Pay and role-report calls
 * parse a JSON payload and forward its fields to that activity. Server id, product code and
 * product key come from an asset XML file that is parsed once into static state on first use.
 * SDKInit replays an init result cached by QYMainActivity, since init can finish before Unity asks
 * for it.
 */
package com.evvodex.SDK;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.qk.game.QYMainActivity;
import com.qk.unity.QuickUnityPlayerproxyActivity;
import com.unity3d.player.UnityPlayer;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class SDKClass {

	private static final String TAG = "QuickSDK_Bridge";

	/**
	 * Makes sure ensureConfigLoaded reads the asset at most once per process; it stays true even
	 * when loading fails.
	 */
	private static boolean sConfigLoaded = false;

	/**
	 * Set from the server_id element; it stays 0 when that element is absent, is not numeric, or
	 * the file can't be read.
	 */
	private static int sServerId = 0;

	/**
	 * Maps each server id attribute to {product_code, product_key}, read at index 0 and 1 by the
	 * getters; a repeated id replaces the earlier entry.
	 */
	private static final Map<Integer, String[]> sServerMap = new HashMap<Integer, String[]>();

	public static final String SERVER_CONFIG_FILE = "server_config.xml";


	/**
	 * Returns "false" only when there is no current activity or it is of the wrong type; unknown
	 * method names and caught exceptions both return "true".
	 */
	public static String OnCallCSharp(String method, String value) {
		try {
			Activity activity = UnityPlayer.currentActivity;
			if (activity == null) {
				Log.e(TAG, "OnCallCSharp error: currentActivity is null, method=" + method);
				return "false";
			}

			if (!(activity instanceof QuickUnityPlayerproxyActivity)) {
				Log.e(TAG, "OnCallCSharp error: activity is not QuickUnityPlayerproxyActivity, method=" + method);
				return "false";
			}

			QuickUnityPlayerproxyActivity proxyActivity = (QuickUnityPlayerproxyActivity) activity;

			switch (method) {
				case "SDKInit": {
					// The cached value is cleared after one replay, so a second SDKInit waits for
					// a fresh callback instead of getting the same result again.
					String cachedResult = QYMainActivity.getCachedInitResult();
					if (cachedResult != null) {
						QYMainActivity.clearCachedInitResult();
						String callbackStr = "OnInitializeCompleted!!$$!!" + cachedResult;
						Log.d(TAG, "SDKInit: replaying cached result: " + callbackStr);
						UnityPlayer.UnitySendMessage("SDK_Object", "OnPlatFormCall", callbackStr);
					} else {
						Log.d(TAG, "SDKInit: init in progress, waiting for callback");
					}
					return "true";
				}

				case "SDKLogin": {
					proxyActivity.requestLogin();
					return "true";
				}

				case "SDKLogout": {
					proxyActivity.requestLogout();
					return "true";
				}

				case "SDKPay": {
					return sdkPay(proxyActivity, value);
				}

				case "SetExtraData": {
					return setExtraData(proxyActivity, value);
				}

				case "GetProjPath": {
					return "QUICK_ANDROID";
				}

				case "GetAppID": {
					return "0";
				}

				case "GetServerID": {
					return String.valueOf(getServerID(activity));
				}

				case "GetProductCode": {
					return getProductCode(activity);
				}

				case "GetProductKey": {
					return getProductKey(activity);
				}

				case "SDKGetUserID": {
					// A null user id becomes an empty string, so Unity never receives null.
					String userId = proxyActivity.getUserId_2();
					return (userId != null) ? userId : "";
				}

				case "SDKGetUserNick": {
					return "";
				}

				case "SDKGetBundleID": {
					return activity.getPackageName();
				}

				case "SDKGetBundleVersion": {
					// Returns "1.0" if the package info lookup throws.
					try {
						return activity.getPackageManager().getPackageInfo(
								activity.getPackageName(), 0).versionName;
					} catch (Exception e) {
						return "1.0";
					}
				}

				case "SDKPauseGame": {
					return "true";
				}

				case "SDKExit": {
					proxyActivity.requestExit();
					return "true";
				}

				case "ExitAPP": {
					// Does not call the SDK; it sends the exit message straight back to SDK_Object
					// with an empty JSON payload.
					UnityPlayer.UnitySendMessage("SDK_Object", "OnPlatFormCall", "ShowExiApp!!$$!!{}");
					return "true";
				}

				case "RestartApplication": {
					Log.d(TAG, "RestartApplication: scheduling restart");
					// Schedules a relaunch about one second ahead and then ends the process; if
					// there is no launch intent, it falls back to an explicit intent for the
					// current activity class.
					android.content.pm.PackageManager pm = activity.getPackageManager();
					android.content.Intent intent = pm.getLaunchIntentForPackage(activity.getPackageName());
					if (intent == null) {
						intent = new android.content.Intent(activity, activity.getClass());
					}
					intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
							| android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
					int flags = android.app.PendingIntent.FLAG_CANCEL_CURRENT;
					// FLAG_IMMUTABLE is only added from API 23, the level where the flag exists.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
						flags |= android.app.PendingIntent.FLAG_IMMUTABLE;
					}
					android.app.PendingIntent pendingIntent = android.app.PendingIntent.getActivity(
							activity, 0, intent, flags);
					android.app.AlarmManager am = (android.app.AlarmManager) activity.getSystemService(
							Context.ALARM_SERVICE);
					if (am != null) {
						long triggerTime = System.currentTimeMillis() + 1000;
						// setExact throws SecurityException where exact alarms aren't allowed; the
						// fallback set() is inexact, so the relaunch may come later.
						try {
							am.setExact(android.app.AlarmManager.RTC, triggerTime, pendingIntent);
							Log.d(TAG, "RestartApplication: exact alarm scheduled at +1000ms");
						} catch (SecurityException e) {
							Log.w(TAG, "setExact denied, fallback to inexact set");
							am.set(android.app.AlarmManager.RTC, triggerTime, pendingIntent);
						}
					}
					// The process exits even when AlarmManager is null, in which case there is no
					// relaunch.
					System.exit(0);
					return "true";
				}

				default: {
					Log.w(TAG, "OnCallCSharp unknown method: " + method);
					return "true";
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "OnCallCSharp error: " + method, e);
			return "true";
		}
	}

	/**
	 * Missing JSON keys become empty strings, and amount defaults to "0" and fills two argument
	 * positions. roleCreateTime defaults to the current epoch millis. For example,
	 * {"goodsID":"g1","amount":"6"} sends g1 and "6","6". A null or invalid payload is logged and
	 * still returns "true".
	 */
	private static String sdkPay(QuickUnityPlayerproxyActivity proxyActivity, String value) {
		try {
			JSONObject json = new JSONObject(value);
			String amount = json.optString("amount", "0");
			proxyActivity.requestPay(
					json.optString("goodsID", ""),
					json.optString("goodsName", ""),
					json.optString("goodsDesc", ""),
					"",
					json.optString("cpOrderID", ""),
					"",
					json.optString("extrasParams", ""),
					amount,
					amount,
					"1",
					json.optString("serverName", ""),
					json.optString("serverID", ""),
					json.optString("gameRoleName", ""),
					json.optString("gameRoleID", ""),
					json.optString("gameRoleBalance", ""),
					json.optString("vipLevel", ""),
					json.optString("gameUserLevel", ""),
					json.optString("partyName", ""),
					json.optString("roleCreateTime",
							String.valueOf(System.currentTimeMillis()))
			);
		} catch (Exception e) {
			Log.e(TAG, "sdkPay error", e);
		}
		return "true";
	}

	/**
	 * Only reportType "1" sets the last argument to "true"; any other value, or a missing key,
	 * gives "false". Unlike sdkPay, roleCreateTime defaults to "".
	 */
	private static String setExtraData(QuickUnityPlayerproxyActivity proxyActivity, String value) {
		try {
			JSONObject json = new JSONObject(value);
			String reportType = json.optString("reportType", "0");
			boolean isCreated = "1".equals(reportType);

			proxyActivity.requestUpdateRole(
					json.optString("serverID", ""),
					json.optString("serverName", ""),
					json.optString("gameRoleName", ""),
					json.optString("gameRoleID", ""),
					json.optString("gameRoleBalance", ""),
					json.optString("vipLevel", ""),
					json.optString("gameUserLevel", ""),
					json.optString("partyName", ""),
					json.optString("roleCreateTime", ""),
					"",
					json.optString("gameRolePower", ""),
					json.optString("partyID", ""),
					"",
					"",
					json.optString("partyRoleID", ""),
					json.optString("partyRoleName", ""),
					json.optString("friendList", ""),
					isCreated ? "true" : "false"
			);
		} catch (Exception e) {
			Log.e(TAG, "setExtraData error", e);
		}
		return "true";
	}

	/**
	 * Synchronized so that concurrent first callers don't parse twice. Because the flag is set
	 * before the null check, a first call with a null context leaves serverId at 0 and the map
	 * empty for the rest of the process.
	 */
	private static synchronized void ensureConfigLoaded(Context context) {
		if (sConfigLoaded) {
			return;
		}
		sConfigLoaded = true;

		if (context == null) {
			return;
		}

		InputStream is = null;
		try {
			is = context.getAssets().open(SERVER_CONFIG_FILE);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");

			// Walks pull-parser events and acts only on START_TAG events for server_id and server.
			int eventType = parser.next();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					if ("server_id".equals(tag)) {
						try {
							sServerId = Integer.parseInt(parser.nextText().trim());
						} catch (Exception e) {
							sServerId = 0;
						}
					} else if ("server".equals(tag)) {
						String idStr = parser.getAttributeValue(null, "id");
						String productCode = parser.getAttributeValue(null, "product_code");
						String productKey = parser.getAttributeValue(null, "product_key");

						// A server entry that lacks any of the three attributes, or whose id is
						// not an integer, is skipped.
						if (idStr != null && productCode != null && productKey != null) {
							try {
								int serverId = Integer.parseInt(idStr.trim());
								sServerMap.put(serverId, new String[]{productCode, productKey});
							} catch (NumberFormatException e) {
								// ignore
							}
						}
					}
				}
				eventType = parser.next();
			}

			Log.d(TAG, "server_config.xml loaded, serverId=" + sServerId +
					", servers=" + sServerMap.size());
		} catch (Exception e) {
			// On a parse error, any values already parsed stay in place; on a missing file, the
			// defaults remain.
			Log.e(TAG, "ensureConfigLoaded: server_config.xml not found or parse error, use default serverId=0", e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ignored) {}
			}
		}
	}

	public static int getServerID(Context context) {
		ensureConfigLoaded(context);
		return sServerId;
	}

	/**
	 * Returns the platform's product code for the current serverId in server_config.xml, or an
	 * empty string when no entry matches.
	 */
	public static String getProductCode(Context context) {
		ensureConfigLoaded(context);
		// Only the entry whose id equals the single server_id can be reached. For example,
		// server_id 3 selects <server id="3" ...>, and with no match the result is "".
		String[] info = sServerMap.get(sServerId);
		return (info != null) ? info[0] : "";
	}

	/**
	 * Returns the platform's product key for the current serverId in server_config.xml, or an
	 * empty string when no entry matches.
	 */
	public static String getProductKey(Context context) {
		ensureConfigLoaded(context);
		String[] info = sServerMap.get(sServerId);
		return (info != null) ? info[1] : "";
	}
}
