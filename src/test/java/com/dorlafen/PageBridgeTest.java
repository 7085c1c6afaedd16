/*
 * Exercises the two-way bridge between Java and the WebView pages in MainActivity,
 * ForumPostActivity and CommonH5Activity, plus their page handling. A Java-to-page call shows up
 * as the last "javascript:" URL loaded. A page-to-Java call is simulated by passing JSON to the
 * chrome client's onJsPrompt. Robolectric's WebView loads nothing, so finished loads are signalled
 * by calling onPageFinished directly. Touch helpers drive pull-to-refresh and the closing fling
 * with synthetic MotionEvents.
 */
package com.dorlafen;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorlafen.common_ui.MultiPictureViewActivityTest;
import com.dorlafen.h5_activity.CommonH5Activity;
import com.dorlafen.h5_activity.ForumPostActivity;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Callable;

import static com.dorlafen.ForumTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {
	private static final String PAGES = "file:///android_asset/phpwind-native-h5/";

	/** The page calls Java through prompt(), as the bridge script does. */
	private static void prompt(WebView view, String message) {
		// The message carries a functionName and an args array. The result receiver ignores the
		// prompt's answer, so only the handler's side effects can be checked.
		shadowOf(view).getWebChromeClient().onJsPrompt(view, view.getUrl(), message, "", new JsPromptResult(new JsResult.ResultReceiver() {
			@Override
			public void onJsResultComplete(JsResult result) {
			}
		}));
	}

	/** The user pulls the page down (a real WebView takes the touch; the host's has no size, so its frame takes it). */
	private static void pull(PullToRefreshWebView pulled) {
		((View) pulled.getRefreshableView().getParent()).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		long t = SystemClock.uptimeMillis();
		// Five points 10 ms apart: a down at y=10, moves to 60 and 61, then a drag to 900 that is
		// held there for the up, pulling 890 px in total.
		float[] ys = {10, 60, 61, 900, 900};
		for (int i = 0; i < ys.length; i++) {
			// For five points, index 0 is the down, index 4 is the up, and 1 to 3 are moves.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			pulled.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, 100, ys[i], 0));
		}
	}

	@Test
	public void aPullAsksThePageAndItsAnswerShowsItsData() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The hot page is pager child 0.
		PullToRefreshWebView hot = (PullToRefreshWebView) ((ViewGroup) activity.findViewById(R.id.tabpager)).getChildAt(0);
		WebView view = hot.getRefreshableView();
		// pull down: the page is asked for its data
		pull(hot);
		// The pull starts a refresh and asks the page for its data with loadData('0'). The page's
		// loadDataCallback answer then makes Java call show() and end the refresh.
		assertTrue(hot.isRefreshing());
		assertEquals("javascript:loadData('0')", shadowOf(view).getLastLoadedUrl());
		// The first argument repeats the '0' that loadData passed.
		prompt(view, "{\"functionName\":\"loadDataCallback\",\"args\":[\"0\",\"0\"]}");
		// Runs anything the callback queued on the main thread before the result is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:show()", shadowOf(view).getLastLoadedUrl());
		assertFalse(hot.isRefreshing());
	}

	@Test
	public void aForumPagesAnswerReachesItsOwnBridge() {
		Intent intent = new Intent().putExtra("html_file", "forum_posts").putExtra(ForumPostActivity.PARAM_FORUMID, "1");
		ForumPostActivity activity = Robolectric.buildActivity(ForumPostActivity.class, intent).setup().get();
		WebView view = ((PullToRefreshWebView) activity.findViewById(R.id.h5_webView)).getRefreshableView();
		// The first argument "1" matches this page's forum id. show() on this activity's own
		// WebView shows the answer went to its own bridge.
		prompt(view, "{\"functionName\":\"loadDataCallback\",\"args\":[\"1\",\"[]\"]}");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:show()", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void secondaryPageGetsItsArgumentsAndSharesItsUrl() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommonH5Activity.class)
				.putExtra("html_file", "post_detail").putExtra("html_args", new String[] {"7", "it's", "two\nlines, 100%27"}).putExtra("page_title", "Post");
		CommonH5Activity activity = Robolectric.buildActivity(CommonH5Activity.class, intent).setup().get();
		WebView view = ((PullToRefreshWebView) activity.findViewById(R.id.h5_webView)).getRefreshableView();
		ShadowWebView page = shadowOf(view);
		assertEquals(PAGES + "post_detail.html", page.getLastLoadedUrl());
		// init is sent only after the page reports it has finished loading.
		page.getWebViewClient().onPageFinished(view, PAGES + "post_detail.html");
		// Escaping traced: it's becomes it\'s, a newline becomes \n, and "100%27" becomes
		// "100%2527". Encoding the percent as %25 stops the javascript: URL from decoding %27 into
		// a quote.
		assertEquals("javascript:init('7','it\\'s','two\\nlines, 100%2527')", page.getLastLoadedUrl());

		TextView title = (TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.title_textView);
		assertEquals("Post", title.getText().toString());
		title.performClick();
		((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(PAGES + "post_detail.html", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Post", send.getStringExtra(Intent.EXTRA_SUBJECT));

		activity.getSupportActionBar().getCustomView().findViewById(R.id.back_imageView).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aSecurePageLoadsReloadsAndGoesBack() {
		String first = "https://127.0.0.1/first.html";
		String next = "https://127.0.0.1/next.html";
		// An https address is loaded as given instead of being resolved under the asset folder.
		CommonH5Activity activity = Robolectric.buildActivity(CommonH5Activity.class, new Intent().putExtra("html_file", first)).setup().get();
		PullToRefreshWebView pulled = (PullToRefreshWebView) activity.findViewById(R.id.h5_webView);
		WebView view = pulled.getRefreshableView();
		ShadowWebView page = shadowOf(view);
		assertEquals(first, page.getLastLoadedUrl());
		// Shadow history entries are pushed by hand so that back has a previous page to return to.
		page.pushEntryToHistory(first);
		// a link to another secure page, then a pull reloads that page
		page.getWebViewClient().shouldOverrideUrlLoading(view, next);
		page.pushEntryToHistory(next);
		pull(pulled);
		assertTrue(pulled.isRefreshing());
		// After the link and a pull, the last URL loaded is next, not first.
		assertEquals(next, page.getLastLoadedUrl());
		// Back pauses the page while it returns to the first, which runs again once it has loaded
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(first, view.getUrl());
		assertTrue(page.wasOnPauseCalled());
		page.getWebViewClient().onPageFinished(view, first);
		assertTrue(page.wasOnResumeCalled());
	}

	@Test
	public void aRightFlingClosesASecondaryPage() {
		Intent intent = new Intent().putExtra("html_file", "post_detail");
		CommonH5Activity activity = Robolectric.buildActivity(CommonH5Activity.class, intent).setup().get();
		long t = SystemClock.uptimeMillis();
		// A rightward move of 290 px at y=200 over 30 ms, which finishes the activity.
		float[] xs = {10, 100, 200, 300};
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, xs[i], 200, 0));
		}
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aPostsSharePictureLinkSendsThePicture() throws Exception {
		// startPictures serves a 40x30 PNG at every path.
		HttpServer pictures = MultiPictureViewActivityTest.startPictures();
		try {
			final CommonH5Activity activity = Robolectric.buildActivity(CommonH5Activity.class, new Intent().putExtra("html_file", "post_detail")).setup().get();
			WebView view = ((PullToRefreshWebView) activity.findViewById(R.id.h5_webView)).getRefreshableView();
			String picture = "http://127.0.0.1:" + pictures.getAddress().getPort() + "/shared.png";
			prompt(view, "{\"functionName\":\"sharePicToAPP\",\"args\":[\"" + picture + "\",\"" + picture + "\"]}");
			// The picture is downloaded off the main thread. Peeking waits for the start without
			// removing the intent, which is read on the next line.
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return shadowOf(activity).peekNextStartedActivity() != null;
				}
			});
			Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			// The stream URI points to a local file. Decoding it at 40x30 shows that the served
			// picture was saved and is the one sent.
			Bitmap sent = BitmapFactory.decodeFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
			assertEquals(40, sent.getWidth());
			assertEquals(30, sent.getHeight());
		} finally {
			pictures.stop(0);
		}
	}
}
