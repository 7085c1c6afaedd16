/*
 * Checks MainActivity's navigation without a server: the six-page ViewPager and the tab controls
 * that select its pages, the drawer rows that start other screens, and the two-press back exit. A
 * page is identified by the asset URL its embedded WebView last loaded, found by walking the view
 * tree. A started screen is identified by the class name of the next intent Robolectric recorded.
 */
package com.dorlafen;

import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dorlafen.common_ui.AboutAppActivity;
import com.dorlafen.common_ui.SettingActivity;
import com.dorlafen.common_ui.ShareAppActivity;
import com.dorlafen.user_login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String PAGES = "file:///android_asset/phpwind-native-h5/";

	/**
	 * Depth-first walk that collects every WebView's last loaded URL. Only pages the pager has
	 * already created as children can appear in the list.
	 */
	private static List<String> loadedUrls(View view, List<String> urls) {
		if (view instanceof WebView)
			urls.add(shadowOf((WebView) view).getLastLoadedUrl());
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				loadedUrls(((ViewGroup) view).getChildAt(i), urls);
		return urls;
	}

	private static String started(MainActivity activity) {
		// getNextStartedActivity removes the intent it returns, so repeated calls yield successive
		// starts. It returns null when nothing was started, which makes this line throw.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void tabsOpenTheSixPages() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.tabpager);
		assertEquals(6, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		// At start page 0 is selected, and its WebView has loaded dynamic_hot.html.
		assertTrue(loadedUrls(pager, new ArrayList<String>()).contains(PAGES + "dynamic_hot.html"));

		// The news tab sits in the action bar's custom view, while the other tabs are in the
		// activity layout. The clicks map news to 1, channel to 3, discovery to 4 and message to
		// 5; page 2 is not exercised.
		activity.getSupportActionBar().getCustomView().findViewById(R.id.news_RelativeLayout).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertTrue(loadedUrls(pager, new ArrayList<String>()).contains(PAGES + "dynamic_new.html"));
		activity.findViewById(R.id.channel_layout).performClick();
		assertEquals(3, pager.getCurrentItem());
		assertTrue(loadedUrls(pager, new ArrayList<String>()).contains(PAGES + "forumsCategory.html"));
		activity.findViewById(R.id.discovery_layout).performClick();
		assertEquals(4, pager.getCurrentItem());
		assertTrue(loadedUrls(pager, new ArrayList<String>()).contains(PAGES + "find.html"));

		// signed out, the message page offers sign-in
		activity.findViewById(R.id.message_layout).performClick();
		assertEquals(5, pager.getCurrentItem());
		((View) activity.findViewById(R.id.hint_textView).getParent()).findViewById(R.id.login_button).performClick();
		assertEquals(LoginActivity.class.getName(), started(activity));
	}

	@Test
	public void drawerRowsOpenTheirScreens() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.share_app).performClick();
		assertEquals(ShareAppActivity.class.getName(), started(activity));
		activity.findViewById(R.id.about_app).performClick();
		assertEquals(AboutAppActivity.class.getName(), started(activity));
		activity.findViewById(R.id.setting_app).performClick();
		assertEquals(SettingActivity.class.getName(), started(activity));
	}

	@Test
	public void secondBackWithinTwoSecondsLeaves() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Both presses run back to back, so the second always falls inside the exit window. The
		// first only shows the hint toast.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.exit_app_hint), ShadowToast.getTextOfLatestToast());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}
}
