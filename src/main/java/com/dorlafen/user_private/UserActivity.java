/*
 * Builds the profile screen from the configured login user's stored UserInfo. Signing out clears
 * the stored login and closes the screen with RESULT_OK.
 */
package com.dorlafen.user_private;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlafen.R;
import com.dorlafen.common_ui.CircleImageView;
import com.dorlafen.common_ui.CommonMenuBar;
import com.dorlafen.common_ui.UTActivity;
import com.dorlafen.common_utils.ConfigureService;
import com.dorlafen.common_utils.GlobalConfigure;

/**
 * The logged-in user's own page: portrait, name and sex, and signing out.
 */
public class UserActivity extends UTActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_page);

		final ConfigureService cs = GlobalConfigure.getInstance().getConfigureService();
		String loginUser = cs.getLoginUser();
		UserInfo ui = GlobalConfigure.getInstance().getStorageService().getUserInfo(loginUser);

		CircleImageView portraitIV = (CircleImageView) findViewById(R.id.portrait_imageView);
		// A portrait path that is null or does not decode leaves portrait null, so the default
		// image is shown instead.
		Bitmap portrait = ui.userPortrait == null ? null : BitmapFactory.decodeFile(ui.userPortrait);
		if (portrait != null) {
			portraitIV.setImageBitmap(portrait);
		} else {
			portraitIV.setImageResource(R.drawable.img_login);
		}
		// The name comes from the configured login. The sex icon shows male for userSex 0 and
		// female for any other value.
		TextView nameTV = (TextView) findViewById(R.id.username_textView);
		nameTV.setTypeface(this.mtf);
		nameTV.setText(loginUser);
		((ImageView) findViewById(R.id.sex_imageView)).setImageResource(0 == ui.userSex ? R.drawable.img_male_color : R.drawable.img_female_color);

		Button logoutBn = (Button) findViewById(R.id.logout_button);
		logoutBn.setTypeface(this.mtf);
		logoutBn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the configured login is cleared. The stored UserInfo for that name is left
				// in place.
				cs.clearLogin();
				setResult(RESULT_OK);
				finish();
			}
		});

		CommonMenuBar.attach(this, R.string.app_name);
	}
}
