/*
 * Menu header for a logged-out user. It inflates its layout into itself, shows the logged-out
 * image, styles the login button with the shared font and opens LoginActivity when the button is
 * tapped. All setup runs once in the constructor, so nothing needs to be called afterwards.
 */
package com.dorlafen.common_ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorlafen.R;
import com.dorlafen.common_utils.GlobalConfigure;
import com.dorlafen.user_login.LoginActivity;

public class UserUnloginMenuView extends LinearLayout{
	private Activity mcontext;
	private Typeface mtf;
	
	public UserUnloginMenuView(Activity context) {
		super(context);
		this.mcontext = context;
		// The font must be loaded before initView, which applies it to the button.
		this.mtf = GlobalConfigure.getInstance().getConfigureService().getFont();

		this.initView();
	}
	private void initView(){
		LayoutInflater inflater = ((LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        inflater.inflate(R.layout.user_unlogin_menu_view, this);
        
        ImageView loginIV = (ImageView)this.findViewById(R.id.login_imageView);
        loginIV.setImageResource(R.drawable.img_unlogin);
        
        Button loginBn = (Button)this.findViewById(R.id.login_button);
        loginBn.setTypeface(this.mtf);
        loginBn.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		Intent intent = new Intent(mcontext, LoginActivity.class);
        		mcontext.startActivity(intent);
        	}
        });
	}
}
