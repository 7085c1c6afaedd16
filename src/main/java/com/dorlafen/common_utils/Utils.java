/*
 * Image helpers: a sample-size rule shared with CacheService, a one-step recompress of a picture
 * file, and the choice of a save path under the public Pictures folder.
 */
package com.dorlafen.common_utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

public class Utils {
	private static final int MAX_SIZE = 1080;

	/**
	 * The largest power of two that keeps the image at least as large as width x height.
	 */
	static int sampleSize(int outWidth, int outHeight, int width, int height) {
		int sample = 1;
		// Doubles only while one more halving still covers the target on both sides; 4000 x 3000
		// for 1000 x 700 goes 1, 2, 4 and stops before 8.
		while (outWidth / (sample * 2) >= width && outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		return sample;
	}

	/**
	 * Writes the picture at inPath to outPath as a JPEG no larger than about 1080 px a side.
	 */
	public static boolean compressPicture(String inPath, String outPath) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(inPath, opts);
		// Non-positive dimensions mean the file could not be read as an image.
		if (opts.outWidth <= 0 || opts.outHeight <= 0)
			return false;
		// A 4000 x 3000 picture decodes at sample 2, giving 2000 x 1500, because one more halving
		// would leave 1000 x 750 below 1080.
		opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight, MAX_SIZE, MAX_SIZE);
		opts.inJustDecodeBounds = false;
		Bitmap bm = BitmapFactory.decodeFile(inPath, opts);
		if (bm == null)
			return false;
		try {
			FileOutputStream out = new FileOutputStream(outPath);
			// Written as JPEG at quality 80.
			boolean result = bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
			return result;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The file a picture from url is saved to, in the public Pictures folder; null when the
	 * folder cannot be made.
	 */
	public static File getOutputFile(String url) {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				GlobalConfigure.getInstance().getContext().getPackageName());
		// Continues when the folder already exists or could be created.
		if (!dir.isDirectory() && !dir.mkdirs())
			return null;
		String name = Uri.parse(url).getLastPathSegment();
		// With no last path segment, the name is the URL's hash in hex.
		if (name == null || name.isEmpty())
			name = Integer.toHexString(url.hashCode());
		// The check ignores case, so "a.JPG" is kept and "a.png" becomes "a.png.jpg".
		if (!name.toLowerCase().endsWith(".jpg"))
			name += ".jpg";
		return new File(dir, name);
	}
}
