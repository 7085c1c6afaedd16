/*
 * Runs one im_check request on its own thread and reports back through the given Handler, so the
 * caller reads the outcome on that handler's thread.
 */
package com.dorlafen.server_interface;

import android.os.Handler;

import com.dorlafen.R;

import org.json.JSONObject;

/**
 * Asks the forum site whether the IM account of an open id is registered. The handler gets
 * what 1 with a CheckIMResult when the site answers, else what 0 with a string id in arg1.
 */
public class CheckIMRegisterThread extends Thread {
	private Handler mhandler;
	private String mimOpenId;

	public CheckIMRegisterThread(Handler handler, String imOpenId) {
		this.mhandler = handler;
		this.mimOpenId = imOpenId;
	}

	@Override
	public void run() {
		JSONObject answer = ForumRequest.post("im_check", "openId", mimOpenId);
		if (answer == null) {
			// Only a missing answer counts as a network error. A site that answers but refuses
			// still goes out as what 1, with isOK false and its msg.
			mhandler.sendMessage(mhandler.obtainMessage(0, R.string.network_error, 0));
			return;
		}
		CheckIMResult result = new CheckIMResult();
		// The opt getters give false and "" when a key is absent.
		result.isOK = answer.optBoolean("ok");
		result.isRegister = answer.optBoolean("registered");
		result.errMsg = answer.optString("msg");
		mhandler.sendMessage(mhandler.obtainMessage(1, result));
	}

	public static class CheckIMResult {
		public boolean isOK;
		public boolean isRegister;
		public String errMsg;
	}
}
