/*
 * Installs the activity's actionBar toolbar as its support action bar, hides the default title and
 * home button, and fills the bar with the inflated common_menu view. The title uses the activity's
 * mtf typeface. Must be called after setContentView, so the toolbar can be found.
 */
package com.dorlafen.common_ui;

import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlafen.R;

/**
 * Puts the common_menu bar (back image and title) on a screen's actionBar toolbar, as the
 * settings and share screens do; back closes the screen with RESULT_CANCELED.
 */
public class CommonMenuBar {
	public static void attach(final UTActivity activity, int titleResId) {
		activity.setSupportActionBar((Toolbar) activity.findViewById(R.id.actionBar));
		ActionBar bar = activity.getSupportActionBar();
		bar.setDisplayShowTitleEnabled(false);
		bar.setHomeButtonEnabled(false);
		bar.setDisplayShowCustomEnabled(true);

		// Inflated with no parent; the MATCH_PARENT layout params below make it fill the bar.
		View customMenu = LayoutInflater.from(activity).inflate(R.layout.common_menu, null);
		bar.setCustomView(customMenu, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		TextView titleTV = (TextView) customMenu.findViewById(R.id.title_textView);
		titleTV.setTypeface(activity.mtf);
		titleTV.setText(titleResId);

		ImageView backIV = (ImageView) customMenu.findViewById(R.id.back_imageView);
		backIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.setResult(UTActivity.RESULT_CANCELED, null);
				activity.finish();
			}
		});
	}
}
