/*
 * A LinearLayout holding one padded TextView. setShareInfo stores the title, URL and image URL;
 * show labels the row from them; a tap passes the stored values to ShareManager.share. Values are
 * read at tap time, so the last setShareInfo before the tap is what gets shared.
 */
package com.dorlafen.h5_activity;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlafen.R;
import com.dorlafen.common_utils.GlobalConfigure;
import com.dorlafen.share_module.ShareManager;

/**
 * The content of a share popup: one row that hands the current share info to the manager.
 */
public class SharePopupWindow extends LinearLayout {
	private ShareManager mmanager;
	private TextView mshareTV;
	private String mtitle;
	private String murl;
	private String mimageUrl;

	public SharePopupWindow(Activity context, ShareManager manager) {
		super(context);
		this.mmanager = manager;
		// 16 dp of padding in pixels.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		mshareTV = new TextView(context);
		mshareTV.setPadding(padding, padding, padding, padding);
		mshareTV.setTextColor(getResources().getColor(R.color.text_black_color));
		mshareTV.setTypeface(GlobalConfigure.getInstance().getConfigureService().getFont());
		mshareTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mmanager.share(mtitle, murl, mimageUrl);
			}
		});
		addView(mshareTV);
	}

	public void setShareInfo(String title, String url, String imageUrl) {
		this.mtitle = title;
		this.murl = url;
		this.mimageUrl = imageUrl;
	}

	/**
	 * Labels the row for a picture or a link, after the info is set.
	 */
	public void show() {
		// A null or empty image URL counts as a link share.
		boolean isPicture = mimageUrl != null && !mimageUrl.isEmpty();
		mshareTV.setText(isPicture ? R.string.share_picture : R.string.share_url);
	}
}
