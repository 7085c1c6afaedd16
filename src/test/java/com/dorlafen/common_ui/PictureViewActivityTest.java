/*
 * Serves a picture from a local HTTP server started by the multi-picture test, opens the
 * single-picture viewer on its URL, and waits until the viewer's latest dialog is hidden. It then
 * checks the loaded image and that the close control finishes the activity.
 */
package com.dorlafen.common_ui;

import android.content.Intent;
import android.widget.ImageView;

import com.dorlafen.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static com.dorlafen.ForumTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PictureViewActivityTest {
	@Test
	public void showsOnePictureAndCloses() throws Exception {
		HttpServer pictures = MultiPictureViewActivityTest.startPictures();
		try {
			Intent intent = new Intent().putExtra("pictureurl", "http://127.0.0.1:" + pictures.getAddress().getPort() + "/one.png");
			final PictureViewActivity activity = Robolectric.buildActivity(PictureViewActivity.class, intent).setup().get();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return !ShadowDialog.getLatestDialog().isShowing();
				}
			});
			// Compares against the height of one.png as served, so a different or missing download
			// fails here.
			assertEquals(30, ((ImageView) activity.findViewById(R.id.picture_imageView)).getDrawable().getIntrinsicHeight());
			activity.findViewById(R.id.close_textView).performClick();
			assertTrue(activity.isFinishing());
		} finally {
			// Stopping with no delay inside finally frees the port even when an assertion above
			// fails.
			pictures.stop(0);
		}
	}
}
