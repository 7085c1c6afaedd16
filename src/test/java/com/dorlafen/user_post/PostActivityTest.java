/*
 * Publishes a post through PostActivity as a signed-in account and reads it back from the forum
 * with a posts request of kind mine. When opened with a page id and name, the activity posts into
 * that forum. When opened without them, it loads the forum list into a spinner and posts into the
 * selected forum.
 */
package com.dorlafen.user_post;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.dorlafen.R;
import com.dorlafen.common_utils.GlobalConfigure;
import com.dorlafen.server_interface.ForumRequest;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import standin.forum.ForumServer;

import static com.dorlafen.ForumTestSupport.loginAs;
import static com.dorlafen.ForumTestSupport.startForum;
import static com.dorlafen.ForumTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PostActivityTest {
	private ForumServer mserver;

	@Before
	public void setUp() throws Exception {
		mserver = startForum();
		loginAs("carol", "carol123");
	}

	@After
	public void tearDown() {
		mserver.stop();
	}

	/**
	 * The activity finishing is taken as the post having been accepted, so the read-back that
	 * follows sees it.
	 */
	private void publish(final PostActivity activity, String title) throws Exception {
		((EditText) activity.findViewById(R.id.title_editText)).setText(title);
		((EditText) activity.findViewById(R.id.content_editText)).setText("text of " + title);
		activity.findViewById(R.id.publish_button).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
	}

	/**
	 * Asks the server for the signed-in account's own posts using the stored security key; each
	 * test publishes once, so index 0 is that test's post.
	 */
	private JSONArray myPosts() {
		return ForumRequest.post("posts", "kind", "mine", "securityKey",
				GlobalConfigure.getInstance().getConfigureService().getSecurityKey()).optJSONArray("posts");
	}

	@Test
	public void postsIntoTheForumOfThePage() throws Exception {
		Intent intent = new Intent().putExtra("page_id", "3").putExtra("page_name", "Food");
		publish(Robolectric.buildActivity(PostActivity.class, intent).setup().get(), "Soup");
		assertEquals("Food", myPosts().getJSONObject(0).getString("forumName"));
		assertEquals("Soup", myPosts().getJSONObject(0).getString("title"));
	}

	@Test
	public void postsIntoThePickedForum() throws Exception {
		final PostActivity activity = Robolectric.buildActivity(PostActivity.class).setup().get();
		final Spinner forums = (Spinner) activity.findViewById(R.id.forum_spinner);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The forums load asynchronously, so the test waits until the spinner holds all
				// three before selecting one.
				return forums.getCount() == 3;
			}
		});
		forums.setSelection(1);
		publish(activity, "Hills");
		assertEquals("Travel", myPosts().getJSONObject(0).getString("forumName"));
	}
}
