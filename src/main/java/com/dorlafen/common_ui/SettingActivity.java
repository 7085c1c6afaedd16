/*
 * Builds a settings screen whose rows are prebuilt views kept in a list and served as they are to
 * the ListView by an inner adapter. onCreate reads the login state once from the stored security
 * key. The change-password and logout rows join the list only when the user is logged in, so a
 * logged-in user sees three rows and a logged-out one sees only the clear-cache row. Tapping a row
 * opens the password screen, empties the cache and resets the size label, or clears the login and
 * returns to the main screen. The toolbar set up at the end of onCreate is the action bar that
 * onCreateOptionsMenu later fills with a custom title bar.
 */
package com.dorlafen.common_ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlafen.MainActivity;
import com.dorlafen.R;
import com.dorlafen.common_utils.CacheService;
import com.dorlafen.common_utils.GlobalConfigure;

import java.util.ArrayList;

public class SettingActivity extends UTActivity{
	/**
	 * Rows in display order. getView returns these same objects, so convertView is never reused.
	 */
	private ListView msettingLV;
	private ArrayList<View> mviewList;
	/**
	 * Kept as a field so the clear-cache click can reset the shown size after clearing.
	 */
	private TextView mcacheCountTV;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run first, because the base class fills mtf with the font applied to every label
		// below.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting_page);

		this.mviewList = new ArrayList<View>();

		String securityKey = GlobalConfigure.getInstance().getConfigureService().getSecurityKey();

		boolean islogin = false;
		// Logged in means a non-null, non-empty security key; null and an empty string both count
		// as logged out.
		if (null != securityKey && !securityKey.isEmpty()) {
			islogin = true;
		}

		this.msettingLV = (ListView)this.findViewById(R.id.setting_listView);

		LayoutInflater inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		//修改登陆密码
		View passwordV = inflater.inflate(R.layout.user_list_item_1, null);
		// Inflating with a null parent leaves the row without list layout params, so width and
		// height are set here for the ListView.
		passwordV.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.big_view_height)));
		TextView passwordTV = (TextView)passwordV.findViewById(R.id.item_text);
		passwordTV.setTypeface(this.mtf);
		passwordTV.setText(R.string.change_login_password);
		passwordTV.setTextColor(getResources().getColor(R.color.text_black_color));
		passwordTV.setGravity(Gravity.CENTER);
		passwordV.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this, ChangePasswordActivity.class);
				SettingActivity.this.startActivity(intent);
			}
		});
		// When logged out, the row is left out of the list, so the adapter never shows it.
		if (islogin) {
			this.mviewList.add(passwordV);
		}else{
			passwordV.setVisibility(View.GONE);
		}
		ImageView passwordIV = (ImageView)passwordV.findViewById(R.id.item_image);
		passwordIV.setImageDrawable(getResources().getDrawable(R.drawable.img_directive));
		//清空缓存
		View clearCacheV = inflater.inflate(R.layout.user_list_item_2, null);
		clearCacheV.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.big_view_height)));
		TextView clearCacheTV = (TextView)clearCacheV.findViewById(R.id.item_text);
		clearCacheTV.setTypeface(this.mtf);
		clearCacheTV.setText(R.string.clear_cache);
		clearCacheTV.setTextColor(getResources().getColor(R.color.text_black_color));
		clearCacheTV.setGravity(Gravity.CENTER);
		this.mcacheCountTV = (TextView)clearCacheV.findViewById(R.id.item_content);
		this.mcacheCountTV.setTypeface(this.mtf);
		this.mcacheCountTV.setGravity(Gravity.CENTER);
		this.mcacheCountTV.setTextColor(getResources().getColor(R.color.text_black_color));
		// The size is shown divided by 1024 with a KB suffix, so a reported 2048 shows as 2 KB. It
		// is read once here and is not refreshed while the screen stays open.
		String cacheCount = (CacheService.getInstance().getCacheSize() / 1024) + " KB";
		this.mcacheCountTV.setText(cacheCount);
		clearCacheV.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				CacheService.getInstance().clearCache();
				// The label is set to zero directly instead of reading the cache size again.
				SettingActivity.this.mcacheCountTV.setText("0 KB");
			}
		});
		this.mviewList.add(clearCacheV);
		//退出登录
		View logoutV = inflater.inflate(R.layout.user_list_item_2, null);
		logoutV.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.big_view_height)));
		TextView logoutTV = (TextView)logoutV.findViewById(R.id.item_text);
		logoutTV.setTypeface(this.mtf);
		logoutTV.setText(R.string.quit_login);
		logoutTV.setTextColor(getResources().getColor(R.color.text_black_color));
		logoutTV.setGravity(Gravity.CENTER);
		logoutV.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The login is cleared before leaving. finish removes this screen so Back does not
				// return to the settings of a user who has logged out.
				GlobalConfigure.getInstance().getConfigureService().clearLogin();				
				Intent intent = new Intent(SettingActivity.this, MainActivity.class);
				SettingActivity.this.startActivity(intent);
				SettingActivity.this.finish();
			}
		});
		if (islogin) {
			this.mviewList.add(logoutV);
		}else{
			logoutV.setVisibility(View.GONE);
		}
		
		// Every row is already in mviewList when the adapter is attached.
		this.msettingLV.setAdapter(new ListViewAdapter());

		Toolbar actionbar = (Toolbar) findViewById(R.id.actionBar);
		// Makes the toolbar the support action bar, which onCreateOptionsMenu later fetches with
		// getSupportActionBar.
		setSupportActionBar(actionbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar bar = getSupportActionBar();

		bar.setHomeButtonEnabled(false);
		// The default title is turned off in onCreate, so this custom view supplies the title and
		// the back arrow.
		bar.setDisplayShowCustomEnabled(true);

		View customMenu = LayoutInflater.from(this).inflate(R.layout.common_menu, null);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
				);

		bar.setCustomView(customMenu, lp);

		TextView titleTV = (TextView) customMenu.findViewById(R.id.title_textView);
		titleTV.setTypeface(this.mtf);
		titleTV.setText(R.string.app_setting);

		ImageView backIV = (ImageView) customMenu.findViewById(R.id.back_imageView);
		backIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back arrow reports RESULT_CANCELED to a caller that started this screen for
				// a result.
				SettingActivity.this.setResult(RESULT_CANCELED,null);
				SettingActivity.this.finish();
			}
		});

		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Serves the prebuilt rows by position. getItem and getItemId return null and 0 for every
	 * position.
	 */
	private class ListViewAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return SettingActivity.this.mviewList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			return SettingActivity.this.mviewList.get(position);
		}
	}
}
