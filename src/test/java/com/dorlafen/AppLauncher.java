/*
 * Renders the app's launcher screen to a PNG under Robolectric's native graphics while a
 * ForumServer answers its requests. The server is started before the activity, so the screen's
 * first site calls have something to reach, and it is stopped in finally even when rendering
 * throws. Nothing attaches the decor view to a display, so it is measured and laid out by hand at
 * 1080x1920, and the bitmap is drawn at that same size.
 */
package com.dorlafen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.forum.ForumServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its manifest does (Application, then the launcher MainActivity) with the forum
 * stand-in running, and writes the main screen to target/main_screen.png.
 * Run: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	@Test
	public void start() throws Exception {
		ForumServer forum = ForumServer.start(18080);
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Runs work that setup queued on the main thread, so the drawn frame includes it.
			shadowOf(Looper.getMainLooper()).idle();
			View root = activity.getWindow().getDecorView();
			root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 1080, 1920);
			Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// FileOutputStream throws if the target directory does not exist; a Maven test run has
			// already created it.
			FileOutputStream out = new FileOutputStream(new File("target", "main_screen.png"));
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} finally {
			forum.stop();
		}
	}
}
