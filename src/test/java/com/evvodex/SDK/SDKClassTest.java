/*
 * Tests SDKClass.OnCallCSharp, which takes a method name and a string value and answers with a
 * string, under Robolectric with a running QYMainActivity. Each test checks up to three results:
 * the returned string, the messages the UnityPlayer stub collected, and the argument arrays the
 * proxy stub recorded for pay and role calls. The stub's message list is static and outlives each
 * test, so every test drains it before the step it checks.
 */
package com.evvodex.SDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.qk.game.QYMainActivity;
import com.qk.game.QYSplashActivity;
import com.unity3d.player.UnityPlayer;

import java.security.Permission;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SDKClassTest {

	private QYMainActivity activity;

	@Before
	public void launch() {
		// setup() runs create, start and resume, and launching already sends an init message.
		// Draining it here leaves each test only the messages its own calls cause.
		activity = Robolectric.buildActivity(QYMainActivity.class).setup().get();
		UnityPlayer.takeMessages();
	}

	/** A JSON object whose every value is its own key. */
	private static JSONObject fields(String... keys) throws Exception {
		// Because each value equals its key, an expected argument array reads as a map of which
		// JSON field lands at which position, and an empty string marks a position that no field
		// fills.
		JSONObject json = new JSONObject();
		for (String key : keys) {
			json.put(key, key);
		}
		return json;
	}

	@Test
	public void loginSendsTheMappedUserWhoseIdSDKGetUserIDGives() throws Exception {
		// The stub's requestLogin invents a random user, so the test cannot know the uid in
		// advance. It checks only that the forwarded user carries a non-empty token and that
		// SDKGetUserID answers with the same uid.
		assertEquals("true", SDKClass.OnCallCSharp("SDKLogin", ""));
		String message = UnityPlayer.takeMessages().get(0);
		assertTrue(message, message.startsWith("OnLoginCompleted!!$$!!{"));
		JSONObject user = new JSONObject(message.substring("OnLoginCompleted!!$$!!".length()));
		assertFalse(user.getString("token").isEmpty());
		assertEquals(user.getString("uid"), SDKClass.OnCallCSharp("SDKGetUserID", ""));
	}

	@Test
	public void logoutSendsSuccAndLeavesNoUserID() {
		// Logging in first means the logout has a user to clear. Draining the login message leaves
		// only the logout message to compare.
		SDKClass.OnCallCSharp("SDKLogin", "");
		UnityPlayer.takeMessages();
		assertEquals("true", SDKClass.OnCallCSharp("SDKLogout", ""));
		assertEquals(List.of("OnLogout!!$$!!SUCC"), UnityPlayer.takeMessages());
		assertEquals("", SDKClass.OnCallCSharp("SDKGetUserID", ""));
	}

	@Test
	public void payHandsEachOrderFieldToItsPlace() throws Exception {
		// The 15 fields become 19 arguments. Positions 3 and 5 are blank, amount is passed twice
		// at 7 and 8, a literal "1" sits at 9, and the role fields fill 10 to 18.
		SDKClass.OnCallCSharp("SDKPay", fields("goodsID", "goodsName", "goodsDesc", "cpOrderID",
				"extrasParams", "amount", "serverName", "serverID", "gameRoleName", "gameRoleID",
				"gameRoleBalance", "vipLevel", "gameUserLevel", "partyName", "roleCreateTime").toString());
		assertArrayEquals(new String[] {"goodsID", "goodsName", "goodsDesc", "", "cpOrderID", "",
				"extrasParams", "amount", "amount", "1", "serverName", "serverID", "gameRoleName",
				"gameRoleID", "gameRoleBalance", "vipLevel", "gameUserLevel", "partyName",
				"roleCreateTime"}, activity.lastPayArgs);
		// The stub's requestPay always reports onPayFailed, so FAIL is the only result this can
		// show.
		assertEquals(List.of("OnPayResult!!$$!!FAIL"), UnityPlayer.takeMessages());
	}

	@Test
	public void payDefaultsRoleCreateTimeToNowAndOnlyLogsBadJson() {
		long before = System.currentTimeMillis();
		// No roleCreateTime is given, so position 18 must be a millisecond time taken between the
		// two clock reads.
		SDKClass.OnCallCSharp("SDKPay", "{\"amount\":\"6\"}");
		long roleCreateTime = Long.parseLong(activity.lastPayArgs[18]);
		assertTrue(roleCreateTime >= before && roleCreateTime <= System.currentTimeMillis());

		// Clearing the recorded arguments lets a null afterwards prove that requestPay was never
		// reached.
		activity.lastPayArgs = null;
		UnityPlayer.takeMessages();
		// Bad JSON still answers "true"; the test expects no pay request and no message, only a
		// log line.
		assertEquals("true", SDKClass.OnCallCSharp("SDKPay", "not json"));
		assertNull(activity.lastPayArgs);
		assertEquals(Collections.emptyList(), UnityPlayer.takeMessages());
	}

	@Test
	public void roleReportHandsEachFieldToItsPlaceAndOnlyType1IsNew() throws Exception {
		// The 14 fields plus reportType become 18 arguments. Positions 9, 12 and 13 stay blank,
		// and position 17 holds the new-role flag.
		JSONObject role = fields("serverID", "serverName", "gameRoleName", "gameRoleID",
				"gameRoleBalance", "vipLevel", "gameUserLevel", "partyName", "roleCreateTime",
				"gameRolePower", "partyID", "partyRoleID", "partyRoleName", "friendList");
		assertEquals("true", SDKClass.OnCallCSharp("SetExtraData", role.put("reportType", "1").toString()));
		assertArrayEquals(new String[] {"serverID", "serverName", "gameRoleName", "gameRoleID",
				"gameRoleBalance", "vipLevel", "gameUserLevel", "partyName", "roleCreateTime", "",
				"gameRolePower", "partyID", "", "", "partyRoleID", "partyRoleName", "friendList",
				"true"}, activity.lastRoleArgs);

		// Only reportType "1" gives "true" at position 17. Here "2" gives "false" even though
		// every other field is missing.
		SDKClass.OnCallCSharp("SetExtraData", "{\"reportType\":\"2\"}");
		assertEquals("false", activity.lastRoleArgs[17]);
	}

	@Test
	public void serverConfigComesFromTheShippedFile() {
		// The stub's getProductCode and getProductKey both return empty strings, so these
		// non-empty answers are not the base-class values.
		assertEquals("1", SDKClass.OnCallCSharp("GetServerID", ""));
		assertEquals("00000000000000000000000000000001", SDKClass.OnCallCSharp("GetProductCode", ""));
		assertEquals("00000001", SDKClass.OnCallCSharp("GetProductKey", ""));
	}

	@Test
	public void plainAnswers() {
		assertEquals("QUICK_ANDROID", SDKClass.OnCallCSharp("GetProjPath", ""));
		assertEquals("0", SDKClass.OnCallCSharp("GetAppID", ""));
		assertEquals("", SDKClass.OnCallCSharp("SDKGetUserNick", ""));
		assertEquals("com.draletro.qiyuan", SDKClass.OnCallCSharp("SDKGetBundleID", ""));
		assertEquals("1001", SDKClass.OnCallCSharp("SDKGetBundleVersion", ""));
		assertEquals("true", SDKClass.OnCallCSharp("SDKPauseGame", ""));
	}

	@Test
	public void exitAndExitAppSendTheirMessages() {
		// Both calls are made before draining, so the list also checks the order of the two
		// messages.
		SDKClass.OnCallCSharp("SDKExit", "");
		SDKClass.OnCallCSharp("ExitAPP", "");
		assertEquals(List.of("OnExitResult!!$$!!{}", "ShowExiApp!!$$!!{}"), UnityPlayer.takeMessages());
	}

	@Test
	public void restartSetsAnAlarmForTheLaunchIntentThenExits() {
		// A one-element array lets the anonymous SecurityManager record the exit status from
		// inside its method.
		int[] exitStatus = {-1};
		SecurityManager previous = System.getSecurityManager();
		// checkExit records the status and throws, so System.exit cannot stop the test JVM. The
		// empty checkPermission lets every other check pass, including putting the previous
		// manager back in the finally block.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				exitStatus[0] = status;
				throw new SecurityException("exit refused in the test");
			}
		});
		long before = System.currentTimeMillis();
		String answer;
		try {
			answer = SDKClass.OnCallCSharp("RestartApplication", "");
		} finally {
			System.setSecurityManager(previous);
		}
		// "true" comes back even though the exit was refused, so the thrown SecurityException did
		// not escape OnCallCSharp.
		assertEquals("true", answer);
		assertEquals(0, exitStatus[0]);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(
				(AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.getType());
		// The alarm must fire about one second after the call. Its time is bounded by the clock
		// read before the call plus 1000 ms and the clock read after it plus 1000 ms.
		assertTrue(alarm.getTriggerAtMs() >= before + 1000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 1000);
		// The saved intent names the splash activity, so a restart goes through the launcher's
		// path again.
		assertEquals(QYSplashActivity.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void guardAnswersFalseWithoutTheProxyAndTrueForAnUnknownMethod() {
		// An unknown name still answers "true"; only a missing proxy answers "false".
		assertEquals("true", SDKClass.OnCallCSharp("NoSuchMethod", ""));
		// A splash activity is not a QuickUnityPlayerproxyActivity subclass, so it counts as
		// having no proxy, just as null does.
		UnityPlayer.currentActivity = Robolectric.buildActivity(QYSplashActivity.class).get();
		assertEquals("false", SDKClass.OnCallCSharp("SDKLogin", ""));
		UnityPlayer.currentActivity = null;
		assertEquals("false", SDKClass.OnCallCSharp("SDKLogin", ""));
		assertEquals(Collections.emptyList(), UnityPlayer.takeMessages());
	}
}
