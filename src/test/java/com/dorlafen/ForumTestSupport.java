/*
 * Shared helpers for tests that use ForumServer: start it, sign in directly over ForumRequest, and
 * poll until background work finishes. Screens call the site off the main thread and post their
 * results back, so a waiting test has to alternate between sleeping and draining the main looper.
 */
package com.dorlafen;

import android.os.Looper;

import com.dorlafen.common_utils.GlobalConfigure;
import com.dorlafen.server_interface.ForumRequest;

import org.json.JSONObject;


import java.util.concurrent.Callable;

import standin.forum.ForumServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the forum stand-in on the site URL's port and runs the main looper until a condition
 * holds (the screens call the site on their own threads).
 */
public class ForumTestSupport {
	public static ForumServer startForum() throws Exception {
		return ForumServer.start(18080);
	}

	/**
	 * Signs in on the stand-in and stores the login as LoginActivity does.
	 */
	public static void loginAs(String user, String password) {
		// Missing reply fields become "" or 0 through optString and optInt rather than throwing,
		// so a failed login still stores a login with empty values.
		JSONObject a = ForumRequest.post("login", "userName", user, "password", password);
		GlobalConfigure.getInstance().getConfigureService().setLogin(a.optString("securityKey"), user,
				a.optInt("uid"), a.optString("imOpenId"), a.optString("imSecretToken"));
	}

	/**
	 * Polls for up to 10 seconds in 10 ms steps, idling the main looper each round so posted
	 * results are delivered. The final assert checks the condition once more, so a timeout fails
	 * the test.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}
}
