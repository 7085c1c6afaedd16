/*
 * Covers two ways the message page reports an IM sign-in problem with a toast: the IM server
 * kicking the signed-in account out, and a second sign-in started while the first is still
 * running. Both tests start the forum server and an IM server with one account, sign in, open the
 * message tab and wait until the IM session is up. tearDown only stops the forum server, so the
 * second test cleans up its own activity and IM session.
 */
package com.dorlafen.im;

import android.view.ViewGroup;

import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.im.ChatTestSupport;
import com.dorlafen.MainActivity;
import com.dorlafen.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.forum.ForumServer;

import static com.dorlafen.ForumTestSupport.loginAs;
import static com.dorlafen.ForumTestSupport.startForum;
import static com.dorlafen.ForumTestSupport.waitFor;

@RunWith(RobolectricTestRunner.class)
public class KickoutTest {
	private ForumServer mforum;

	@After
	public void tearDown() {
		mforum.stop();
	}

	@Test
	public void kickedOutTheMessagePageSaysSo() throws Exception {
		mforum = startForum();
		final ChatTestSupport im = new ChatTestSupport(2001);
		loginAs("alice", "alice123");
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.message_layout).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AuthService.getInstance().isLogin();
			}
		});
		// Kicking out 2001, the open id this session signed in with, must make the page show the
		// kickout hint.
		im.server.kickout(2001, "signed in elsewhere");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.getString(R.string.message_kickout_hint).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void signingInAgainWhileASignInRunsWarns() throws Exception {
		mforum = startForum();
		ChatTestSupport im = new ChatTestSupport(2001);
		loginAs("alice", "alice123");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity main = controller.get();
		main.findViewById(R.id.message_layout).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AuthService.getInstance().isLogin();
			}
		});
		// Signing out first lets the two loginIM calls below each start a fresh sign-in.
		AuthService.getInstance().logout();
		ViewGroup pages = (ViewGroup) main.findViewById(R.id.tabpager);
		MessageListView messages = null;
		// Finds the message page among the tab pager's children by its type rather than by a fixed
		// index.
		for (int i = 0; i < pages.getChildCount(); i++) {
			if (pages.getChildAt(i) instanceof MessageListView) {
				messages = (MessageListView) pages.getChildAt(i);
			}
		}
		// the server answers the first sign-in only once both calls are made
		synchronized (im.server) {
			messages.loginIM();
			messages.loginIM();
		}
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The expected toast is the failure text and the relogin warning joined by a
				// colon, which the second call must produce.
				return (main.getString(R.string.im_login_failed) + ":" + main.getString(R.string.message_relogin_warning))
						.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// the first sign-in still ends; leaving the app then closes its message view's listeners
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AuthService.getInstance().isLogin();
			}
		});
		controller.pause().stop().destroy();
		AuthService.getInstance().logout();
	}
}
