/*
 * Feeds JSON prompts to JSWebChromeClient as a page would and captures the string the client
 * confirms each prompt with. A known call is answered with code ok and the Java method's result,
 * and openNewActivity also starts CommonH5Activity with the page name and argument array as
 * extras. An unknown function, or text that is not JSON, is answered with callError.
 */
package com.dorlafen.js_interface;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

import com.dorlafen.h5_activity.CommonH5Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JSWebChromeClientTest {
	private Activity mactivity = Robolectric.buildActivity(Activity.class).setup().get();
	private JSWebChromeClient mclient = new JSWebChromeClient(new JavaInterface(mactivity));

	private String prompt(String message) {
		// A one-element array lets the anonymous receiver hand the answer back to this method; the
		// answer is set only if the client completes the prompt before onJsPrompt returns.
		final String[] answer = new String[1];
		JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
			@Override
			public void onJsResultComplete(JsResult result) {
				answer[0] = ((JsPromptResult) result).getStringResult();
			}
		});
		// The client is called with a null WebView, so these calls must not touch it.
		mclient.onJsPrompt(null, "file:///android_asset/phpwind-native-h5/x.html", message, "", result);
		return answer[0];
	}

	@Test
	public void callsJavaAndAnswersThePage() {
		assertEquals("{\"code\":\"ok\",\"result\":\"file:\\/\\/\\/android_asset\\/face\\/face_2.png\"}",
				prompt("{\"functionName\":\"getFaceFile\",\"args\":[\"[s:2]\"]}"));
		assertEquals("{\"code\":\"ok\",\"result\":\"\"}",
				prompt("{\"functionName\":\"openNewActivity\",\"args\":[\"post\",[\"7\",\"it's\"]]}"));
		Intent started = shadowOf(mactivity).getNextStartedActivity();
		assertEquals(CommonH5Activity.class.getName(), started.getComponent().getClassName());
		assertEquals("post", started.getStringExtra(JavaInterface.HTMLFILE));
		assertArrayEquals(new String[] {"7", "it's"}, started.getStringArrayExtra(JavaInterface.HTMLARGS));
	}

	@Test
	public void answersAnErrorForUnknownOrBrokenCalls() {
		assertEquals("{\"code\":\"callError\"}", prompt("{\"functionName\":\"noSuchCall\",\"args\":[]}"));
		assertEquals("{\"code\":\"callError\"}", prompt("not json"));
	}
}
