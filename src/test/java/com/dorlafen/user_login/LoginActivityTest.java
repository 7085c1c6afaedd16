/*
 * Signs in through the login screen's fields and button against the forum server. A correct
 * password finishes the activity and stores the session: user name, user ID, IM open id, IM secret
 * token, a non-empty security key and the user's profile in storage. A wrong password keeps the
 * screen open, stores no security key and shows a toast with the login failure text followed by
 * the server's message.
 */
package com.dorlafen.user_login;

import android.widget.EditText;

import com.dorlafen.R;
import com.dorlafen.common_utils.ConfigureService;
import com.dorlafen.common_utils.GlobalConfigure;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.forum.ForumServer;

import static com.dorlafen.ForumTestSupport.startForum;
import static com.dorlafen.ForumTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	private ForumServer mserver;

	@Before
	public void setUp() throws Exception {
		mserver = startForum();
	}

	@After
	public void tearDown() {
		mserver.stop();
	}

	/**
	 * Only fills in the fields and clicks; the result arrives asynchronously, so each test waits
	 * for its own end condition.
	 */
	private LoginActivity signIn(String user, String password) {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.username_editText)).setText(user);
		((EditText) activity.findViewById(R.id.password_editText)).setText(password);
		activity.findViewById(R.id.login_button).performClick();
		return activity;
	}

	@Test
	public void signInStoresTheLogin() throws Exception {
		final LoginActivity activity = signIn("alice", "alice123");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
		ConfigureService cs = GlobalConfigure.getInstance().getConfigureService();
		assertEquals("alice", cs.getLoginUser());
		assertEquals(1001, cs.getLoginUserID());
		assertEquals("2001", cs.getIMOpenId());
		assertEquals("im-secret-alice", cs.getIMSecretToken());
		assertFalse(cs.getSecurityKey().isEmpty());
		// The profile is read back from storage by user name, so sign-in must have saved it there
		// and not only in the session.
		assertEquals(1, GlobalConfigure.getInstance().getStorageService().getUserInfo("alice").userSex);
	}

	@Test
	public void wrongPasswordKeepsTheScreenAndStoresNothing() throws Exception {
		final LoginActivity activity = signIn("alice", "nope");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Any toast ends the wait; its exact text is checked afterwards, so a different
				// message fails with a clear diff.
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertFalse(activity.isFinishing());
		assertNull(GlobalConfigure.getInstance().getConfigureService().getSecurityKey());
		assertEquals(activity.getString(R.string.login_fail) + ":wrong user name or password", ShadowToast.getTextOfLatestToast());
	}
}
