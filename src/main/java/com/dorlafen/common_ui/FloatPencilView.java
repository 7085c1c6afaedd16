/*
 * Wraps a 56 dp pencil image view in a PopupWindow of the same size, placed against the root
 * layout. show, hide and destory only change the popup, and the misDestroyed flag makes destory
 * final.
 */
package com.dorlafen.common_ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.dorlafen.R;

/**
 * A floating "write" button shown over the bottom right of the root layout. show only works once
 * the root is attached to its window; after destory it never shows again.
 */
public class FloatPencilView extends ImageView {
	private LinearLayout mroot;
	private PopupWindow mpopupWindow;
	private boolean misDestroyed = false;

	public FloatPencilView(Activity context, LinearLayout root) {
		super(context);
		this.mroot = root;
		setImageResource(R.drawable.img_pencil);
		setBackgroundResource(R.drawable.img_pencil_background);
		// 56 dp in pixels, e.g. 168 px at density 3.
		int size = (int) (56 * context.getResources().getDisplayMetrics().density);
		mpopupWindow = new PopupWindow(this, size, size);
	}

	public void show() {
		// A null window token means the root is not attached yet; the call is then skipped and
		// nothing is shown.
		if (!misDestroyed && !mpopupWindow.isShowing() && mroot.getWindowToken() != null) {
			int margin = (int) (24 * getResources().getDisplayMetrics().density);
			// Offsets from the bottom-right corner: 24 dp from the right edge and 72 dp from the
			// bottom.
			mpopupWindow.showAtLocation(mroot, Gravity.BOTTOM | Gravity.RIGHT, margin, margin * 3);
		}
	}

	public void hide() {
		if (mpopupWindow.isShowing())
			mpopupWindow.dismiss();
	}

	public void destory() {
		misDestroyed = true;
		hide();
	}
}
