/*
 * Sends the typed credentials to the login api on a background thread and hands the answer back to
 * the UI thread, where loggedIn chooses between a toast and saving the session. The button stays
 * disabled for the whole round trip, so a second tap cannot start a parallel request.
 */
package com.dorlafen.user_login;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dorlafen.R;
import com.dorlafen.common_ui.CommonMenuBar;
import com.dorlafen.common_ui.UTActivity;
import com.dorlafen.common_utils.GlobalConfigure;
import com.dorlafen.server_interface.ForumRequest;
import com.dorlafen.user_private.UserInfo;

import org.json.JSONObject;

/**
 * Signs in on the forum site. Success stores the login and the user's info, then closes with
 * RESULT_OK; back leaves everything as it was.
 */
public class LoginActivity extends UTActivity {
	private EditText muserET;
	private EditText mpasswordET;
	private Button mloginBn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_page);

		this.muserET = (EditText) findViewById(R.id.username_editText);
		this.mpasswordET = (EditText) findViewById(R.id.password_editText);
		this.mloginBn = (Button) findViewById(R.id.login_button);
		this.mloginBn.setTypeface(this.mtf);
		this.mloginBn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mloginBn.setEnabled(false);
				// Only the user name is trimmed; the password is sent exactly as typed.
				final String userName = muserET.getText().toString().trim();
				final String password = mpasswordET.getText().toString();
				new Thread() {
					@Override
					public void run() {
						final JSONObject answer = ForumRequest.post("login", "userName", userName, "password", password);
						// The answer is posted to the UI thread because loggedIn changes views and
						// may finish the activity.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loggedIn(answer);
							}
						});
					}
				}.start();
			}
		});

		CommonMenuBar.attach(this, R.string.login);
	}

	private void loggedIn(JSONObject answer) {
		// Re-enabled on every outcome so the user can retry after a failure.
		mloginBn.setEnabled(true);
		if (answer == null) {
			Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
		} else if (!answer.optBoolean("ok")) {
			Toast.makeText(this, getString(R.string.login_fail) + ":" + answer.optString("msg"), Toast.LENGTH_SHORT).show();
		} else {
			// The name from the answer, not the typed one, keys both the stored UserInfo and the
			// saved login.
			String userName = answer.optString("userName");
			// This is a read-modify-write. Only userSex is replaced, so other stored fields, such
			// as the portrait path, are written back as they were read.
			UserInfo ui = GlobalConfigure.getInstance().getStorageService().getUserInfo(userName);
			ui.userSex = answer.optInt("sex");
			GlobalConfigure.getInstance().getStorageService().setUserInfo(userName, ui);
			// The security key kept here is what PostActivity later sends with a post, alongside
			// the uid and IM credentials.
			GlobalConfigure.getInstance().getConfigureService().setLogin(answer.optString("securityKey"), userName,
					answer.optInt("uid"), answer.optString("imOpenId"), answer.optString("imSecretToken"));
			setResult(RESULT_OK);
			finish();
		}
	}
}
