/*
 * Menu header for a logged-in user, built by inflating a layout into this LinearLayout and filling
 * it from stored login data. The constructor runs initView and then loadData once. loadData is
 * public, so a caller can run it again to refresh the header after the login or profile changes.
 * Tapping the header opens the user screen from the activity passed in.
 */
package com.dorlafen.common_ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlafen.R;
import com.dorlafen.common_utils.ConfigureService;
import com.dorlafen.common_utils.GlobalConfigure;
import com.dorlafen.user_private.UserActivity;
import com.dorlafen.user_private.UserInfo;

public class UserLoginMenuView extends LinearLayout{
	/**
	 * The activity is kept because the click starts UserActivity from it.
	 */
	private Activity mcontext;
	private Typeface mtf;

	private CircleImageView mloginUserCIV;
	private ImageView msexIV;
	private TextView muserNameTV;

	public UserLoginMenuView(Activity context) {
		super(context);
		this.mcontext = context;
		this.mtf = GlobalConfigure.getInstance().getConfigureService().getFont();

		this.initView();
		this.loadData();
	}

	private void initView(){
        LayoutInflater inflater = ((LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        inflater.inflate(R.layout.user_login_menu_view, this);

    	this.mloginUserCIV = (CircleImageView)findViewById(R.id.login_imageView);
    	this.msexIV = (ImageView)findViewById(R.id.sex_imageView);
    	this.muserNameTV = (TextView)findViewById(R.id.username_textView);
    	
    	LinearLayout linear = (LinearLayout)findViewById(R.id.login_menu_linearLayout);
    	linear.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mcontext, UserActivity.class);
				mcontext.startActivity(intent);
			}
		});
	}
	
	public void loadData(){
		ConfigureService cs = GlobalConfigure.getInstance().getConfigureService();
		String loginUser = cs.getLoginUser();
		String securityKey = cs.getSecurityKey();
		
		// The user counts as logged in when both the key and the user name are non-null. Unlike
		// the settings screen, this check does not reject an empty key.
		if(null != securityKey && null != loginUser){
			UserInfo ui = GlobalConfigure.getInstance().getStorageService().getUserInfo(loginUser);
			// The portrait is a file path. An empty path, a file that decodeFile cannot decode (it
			// returns null), or any exception all fall back to the default login image.
			if(null != ui.userPortrait && !ui.userPortrait.isEmpty()){
				try{
					Bitmap portrait = BitmapFactory.decodeFile(ui.userPortrait);
					if(null != portrait){
						this.mloginUserCIV.setImageDrawable(new BitmapDrawable(getResources(), portrait));
					}else{
						this.mloginUserCIV.setImageResource(R.drawable.img_login);
					}
				}catch(Exception e){
					this.mloginUserCIV.setImageResource(R.drawable.img_login);
				}
			}else{
				this.mloginUserCIV.setImageResource(R.drawable.img_login);
			}

			// 0 stands for male
			if(0 == ui.userSex){
				msexIV.setImageResource(R.drawable.img_male_color);
			}else{
				msexIV.setImageResource(R.drawable.img_female_color);
			}
		}else{
			// The logged-out branch changes only the portrait; a sex icon set by an earlier call
			// is left as it was.
			this.mloginUserCIV.setImageResource(R.drawable.img_unlogin);
			
		}

    	// The name is shown whenever a user name is stored, even without a security key.
    	if(null != loginUser){
    		this.muserNameTV.setText(loginUser);
    		this.muserNameTV.setTypeface(this.mtf);
    	}
	}
}
