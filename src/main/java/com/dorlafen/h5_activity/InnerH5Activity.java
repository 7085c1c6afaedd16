/*
 * Variant of CommonH5Activity for embedded pages with no vertical scrollbar. A pull calls the
 * page's loadData(), and the page's loadDataCallback ends the refresh on the UI thread and then
 * calls show().
 */
package com.dorlafen.h5_activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.dorlafen.js_interface.JavaInterface;

public class InnerH5Activity extends CommonH5Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mh5WV.setVerticalScrollBarEnabled(false);
	}
	
	@Override
	protected void loadHTML(boolean isAutoFresh) {
		mh5WV.loadUrl("javascript:loadData()");
	}
	
	@Override
	protected JavaInterface loadJavaInterface() {
		return new MyJavaInterface(this);
	}
	
	private class MyJavaInterface extends JavaInterface {
		public MyJavaInterface(Activity activity) {
			super(activity);
		}
		
		@JavascriptInterface
        public void loadDataCallback(String forumID, String json) {
            InnerH5Activity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
        			mpullWebView.onRefreshComplete();
                	mh5WV.loadUrl("javascript:show()");
                }
            });
        }
	}
}
