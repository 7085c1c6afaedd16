/*
 * Drives the IM features end to end through the main activity. A second IM account creates a
 * conversation and sends messages, and the tests follow them into the conversation list, the
 * unread count, the system notification and the chat screen, then back to the main screen's
 * message page and on to deletion. setUp gives each test a fresh forum server, an IM server with
 * two accounts and a signed-in first account; tearDown destroys the main activity, signs out of IM
 * and stops the forum server. The second test checks that two messages arriving in quick
 * succession in a new conversation are both counted.
 */
package com.dorlafen.im;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.im.ChatTestSupport;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.ConversationCache;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.base.IMService;
import com.dorlafen.MainActivity;
import com.dorlafen.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.concurrent.Callable;

import standin.forum.ForumServer;

import static com.dorlafen.ForumTestSupport.loginAs;
import static com.dorlafen.ForumTestSupport.startForum;
import static com.dorlafen.ForumTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	private ForumServer mforum;
	/**
	 * The IM side of the test: create opens a conversation and say sends a message in it,
	 * returning the message id.
	 */
	private ChatTestSupport mim;
	/**
	 * Each test must assign this field before tearDown runs, because tearDown dereferences it.
	 */
	private ActivityController<MainActivity> mmain;

	@Before
	public void setUp() throws Exception {
		mforum = startForum();
		mim = new ChatTestSupport(2001, 2002);
		loginAs("alice", "alice123");
	}

	@After
	public void tearDown() {
		// leaving the app closes its message view, whose listeners would count later tests' messages
		mmain.pause().stop().destroy();
		AuthService.getInstance().logout();
		mforum.stop();
	}

	/**
	 * Builds a fresh row view from the adapter and reads one TextView in it, so the result
	 * reflects the adapter's current data rather than a view already on screen.
	 */
	private static String text(ListView list, int row, int id) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void messagesArriveInTheListAndTheChat() throws Exception {
		mmain = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity main = mmain.get();
		main.findViewById(R.id.message_layout).performClick();
		// The conversation is created and written to from account 2002, which is why the chat rows
		// below show "2002: hi".
		final String cid = mim.create(2002, Conversation.ConversationType.CHAT, 2001L);
		mim.say(2002, cid, TextMessageManager.getInstance().buildTextMessage("hi"));

		final IMConversationListView conversations = (IMConversationListView) main.findViewById(R.id.im_conversation_listView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return conversations.getAdapter().getCount() == 1
						&& main.findViewById(R.id.message_hint_imageView).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("hi", text(conversations, 0, R.id.conversation_message_textView));
		// the server's count for the newly fetched conversation already holds "hi"
		assertEquals("1", text(conversations, 0, R.id.conversation_unread_textView));

		// the app is not in front here: the message is also notified, with the sender's nickname
		final NotificationManager notices = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(notices).getNotification(2002) != null;
			}
		});
		// Notifications are looked up using the sender's open id, 2002, as their id.
		Notification notice = shadowOf(notices).getNotification(2002);
		assertEquals("u2002:hi", notice.tickerText.toString());
		assertEquals(ChatActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

		// Clicking row 0 only records the chat intent; Robolectric does not run started
		// activities, so the test builds ChatActivity from that intent itself.
		conversations.performItemClick(null, 0, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		ActivityController<ChatActivity> chatController = Robolectric.buildActivity(ChatActivity.class, open).setup();
		final ChatActivity chat = chatController.get();
		final ListView messages = (ListView) chat.findViewById(R.id.chat_listView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Opening the chat must hide the main screen's unread hint while the chat's list
				// fills with the one earlier message.
				return messages.getAdapter().getCount() == 1 && main.findViewById(R.id.message_hint_imageView).getVisibility() == View.INVISIBLE;
			}
		});
		assertEquals("2002: hi", text(messages, 0, android.R.id.text1));

		((EditText) chat.findViewById(R.id.chat_editText)).setText("hello");
		chat.findViewById(R.id.send_button).performClick();
		// The next incoming message is sent only once the own message has become the second row,
		// which fixes the row order checked below.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return messages.getAdapter().getCount() == 2;
			}
		});
		mim.say(2002, cid, TextMessageManager.getInstance().buildTextMessage("again"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return messages.getAdapter().getCount() == 3;
			}
		});
		assertEquals(chat.getString(R.string.me) + ": hello", text(messages, 1, android.R.id.text1));
		assertEquals("2002: again", text(messages, 2, android.R.id.text1));

		// closing the chat hands its conversation back to the main screen's message page
		chat.finish();
		Intent back = shadowOf(chat).getNextStartedActivity();
		assertEquals(cid, back.getStringExtra("ConversationID"));
		// its message listener would clear the unread count of later tests' messages
		chatController.pause().stop().destroy();
		// Delivers the returned intent as if the main activity were brought back; this must select
		// page index 5 and clear the partner's notification.
		mmain.newIntent(back);
		assertEquals(5, ((ViewPager) main.findViewById(R.id.tabpager)).getCurrentItem());
		assertNull(shadowOf(notices).getNotification(2002));

		// long press, delete
		RoboMenuItem delete = new RoboMenuItem(0) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		};
		// The item carries group 99 and row 0; the wait below expects onContextItemSelected to
		// remove the conversation.
		delete.setGroupId(99);
		main.onContextItemSelected(delete);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return conversations.getAdapter().getCount() == 0;
			}
		});
	}

	/** Waits without running the main looper: the SDK's callbacks wait for it meanwhile. */
	private static void hold(Callable<Boolean> condition) throws Exception {
		// Polls every 5 ms for up to 10 seconds, then asserts once more so that a timeout fails as
		// an assertion instead of returning quietly.
		for (long end = System.currentTimeMillis() + 10000; !condition.call() && System.currentTimeMillis() < end; )
			Thread.sleep(5);
		assertTrue(condition.call());
	}

	@Test
	public void twoQuickMessagesFromANewPartnerCountTwo() throws Exception {
		mmain = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity main = mmain.get();
		main.findViewById(R.id.message_layout).performClick();
		// Waiting for the empty-list hint ensures the list has loaded before the partner's
		// conversation exists.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.getString(R.string.no_message_hint).equals(((TextView) main.findViewById(R.id.null_message_textView)).getText().toString());
			}
		});
		final String cid = mim.create(2002, Conversation.ConversationType.CHAT, 2001L);
		mim.say(2002, cid, TextMessageManager.getInstance().buildTextMessage("one"));
		// The SDK's cache is polled directly: the first message must have created the cached
		// conversation before the second is sent, and the second must be the latest message before
		// the list is read.
		final ConversationCache cache = IMService.getInstance().getConversationCache();
		hold(new Callable<Boolean>() {
			public Boolean call() {
				return cache.getCachedConversation(cid) != null;
			}
		});
		// Between the two messages the main looper never runs, so both are pending for the UI when
		// the list is checked, and the expected count is 2, not 1.
		final long second = mim.say(2002, cid, TextMessageManager.getInstance().buildTextMessage("two"));
		hold(new Callable<Boolean>() {
			public Boolean call() {
				Message latest = cache.getCachedConversation(cid).latestMessage();
				return latest != null && latest.messageId() == second;
			}
		});
		final IMConversationListView conversations = (IMConversationListView) main.findViewById(R.id.im_conversation_listView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return conversations.getAdapter().getCount() == 1 && "2".equals(text(conversations, 0, R.id.conversation_unread_textView));
			}
		});
		// A third message after the list has settled must raise the count to 3.
		mim.say(2002, cid, TextMessageManager.getInstance().buildTextMessage("three"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "3".equals(text(conversations, 0, R.id.conversation_unread_textView));
			}
		});
	}
}
