/*
 * Stores each user's portrait and sex in the "storage" preferences under keys prefixed by the user
 * name: user "bob" uses "bob.portrait" and "bob.sex".
 */
package com.dorlafen.common_utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorlafen.user_private.UserInfo;

/**
 * Local data kept per user name.
 */
public class StorageService {
	private SharedPreferences mprefs;

	public StorageService(Context context) {
		this.mprefs = context.getSharedPreferences("storage", Context.MODE_PRIVATE);
	}

	/**
	 * Never null: a user with nothing stored gets an empty UserInfo.
	 */
	public UserInfo getUserInfo(String userName) {
		UserInfo ui = new UserInfo();
		ui.userPortrait = mprefs.getString(userName + ".portrait", null);
		// A missing portrait stays null and a missing sex reads as 0.
		ui.userSex = mprefs.getInt(userName + ".sex", 0);
		return ui;
	}

	public void setUserInfo(String userName, UserInfo ui) {
		mprefs.edit().putString(userName + ".portrait", ui.userPortrait).putInt(userName + ".sex", ui.userSex).commit();
	}
}
