/*
 * A dialog whose only content is a ProgressBar; the title feature must be requested before
 * setContentView.
 */
package com.dorlafen.common_ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * An untitled dialog holding an indeterminate progress wheel.
 */
public class WaittingDialog extends Dialog {
	public WaittingDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(new ProgressBar(context));
	}
}
