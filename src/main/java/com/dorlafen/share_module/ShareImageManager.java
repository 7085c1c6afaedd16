/*
 * Shares a picture by first making sure a file for its URL exists, then handing that file to the
 * system chooser as a JPEG stream.
 */
package com.dorlafen.share_module;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.dorlafen.R;
import com.dorlafen.common_utils.CacheService;
import com.dorlafen.common_utils.Utils;

import java.io.File;

/**
 * Sends a cached picture to an app the user picks, from its saved copy in Pictures.
 */
public class ShareImageManager implements ShareManager {
	/**
	 * WIDTH and HEIGHT are the size passed to the cache copy when the file has to be made.
	 */
	private static final int WIDTH = 1080;
	private static final int HEIGHT = 720;
	private Activity mactivity;

	public ShareImageManager(Activity activity) {
		this.mactivity = activity;
	}

	@Override
	public void share(String title, String url, String imageUrl) {
		File file = Utils.getOutputFile(imageUrl);
		// An existing file is reused as is, and the cached picture is copied only when the file is
		// absent. A null path or a failed copy shows a toast and shares nothing.
		if (file == null || (!file.exists() && !CacheService.getInstance().copyCacheToFile(Uri.parse(imageUrl), WIDTH, HEIGHT, file.getAbsolutePath()))) {
			Toast.makeText(mactivity, R.string.picture_save_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		mactivity.startActivity(Intent.createChooser(intent, mactivity.getString(R.string.share_by)));
	}
}
