/*
 * A lazily created singleton holding the application Context and the configure, storage and
 * back-thread services. init must run before any getter that uses the Context or those services,
 * which are null until then. The back-thread manager exists from construction and needs no init.
 */
package com.dorlafen.common_utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dorlafen.R;

/**
 * Holds the app-wide services. The Application calls init once with its Context; every other
 * caller only uses getInstance.
 */
public class GlobalConfigure {
	private static GlobalConfigure minstance = null;

	private Context mcontext;
	private ConfigureService mcs;
	private StorageService mss;
	private BackThreadManager mbtm = new BackThreadManager();

	public static synchronized GlobalConfigure getInstance() {
		if (minstance == null)
			minstance = new GlobalConfigure();
		return minstance;
	}

	public void init(Context context) {
		// Keeps the application Context rather than the given one, so this singleton does not hold
		// an activity alive.
		this.mcontext = context.getApplicationContext();
		this.mcs = new ConfigureService(this.mcontext);
		this.mss = new StorageService(this.mcontext);
	}

	public Context getContext() {
		return this.mcontext;
	}

	public ConfigureService getConfigureService() {
		return this.mcs;
	}

	public StorageService getStorageService() {
		return this.mss;
	}

	/**
	 * The start page, 1-based (1 is the hot page).
	 */
	public int getFirstPage() {
		// Read from an integer resource, so it is fixed per build.
		return this.mcontext.getResources().getInteger(R.integer.setting_first_page);
	}

	public String getPhpwindUrl() {
		return this.mcontext.getString(R.string.setting_phpwind_url);
	}

	public String getVesion() {
		try {
			// versionName from the package manager; the catch below returns "" if the lookup
			// fails.
			return this.mcontext.getPackageManager().getPackageInfo(this.mcontext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public BackThreadManager getBackThreadManager() {
		return this.mbtm;
	}

	/**
	 * Stops the background thread. The services stay usable, and start brings the thread back.
	 */
	public void close() {
		this.mbtm.close();
	}
}
