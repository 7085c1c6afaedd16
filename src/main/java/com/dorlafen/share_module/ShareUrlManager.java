/*
 * Builds a plain-text send intent and always shows the chooser, so the user picks the target app
 * each time.
 */
package com.dorlafen.share_module;

import android.app.Activity;
import android.content.Intent;

import com.dorlafen.R;

/**
 * Sends a page's title and URL to an app the user picks.
 */
public class ShareUrlManager implements ShareManager {
	private Activity mactivity;

	public ShareUrlManager(Activity activity) {
		this.mactivity = activity;
	}

	@Override
	public void share(String title, String url, String imageUrl) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// The title goes in as the subject and the URL as the body, and imageUrl is never used.
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, url);
		mactivity.startActivity(Intent.createChooser(intent, mactivity.getString(R.string.share_by)));
	}
}
