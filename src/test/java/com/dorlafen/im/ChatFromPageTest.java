/*
 * Checks that a page's JavaScript call openConversationActivity opens a chat. The test starts the
 * forum server and an IM server with two accounts, signs in as the first account and opens the
 * message tab so the IM sign-in runs. It then feeds a prompt from the first tab's web view through
 * that view's chrome client and waits for a ChatActivity intent naming the other account. The main
 * activity and the IM session are torn down after the test.
 */
package com.dorlafen.im;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.im.ChatTestSupport;
import com.alibaba.wukong.im.Conversation;
import com.dorlafen.MainActivity;
import com.dorlafen.R;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import standin.forum.ForumServer;

import static com.dorlafen.ForumTestSupport.loginAs;
import static com.dorlafen.ForumTestSupport.startForum;
import static com.dorlafen.ForumTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatFromPageTest {
	private ForumServer mforum;
	/**
	 * Kept in a field so that tearDown can drive the main activity through pause, stop and
	 * destroy.
	 */
	private ActivityController<MainActivity> mmain;

	@After
	public void tearDown() {
		// leaving the app closes its message view, whose listeners would count later tests' messages
		mmain.pause().stop().destroy();
		AuthService.getInstance().logout();
		mforum.stop();
	}

	@Test
	public void aPageOpensAChatWithAPostsAuthor() throws Exception {
		mforum = startForum();
		new ChatTestSupport(2001, 2002);
		loginAs("alice", "alice123");
		mmain = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity main = mmain.get();
		WebView hot = ((PullToRefreshWebView) ((ViewGroup) main.findViewById(R.id.tabpager)).getChildAt(0)).getRefreshableView();
		// The wait that follows passes only once the message tab has signed in to IM.
		main.findViewById(R.id.message_layout).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AuthService.getInstance().isLogin();
			}
		});

		// The prompt text is the JSON call format: a function name plus its argument array, here
		// the open id and nickname that must end up in the chat intent.
		shadowOf(hot).getWebChromeClient().onJsPrompt(hot, hot.getUrl(),
				"{\"functionName\":\"openConversationActivity\",\"args\":[\"2002\",\"bob\"]}", "",
				new JsPromptResult(new JsResult.ResultReceiver() {
					@Override
					public void onJsResultComplete(JsResult result) {
					}
				}));
		// The chat is opened asynchronously, so the test polls for a started activity before
		// taking it.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(main).peekNextStartedActivity() != null;
			}
		});
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("bob", chat.getStringExtra("nickName"));
		assertEquals(2002, ((Conversation) chat.getSerializableExtra("conversation")).getOtherOpenId());
	}
}
