/*
 * Clicking the share area must write the app's QR code drawable, byte for byte, to a PNG in the
 * public Pictures directory. It must then show an AppShareDialog whose share button starts a
 * chooser wrapping a PNG send intent that points at that file.
 */
package com.dorlafen.common_ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;

import com.dorlafen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareAppActivityTest {
	@Test
	public void sharesTheQrCodeFile() throws Exception {
		ShareAppActivity activity = Robolectric.buildActivity(ShareAppActivity.class).setup().get();
		activity.findViewById(R.id.share_linearLayout).performClick();

		// The expected file name is rebuilt literally, so any change to how the app names the
		// exported file fails here.
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "com.dorlafenimg_app_qrcode_1.0.png");
		InputStream raw = activity.getResources().openRawResource(R.drawable.img_app_qrcode);
		assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(file.toPath()));

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AppShareDialog && dialog.isShowing());
		dialog.findViewById(R.id.share_button).performClick();
		// The started activity carries the real send intent in EXTRA_INTENT, which is how
		// Intent.createChooser wraps it.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", send.getType());
		assertEquals(file.getAbsolutePath(), ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}
}
