/*
 * Per-user profile data the storage service keeps by user name.
 */
package com.dorlafen.user_private;

public class UserInfo {
	// A local file path, or null
	public String userPortrait;
	// 0 stands for male
	public int userSex;
}
