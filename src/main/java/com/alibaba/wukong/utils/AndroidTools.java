/*
 * Reads app details through a Context, namely the version name (cached in a static field), the
 * package name and a manifest meta-data string. Each method catches any exception, prints its
 * stack trace and returns its default, "", "" or null, instead of throwing.
 */
package com.alibaba.wukong.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Android related utils.
 */
public class AndroidTools {
	/**
	 * An empty value means not loaded yet, so a null or empty versionName is looked up again on
	 * the next call.
	 */
	private static String mVersion="";

	/**
	 * 取出程序版本号
	 */
	public static String getVersionName(Context context) {
		if (!TextUtils.isEmpty(mVersion))
			return mVersion;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
			        context.getPackageName(), 0);
			mVersion = pi.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mVersion;
	}

	/**
	 * 获取应用包名
	 */
	public static String getPackageName(Context context) {
		String packageName = "";
		try {
			packageName = context.getPackageName();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return packageName;
	}

	/**
	 * 获取应用 meta 中配置的内容
	 */
	public static String getMetaData(Context context, String key) {
		String ret = null;
		try {
			Bundle metaData = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA).metaData;
			// If the app has no meta-data the Bundle is null, and the resulting exception is
			// caught, so null comes back, the same as for a missing key.
			ret = metaData.getString(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
}
