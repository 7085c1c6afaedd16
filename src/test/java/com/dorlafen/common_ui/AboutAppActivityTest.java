/*
 * Checks that the about screen shows "Version 1.0" and that its action-bar back image finishes the
 * activity.
 */
package com.dorlafen.common_ui;

import android.widget.TextView;

import com.dorlafen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AboutAppActivityTest {
	@Test
	public void showsTheVersionAndGoesBack() {
		AboutAppActivity activity = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
		assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.version_textView)).getText().toString());
		activity.getSupportActionBar().getCustomView().findViewById(R.id.back_imageView).performClick();
		assertTrue(activity.isFinishing());
	}
}
