/*
 * Checks the floating pencil that opens the post editor. On MainActivity it requires a signed-in
 * user and otherwise starts LoginActivity for a result. On a ForumPostActivity it passes the
 * forum's id and name to PostActivity. Login is set directly with setLogin and fixed values, so no
 * server runs here.
 */
package com.dorlafen;

import android.content.Intent;
import android.os.Looper;
import android.widget.PopupWindow;

import com.dorlafen.common_ui.FloatPencilView;
import com.dorlafen.common_utils.GlobalConfigure;
import com.dorlafen.h5_activity.ForumPostActivity;
import com.dorlafen.user_login.LoginActivity;
import com.dorlafen.user_post.PostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WritePostTest {
	/** The floating pencil shows half a second after the screen resumes. */
	private static FloatPencilView pencil() {
		// Advancing the clock by 600 ms runs the pencil's delayed show. The latest popup window is
		// then the pencil.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return (FloatPencilView) popup.getContentView();
	}

	@Test
	public void thePencilSignsInFirstThenWrites() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		pencil().performClick();
		// The sign-in screen is started for a result, so it is read with
		// getNextStartedActivityForResult rather than getNextStartedActivity.
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

		GlobalConfigure.getInstance().getConfigureService().setLogin("key", "dave", 7, "77", "token");
		// The login is set before a new MainActivity is built and resumed, and that new pencil
		// then opens the editor.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		pencil().performClick();
		assertEquals(PostActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void aForumPageWritesIntoItsForum() {
		GlobalConfigure.getInstance().getConfigureService().setLogin("key", "dave", 7, "77", "token");
		Intent intent = new Intent().putExtra("html_file", "forum").putExtra("forum_id", "2").putExtra("forum_name", "Travel");
		ForumPostActivity forum = Robolectric.buildActivity(ForumPostActivity.class, intent).setup().get();
		pencil().performClick();
		// Here the editor is started without a result, and the forum_id and forum_name extras come
		// back as page_id and page_name.
		Intent write = shadowOf(forum).getNextStartedActivity();
		assertEquals(PostActivity.class.getName(), write.getComponent().getClassName());
		assertEquals("2", write.getStringExtra("page_id"));
		assertEquals("Travel", write.getStringExtra("page_name"));
	}
}
