/*
 * Seeds the image cache with one 3000-byte file and then checks the settings list. Signed out, the
 * list has one row showing the cache size, and clicking that row empties the cache. After a login
 * is stored, the list has three rows and the first row opens the password change screen.
 */
package com.dorlafen.common_ui;

import android.widget.ListView;
import android.widget.TextView;

import com.dorlafen.R;
import com.dorlafen.common_utils.CacheService;
import com.dorlafen.common_utils.GlobalConfigure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	@Test
	public void clearsTheCacheAndOffersThePasswordWhenSignedIn() throws Exception {
		File cached = new File(new File(GlobalConfigure.getInstance().getContext().getCacheDir(), "images"), "picture");
		cached.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(cached);
		// 3000 / 1024 is about 2.93, yet the row below shows "2 KB", so the shown size is cut down
		// to whole kilobytes.
		out.write(new byte[3000]);
		out.close();

		SettingActivity signedOut = Robolectric.buildActivity(SettingActivity.class).setup().get();
		ListView rows = (ListView) signedOut.findViewById(R.id.setting_listView);
		assertEquals(1, rows.getAdapter().getCount());
		TextView size = (TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.item_content);
		assertEquals("2 KB", size.getText().toString());
		rows.getAdapter().getView(0, null, rows).performClick();
		assertEquals("0 KB", size.getText().toString());
		assertEquals(0, CacheService.getInstance().getCacheSize());

		GlobalConfigure.getInstance().getConfigureService().setLogin("key", "dave", 7, "77", "token");
		SettingActivity signedIn = Robolectric.buildActivity(SettingActivity.class).setup().get();
		rows = (ListView) signedIn.findViewById(R.id.setting_listView);
		// The rows counted here belong to the second activity, which is built only after the login
		// is stored.
		assertEquals(3, rows.getAdapter().getCount());
		rows.getAdapter().getView(0, null, rows).performClick();
		// After a login, row 0 is no longer the cache row: clicking it starts the password change
		// activity.
		assertEquals(ChangePasswordActivity.class.getName(), shadowOf(signedIn).getNextStartedActivity().getComponent().getClassName());
	}
}
