/*
 * Tests the activity's side of the bridge. Launcher start-up goes through the splash into
 * QYMainActivity, and the init result is sent at launch and replayed once on SDKInit. SDK
 * callbacks passed to callUnityFunc are translated into Unity messages, and the back key is
 * handled.
 */
package com.qk.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;

import com.evvodex.SDK.SDKClass;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QYMainActivityTest {

	private QYMainActivity activity;

	@Before
	public void launch() {
		// The init result is cached statically, so it is cleared and old messages are drained
		// before launch. Each test then starts from a fresh launch message.
		QYMainActivity.clearCachedInitResult();
		UnityPlayer.takeMessages();
		activity = Robolectric.buildActivity(QYMainActivity.class).setup().get();
	}

	@Test
	public void launcherSplashOpensMainActivityAndFinishes() {
		Context context = RuntimeEnvironment.getApplication();
		Activity splash = Robolectric.buildActivity(QYSplashActivity.class,
				context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
		// Five seconds of idling is well past the stub splash's 1000 ms delay, so onSplashStop has
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(splash.isFinishing());
		assertEquals(QYMainActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void initResultIsSentAndReplayedOnceButPrivacyRefuseIsNotCached() {
		// The first SDKInit replays the cached SUCC and the second gets nothing, so the replay
		// happens once. The FAIL from privacy refusal is sent but not cached, so a later SDKInit
		// replays nothing.
		assertEquals(List.of("OnInitializeCompleted!!$$!!SUCC"), UnityPlayer.takeMessages());
		SDKClass.OnCallCSharp("SDKInit", "");
		assertEquals(List.of("OnInitializeCompleted!!$$!!SUCC"), UnityPlayer.takeMessages());
		SDKClass.OnCallCSharp("SDKInit", "");
		assertEquals(Collections.emptyList(), UnityPlayer.takeMessages());

		activity.callUnityFunc("onPrivaceRefuse", "");
		assertEquals(List.of("OnInitializeCompleted!!$$!!FAIL"), UnityPlayer.takeMessages());
		SDKClass.OnCallCSharp("SDKInit", "");
		assertEquals(Collections.emptyList(), UnityPlayer.takeMessages());
	}

	@Test
	public void sdkCallbacksMapToUnityMessages() throws Exception {
		UnityPlayer.takeMessages();
		// Each row gives a callback name, its parameter and the one message Unity should receive.
		// onLoginSuccess with an empty or non-JSON parameter is reported as a login FAIL.
		String[][] cases = {
				{"onLoginFailed", "", "OnLoginCompleted!!$$!!FAIL"},
				{"onLoginSuccess", "", "OnLoginCompleted!!$$!!FAIL"},
				{"onLoginSuccess", "not json", "OnLoginCompleted!!$$!!FAIL"},
				{"onLogoutSuccess", "", "OnLogout!!$$!!SUCC"},
				{"onPaySuccess", "", "OnPayResult!!$$!!SUCC"},
				{"onPayCancel", "", "OnPayResult!!$$!!CANCEL"},
				{"onPayFailed", "", "OnPayResult!!$$!!FAIL"},
				{"onExitSuccess", "", "OnExitResult!!$$!!{}"},
		};
		for (String[] c : cases) {
			activity.callUnityFunc(c[0], c[1]);
			assertEquals(c[0] + " " + c[1], List.of(c[2]), UnityPlayer.takeMessages());
		}
		activity.callUnityFunc("onPrivaceAgree", "");
		activity.callUnityFunc("onUnknown", "");
		assertEquals(Collections.emptyList(), UnityPlayer.takeMessages());

		// Switching accounts is reported as a login. userId, userToken and userName become uid,
		// token and username, channelcode is "0", customchannel is empty and a positive timeStamp
		// is added.
		activity.callUnityFunc("onSwitchAccountSuccess", "{\"userId\":\"u1\",\"userToken\":\"t1\",\"userName\":\"n1\"}");
		String message = UnityPlayer.takeMessages().get(0);
		assertTrue(message, message.startsWith("OnLoginCompleted!!$$!!"));
		JSONObject user = new JSONObject(message.substring("OnLoginCompleted!!$$!!".length()));
		assertEquals("u1", user.getString("uid"));
		assertEquals("t1", user.getString("token"));
		assertEquals("n1", user.getString("username"));
		assertEquals("0", user.getString("channelcode"));
		assertEquals("", user.getString("customchannel"));
		assertTrue(user.getLong("timeStamp") > 0);
	}

	@Test
	public void callbacksBeforeTheObjectIsNamedAreDropped() {
		UnityPlayer.takeMessages();
		// get() without setup() runs no lifecycle step, so onCreate has not run. The test expects
		// the callback to be dropped, not forwarded.
		Robolectric.buildActivity(QYMainActivity.class).get().callUnityFunc("onPaySuccess", "");
		assertEquals(Collections.emptyList(), UnityPlayer.takeMessages());
	}

	@Test
	public void backKeyWithoutChannelDialogFallsToAndroidDefault() {
		UnityPlayer.takeMessages();
		// In these stubs there is no channel exit dialog and injectEvent consumes nothing. The key
		// therefore reaches Android's default back handling, which finishes the activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertEquals(Collections.emptyList(), UnityPlayer.takeMessages());
	}
}
