/*
 * Collects the old and new password and posts them, with the stored security key, to the forum's
 * "password" action on a worker thread. The JSON answer is handled back on the UI thread in
 * changed. The confirm button stays disabled for the whole round trip, so this screen runs one
 * request at a time, and it is re-enabled whatever the outcome.
 */
package com.dorlafen.common_ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dorlafen.R;
import com.dorlafen.common_utils.GlobalConfigure;
import com.dorlafen.server_interface.ForumRequest;

import org.json.JSONObject;

/**
 * Changes the logged-in user's password on the forum site; on success the screen closes.
 */
public class ChangePasswordActivity extends UTActivity {
	private EditText moldET;
	private EditText mnewET;
	private Button mconfirmBn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password_page);

		this.moldET = (EditText) findViewById(R.id.old_password_editText);
		this.mnewET = (EditText) findViewById(R.id.new_password_editText);
		this.mconfirmBn = (Button) findViewById(R.id.confirm_button);
		this.mconfirmBn.setTypeface(this.mtf);
		this.mconfirmBn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Re-enabled only in changed, which blocks a second submit while a request is in
				// flight.
				mconfirmBn.setEnabled(false);
				// The key and both fields are read here on the UI thread and captured as finals,
				// so the worker thread below never touches the views.
				final String securityKey = GlobalConfigure.getInstance().getConfigureService().getSecurityKey();
				final String oldPassword = moldET.getText().toString();
				final String newPassword = mnewET.getText().toString();
				new Thread() {
					@Override
					public void run() {
						final JSONObject answer = ForumRequest.post("password", "securityKey", securityKey,
								"oldPassword", oldPassword, "newPassword", newPassword);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// changed updates views and shows toasts, so it is posted back to
								// the UI thread.
								changed(answer);
							}
						});
					}
				}.start();
			}
		});

		CommonMenuBar.attach(this, R.string.change_login_password);
	}

	private void changed(JSONObject answer) {
		mconfirmBn.setEnabled(true);
		// A null answer counts as a network failure; an answer whose "ok" flag is false or missing
		// shows the server's "msg" text.
		if (answer == null) {
			Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
		} else if (!answer.optBoolean("ok")) {
			Toast.makeText(this, answer.optString("msg"), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.password_changed, Toast.LENGTH_SHORT).show();
			// RESULT_OK tells the caller the password changed before this screen closes.
			setResult(RESULT_OK);
			finish();
		}
	}
}
