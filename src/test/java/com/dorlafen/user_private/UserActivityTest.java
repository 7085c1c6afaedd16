/*
 * Stores a login directly, opens the user screen and checks that it shows the stored user name,
 * then that the logout button finishes the screen and clears the security key.
 */
package com.dorlafen.user_private;

import android.widget.TextView;

import com.dorlafen.R;
import com.dorlafen.common_utils.GlobalConfigure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {
	@Test
	public void showsTheUserAndSignsOut() {
		GlobalConfigure.getInstance().getConfigureService().setLogin("key", "dave", 7, "77", "token");
		UserActivity activity = Robolectric.buildActivity(UserActivity.class).setup().get();
		assertEquals("dave", ((TextView) activity.findViewById(R.id.username_textView)).getText().toString());
		activity.findViewById(R.id.logout_button).performClick();
		assertTrue(activity.isFinishing());
		// A null security key is the same state the wrong-password login test treats as not signed
		// in.
		assertNull(GlobalConfigure.getInstance().getConfigureService().getSecurityKey());
	}
}
