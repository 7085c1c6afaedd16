/*
 * Inflates about_app_page, sets the inherited mtf typeface on the name and version labels, fills
 * in the version and attaches the shared menu bar.
 */
package com.dorlafen.common_ui;

import android.os.Bundle;
import android.widget.TextView;

import com.dorlafen.R;
import com.dorlafen.common_utils.GlobalConfigure;

/**
 * Shows the app's name and version.
 */
public class AboutAppActivity extends UTActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_app_page);

		((TextView) findViewById(R.id.about_name_textView)).setTypeface(this.mtf);
		TextView versionTV = (TextView) findViewById(R.id.version_textView);
		versionTV.setTypeface(this.mtf);
		// R.string.version is a format string; the version from GlobalConfigure.getVesion fills
		// its placeholder.
		versionTV.setText(getString(R.string.version, GlobalConfigure.getInstance().getVesion()));

		// The bar is attached after setContentView, so the layout it attaches to already exists.
		CommonMenuBar.attach(this, R.string.about_app);
	}
}
