/*
 * Lets a person play Unity's side by hand. main runs this class through JUnitCore so that run
 * executes under Robolectric's Android environment. run follows the launcher path: it starts the
 * splash, lets its delay pass and starts the activity the splash opened. It then reads standard
 * input line by line until end of input, printing after each line only the messages Unity received
 * since the last print.
 */
package com.qk.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.evvodex.SDK.SDKClass;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric (Android's part) and plays Unity's part from typed lines:
 * "METHOD" or "METHOD VALUE" calls SDKClass.OnCallCSharp as Unity's C# does; "back" presses the
 * back key on the main activity. Prints each answer and what Unity received.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityConsole {

	public static void main(String[] args) {
		// Calling run directly would skip RobolectricTestRunner and leave no Android environment,
		// so the class is run as a test instead.
		Result result = JUnitCore.runClasses(UnityConsole.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// The exit status is 0 only if the session ended without failure, so a script can test it.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity splash = start(launch);
		// The idle time exceeds the stub splash's 1000 ms delay, so the splash has started the
		// main activity by now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		System.out.println("splash finished: " + splash.isFinishing());
		Activity main = start(shadowOf(splash).getNextStartedActivity());
		printUnity();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			line = line.trim();
			if (line.isEmpty()) {
				continue;
			}
			System.out.println("> " + line);
			if (line.equals("back")) {
				main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				System.out.println("main activity finishing: " + main.isFinishing());
			} else {
				// The line is split at most once, so the value can contain spaces. For example,
				// "SDKPay {\"amount\": \"6\"}" calls SDKPay with the whole JSON text.
				String[] parts = line.split(" ", 2);
				System.out.println("returned: " + SDKClass.OnCallCSharp(parts[0], parts.length > 1 ? parts[1] : ""));
			}
			printUnity();
		}
	}

	@SuppressWarnings("unchecked")
	private static Activity start(Intent intent) throws ClassNotFoundException {
		// The activity class is loaded from the intent's component name, so whichever activity the
		// splash chose is built.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		System.out.println("started " + type.getSimpleName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void printUnity() {
		// takeMessages empties the list, so each print shows only the new messages.
		for (String message : UnityPlayer.takeMessages()) {
			System.out.println("Unity received: " + message);
		}
	}
}
