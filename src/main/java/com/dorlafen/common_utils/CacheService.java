/*
 * A lazily created singleton that maps each image URL to a file, downloads missing files on the
 * shared back thread, and decodes them scaled for the requested size. In getImage a cached file is
 * decoded at once. Otherwise the URL joins a pending set, so it downloads only once, and the
 * callback runs on the main looper. copyCacheToFile, getCacheSize and clearCache work on the same
 * folder.
 */
package com.dorlafen.common_utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;

/**
 * A file cache of downloaded images in the app's cache folder. Downloads run on the back thread
 * and their callbacks come on the main thread.
 */
public class CacheService {
	private static CacheService minstance = null;

	/**
	 * Bound to the main looper, so callbacks run on the UI thread whichever thread called
	 * getImage.
	 */
	private Handler mhandler = new Handler(Looper.getMainLooper());
	/**
	 * URLs whose download is queued or running; every access is synchronized on the set itself.
	 */
	private HashSet<String> mpending = new HashSet<String>();

	public static synchronized CacheService getInstance() {
		if (minstance == null)
			minstance = new CacheService();
		return minstance;
	}

	private File getCacheDir() {
		File dir = new File(GlobalConfigure.getInstance().getContext().getCacheDir(), "images");
		// mkdirs runs on every call, so the folder is recreated if it was removed; its result is
		// ignored.
		dir.mkdirs();
		return dir;
	}

	private File getCacheFile(String url) {
		// The name is the URL's hash in hex plus its length, e.g. a 30-character URL with hash 255
		// gives "ff_30".
		return new File(getCacheDir(), Integer.toHexString(url.hashCode()) + "_" + url.length());
	}

	/**
	 * Returns the cached image, or null after starting its download; cb then gets the image, or
	 * null when the download fails.
	 */
	public Drawable getImage(final String url, final int width, final int height, final CacheServiceCallBack cb) {
		final File file = getCacheFile(url);
		if (file.exists()) {
			return decode(file, width, height);
		}
		synchronized (mpending) {
			// A second request for a pending URL returns null and its cb is never called; only the
			// first caller's cb gets the result.
			if (!mpending.add(url))
				return null;
		}
		GlobalConfigure.getInstance().getBackThreadManager().execute(new Runnable() {
			@Override
			public void run() {
				final boolean ok = download(url, file);
				mhandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (mpending) {
							// Removed before the callback, on success and failure alike, so a
							// failed URL is tried again on the next request.
							mpending.remove(url);
						}
						cb.loadImageCallBack(url, ok ? decode(file, width, height) : null);
					}
				});
			}
		});
		return null;
	}

	private boolean download(String url, File file) {
		// Data goes to a ".tmp" sibling and is renamed only once complete, so file.exists never
		// sees a partial download.
		File tmp = new File(file.getPath() + ".tmp");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			byte[] buf = new byte[8192];
			int count;
			while ((count = in.read(buf)) > 0) {
				out.write(buf, 0, count);
			}
			out.close();
			in.close();
			return tmp.renameTo(file);
		} catch (Exception e) {
			tmp.delete();
			return false;
		}
	}

	private Bitmap decodeBitmap(File file, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// The first pass only fills outWidth and outHeight, without allocating pixels.
		BitmapFactory.decodeFile(file.getPath(), opts);
		// A 4000 x 3000 image for a 1000 x 700 target gets sample 4 and decodes at 1000 x 750.
		opts.inSampleSize = Utils.sampleSize(opts.outWidth, opts.outHeight, width, height);
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file.getPath(), opts);
	}

	private Drawable decode(File file, int width, int height) {
		Bitmap bm = decodeBitmap(file, width, height);
		// A file that cannot be decoded gives null, the same as a failed download.
		if (bm == null)
			return null;
		return new BitmapDrawable(GlobalConfigure.getInstance().getContext().getResources(), bm);
	}

	/**
	 * Writes the cached image of uri, scaled down to fit width x height, to outPath.
	 */
	public boolean copyCacheToFile(Uri uri, int width, int height, String outPath) {
		// Looked up by uri.toString(), which must match the URL string used in getImage.
		File file = getCacheFile(uri.toString());
		if (!file.exists())
			return false;
		Bitmap bm = decodeBitmap(file, width, height);
		if (bm == null)
			return false;
		try {
			FileOutputStream out = new FileOutputStream(outPath);
			// Re-encoded as JPEG at quality 90, whatever the cached format.
			boolean result = bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return result;
		} catch (Exception e) {
			return false;
		}
	}

	public long getCacheSize() {
		long size = 0;
		// Sums every entry in the folder, including any ".tmp" file of a running download.
		for (File f : getCacheDir().listFiles()) {
			size += f.length();
		}
		return size;
	}

	public void clearCache() {
		for (File f : getCacheDir().listFiles()) {
			f.delete();
		}
	}

	public interface CacheServiceCallBack {
		void loadImageCallBack(String url, Drawable drawable);
	}
}
