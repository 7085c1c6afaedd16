/*
 * Stacks a user header above the other settings view; the header is chosen by whether a security
 * key is stored. showMenu swaps the header in place at index 0. fresh reloads it only when the
 * logged-in header is shown.
 */
package com.dorlafen.common_ui;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.dorlafen.common_utils.GlobalConfigure;

/**
 * The drawer: a header for the logged-in or logged-out user above the share/about/settings rows.
 */
public class MainSlideMenu extends LinearLayout {
	private Activity mcontext;
	private View mheader;

	public MainSlideMenu(Activity context) {
		super(context);
		this.mcontext = context;
		setOrientation(VERTICAL);
		showMenu(null != GlobalConfigure.getInstance().getConfigureService().getSecurityKey());
		addView(new OtherSettingMenuView(context));
	}

	public void showMenu(boolean isLogin) {
		// Removing the old header first keeps exactly one header at the top.
		if (mheader != null)
			removeView(mheader);
		mheader = isLogin ? new UserLoginMenuView(mcontext) : new UserUnloginMenuView(mcontext);
		addView(mheader, 0);
	}

	public void fresh() {
		if (mheader instanceof UserLoginMenuView)
			((UserLoginMenuView) mheader).loadData();
	}
}
