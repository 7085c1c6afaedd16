package com.dorlafen;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.wukong.auth.AuthService;
import com.dorlafen.common_ui.SettingActivity;
import com.dorlafen.common_utils.GlobalConfigure;
import com.dorlafen.user_login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import standin.forum.ForumServer;
import standin.im.ImServer;

import static com.dorlafen.ForumTestSupport.startForum;
import static com.dorlafen.ForumTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignInOutTest {
	private ForumServer mforum;

	@Before
	public void setUp() throws Exception {
		mforum = startForum();
		ImServer.start();
	}

	@After
	public void tearDown() {
		mforum.stop();
	}

	@Test
	public void theMainScreenFollowsSignInAndSignOut() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity activity = main.get();
		main.pause().stop();

		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.username_editText)).setText("alice");
		((EditText) login.findViewById(R.id.password_editText)).setText("alice123");
		login.findViewById(R.id.login_button).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		main.restart().start().resume();
		assertEquals("alice", ((TextView) activity.findViewById(R.id.username_textView)).getText().toString());
		// the message page checks the IM registration on the forum site, then signs in to IM
		activity.findViewById(R.id.message_layout).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AuthService.getInstance().isLogin() && activity.getString(R.string.no_message_hint).equals(
						((TextView) activity.findViewById(R.id.null_message_textView)).getText().toString());
			}
		});
		assertTrue(GlobalConfigure.getInstance().getConfigureService().getIsRegisterIM());

		main.pause().stop();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		ListView rows = (ListView) settings.findViewById(R.id.setting_listView);
		assertEquals(3, rows.getAdapter().getCount());
		rows.getAdapter().getView(2, null, rows).performClick();
		assertNull(GlobalConfigure.getInstance().getConfigureService().getSecurityKey());
		main.restart().start().resume();
		assertNull(activity.findViewById(R.id.username_textView));
		assertFalse(AuthService.getInstance().isLogin());
	}
}
