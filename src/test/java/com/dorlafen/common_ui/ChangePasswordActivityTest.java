/*
 * Changes bob's password through ChangePasswordActivity while a ForumServer runs with bob signed
 * in by setUp. Success is checked on the screen, by the activity finishing with the
 * password_changed toast, and on the server, by logging in over ForumRequest with both passwords.
 * A wrong old password leaves the screen open and shows the server's refusal as a toast.
 */
package com.dorlafen.common_ui;

import android.widget.EditText;

import com.dorlafen.R;
import com.dorlafen.server_interface.ForumRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.forum.ForumServer;

import static com.dorlafen.ForumTestSupport.loginAs;
import static com.dorlafen.ForumTestSupport.startForum;
import static com.dorlafen.ForumTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {
	private ForumServer mserver;

	@Before
	public void setUp() throws Exception {
		mserver = startForum();
		loginAs("bob", "bob123");
	}

	@After
	public void tearDown() {
		mserver.stop();
	}

	/**
	 * Fills both fields and taps confirm. The request finishes in the background, so callers must
	 * waitFor its outcome.
	 */
	private ChangePasswordActivity change(String oldPassword, String newPassword) {
		ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.old_password_editText)).setText(oldPassword);
		((EditText) activity.findViewById(R.id.new_password_editText)).setText(newPassword);
		activity.findViewById(R.id.confirm_button).performClick();
		return activity;
	}

	@Test
	public void newPasswordSignsIn() throws Exception {
		final ChangePasswordActivity activity = change("bob123", "bob456");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
		assertEquals(activity.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
		// After the change the ok flag is true for the new password and false for the old one.
		assertTrue(ForumRequest.post("login", "userName", "bob", "password", "bob456").optBoolean("ok"));
		assertFalse(ForumRequest.post("login", "userName", "bob", "password", "bob123").optBoolean("ok"));
	}

	@Test
	public void wrongOldPasswordIsRefused() throws Exception {
		final ChangePasswordActivity activity = change("guess", "bob456");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The refusal is the only toast, so any toast ends the wait. Its text is compared
				// as a literal because it comes from the server's reply rather than a string
				// resource.
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals("wrong password", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}
}
