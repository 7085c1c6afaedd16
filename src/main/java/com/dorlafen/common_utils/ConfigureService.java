/*
 * Reads and writes login data and the IM register flag in the "configure" preferences, and returns
 * fixed settings from resources. setLogin and clearLogin each write or remove all login keys in
 * one commit, so the key, user and IM credentials are stored or cleared together.
 */
package com.dorlafen.common_utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;

import com.dorlafen.R;

/**
 * The login state, kept in preferences, and the settings shipped with the app. A non-null
 * security key means a user is logged in.
 */
public class ConfigureService {
	private static final String PREFS = "configure";
	private static final String KEY_SECURITY = "security_key";
	private static final String KEY_USER = "login_user";
	private static final String KEY_USER_ID = "login_user_id";
	private static final String KEY_IM_OPENID = "im_open_id";
	private static final String KEY_IM_TOKEN = "im_secret_token";
	private static final String KEY_IM_REGISTER = "im_register";

	private Context mcontext;
	private SharedPreferences mprefs;

	public ConfigureService(Context context) {
		this.mcontext = context;
		this.mprefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public String getSecurityKey() {
		return mprefs.getString(KEY_SECURITY, null);
	}

	public String getLoginUser() {
		return mprefs.getString(KEY_USER, null);
	}

	public int getLoginUserID() {
		// 0 when no user is stored.
		return mprefs.getInt(KEY_USER_ID, 0);
	}

	public String getIMOpenId() {
		return mprefs.getString(KEY_IM_OPENID, null);
	}

	public String getIMSecretToken() {
		return mprefs.getString(KEY_IM_TOKEN, null);
	}

	public boolean getIsRegisterIM() {
		return mprefs.getBoolean(KEY_IM_REGISTER, false);
	}

	public void setIsRegisterIM(boolean isRegister) {
		// commit writes synchronously, so the flag is stored before this returns.
		mprefs.edit().putBoolean(KEY_IM_REGISTER, isRegister).commit();
	}

	/**
	 * Stores a successful login. Whether the IM account exists is checked again afterwards.
	 */
	public void setLogin(String securityKey, String loginUser, int loginUserID, String imOpenId, String imSecretToken) {
		mprefs.edit().putString(KEY_SECURITY, securityKey).putString(KEY_USER, loginUser)
				.putInt(KEY_USER_ID, loginUserID).putString(KEY_IM_OPENID, imOpenId)
				.putString(KEY_IM_TOKEN, imSecretToken).putBoolean(KEY_IM_REGISTER, false).commit();
	}

	public void clearLogin() {
		mprefs.edit().remove(KEY_SECURITY).remove(KEY_USER).remove(KEY_USER_ID).remove(KEY_IM_OPENID)
				.remove(KEY_IM_TOKEN).remove(KEY_IM_REGISTER).commit();
	}

	public Typeface getFont() {
		return Typeface.DEFAULT;
	}

	public String getWebsiteURL() {
		return mcontext.getString(R.string.setting_website_url);
	}

	public String getIMAppKey() {
		return mcontext.getString(R.string.setting_im_app_key);
	}

	public String getIMDomain() {
		return mcontext.getString(R.string.setting_im_domain);
	}

	public long getNotifierID() {
		// The resource must hold a decimal number, or parseLong throws NumberFormatException.
		return Long.parseLong(mcontext.getString(R.string.setting_notifier_id));
	}

	public String getNotifierName() {
		return mcontext.getString(R.string.setting_notifier_name);
	}
}
