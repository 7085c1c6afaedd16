/*
 * Displays a QR image and the app name in a dialog built from the app_share_dialog layout. Its
 * share button sends the same image file and name through the system chooser. Both values are
 * fixed at construction and read again on each click, so the file must still exist when the user
 * shares.
 */
package com.dorlafen.common_ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlafen.R;

import java.io.File;

/**
 * Shows the app's QR code and sends the image, with the app name, to an app the user picks.
 */
public class AppShareDialog extends Dialog {
	private String mqrcodeFilePath;
	private String mappName;

	public AppShareDialog(Context context, int theme, String qrcodeFilePath, String appName) {
		super(context, theme);
		this.mqrcodeFilePath = qrcodeFilePath;
		this.mappName = appName;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, which find nothing without
		// it.
		setContentView(R.layout.app_share_dialog);
		((ImageView) findViewById(R.id.qrcode_imageView)).setImageBitmap(BitmapFactory.decodeFile(mqrcodeFilePath));
		((TextView) findViewById(R.id.app_name_textView)).setText(mappName);
		((Button) findViewById(R.id.share_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/png");
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mqrcodeFilePath)));
				intent.putExtra(Intent.EXTRA_TEXT, mappName);
				getContext().startActivity(Intent.createChooser(intent, getContext().getString(R.string.share_by)));
				// The dialog closes as soon as the chooser is launched; it does not wait for the
				// share to finish.
				dismiss();
			}
		});
	}
}
