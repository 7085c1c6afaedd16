/*
 * On process start, sets up GlobalConfigure with the application context, marks the user available
 * to the IM engine, and then launches the engine. GlobalConfigure is set up first, so it is ready
 * before IMEngine.launch runs.
 */
package com.dorlafen;

import android.app.Application;

import com.alibaba.wukong.im.IMEngine;
import com.dorlafen.common_utils.GlobalConfigure;

/**
 * Sets up the app's services, then starts the IM SDK. User profiles are taken from the server,
 * because notifications show the sender's nickname.
 */
public class DorlafenApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		GlobalConfigure.getInstance().init(this);
		IMEngine.setUserAvailable(true);
		IMEngine.launch(this);
	}
}
