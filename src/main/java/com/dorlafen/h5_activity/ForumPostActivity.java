/*
 * Forum-page variant of CommonH5Activity. It replaces the toolbar with a forum menu holding back,
 * hidden write, title and login portrait controls. It adds a floating pencil that opens
 * PostActivity for the forum named by the forum_id and forum_name extras, or LoginActivity when no
 * security key is stored. The pencil appears 500 ms after each resume and hides on pause, and
 * misRunning cancels a pending show. A pull asks the page to run loadData(), and the page answers
 * through loadDataCallback, which ends the refresh and calls show().
 */
package com.dorlafen.h5_activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlafen.R;
import com.dorlafen.common_ui.CircleImageView;
import com.dorlafen.common_ui.FloatPencilView;
import com.dorlafen.common_utils.ConfigureService;
import com.dorlafen.common_utils.GlobalConfigure;
import com.dorlafen.js_interface.JavaInterface;
import com.dorlafen.user_login.LoginActivity;
import com.dorlafen.user_post.PostActivity;
import com.dorlafen.user_private.UserActivity;
import com.dorlafen.user_private.UserInfo;

public class ForumPostActivity extends CommonH5Activity {
	/**
	 * Intent extra keys set by the launcher; both values must be non-empty for the post editor to
	 * receive the forum.
	 */
	public static final String PARAM_FORUMID = "forum_id";
	public static final String PARAM_FOURMNAME = "forum_name";
	
	private FloatPencilView mfpv = null;
	/**
	 * True between onResume and onPause. The delayed show checks it, so a pause within 500 ms
	 * leaves the pencil hidden.
	 */
	private boolean misRunning = false;
	/**
	 * Separate from the parent's private title view, because this menu layout supplies its own
	 * title text.
	 */
	private TextView mtitleTV = null;
	private CircleImageView mportraitIV = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//悬浮发帖按钮
        mfpv = new FloatPencilView(this, mrootLayout);
        mfpv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        ConfigureService cs = GlobalConfigure.getInstance().getConfigureService();
		        String security_key = cs.getSecurityKey();
		        // A null security key counts as logged out.
		        if(security_key == null) {
		        	Intent login_intent = new Intent(ForumPostActivity.this, LoginActivity.class);
		            startActivity(login_intent);
		        } else {
					Intent write_intent = new Intent(ForumPostActivity.this, PostActivity.class);
					String forumID = ForumPostActivity.this.getIntent().getStringExtra(PARAM_FORUMID);
					String forumName = ForumPostActivity.this.getIntent().getStringExtra(PARAM_FOURMNAME);
					// The forum id and name are passed only as a pair; if either is missing or
					// empty, the editor opens without a preset forum.
					if(forumID != null && !forumID.isEmpty() && forumName != null && !forumName.isEmpty()) {
						write_intent.putExtra("page_id", forumID);
						write_intent.putExtra("page_name", forumName);
					}
			        startActivity(write_intent);
		        }
			}
        });
    }
	
	@Override
	public void onRestart() {
		// Refreshes the portrait after returning from another activity, such as login, where the
		// stored login state can change.
		loadPortrait();
		super.onRestart();
	} 

	@Override
	protected void onResume() {
		super.onResume();
		Handler delayHandler = new Handler();
		misRunning = true;
		// The Runnable is not removed on pause; instead, the misRunning check turns a pending show
		// into a no-op.
		delayHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(misRunning)
					mfpv.show();
			}
		}, 500);
	}

	@Override
	protected void onPause() {
		misRunning = false;
		mfpv.hide();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		mfpv.destory();
		super.onDestroy();
	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Replaces the parent's menu completely and ends with superOnCreateOptionsMenu, so
		// CommonH5Activity's version and its share popup are skipped.
		ActionBar bar = getSupportActionBar();
		bar.setHomeButtonEnabled(false);
		bar.setDisplayShowCustomEnabled(true);
		View customMenu = LayoutInflater.from(this).inflate(R.layout.city_forum_page_menu, null);
		
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		bar.setCustomView(customMenu, lp);
		
		// Tapping empty menu space scrolls the page back to the top.
		customMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mh5WV.scrollTo(0, 0);
			}
        });
		
		ImageView backIV = (ImageView)customMenu.findViewById(R.id.back_imageView);
		backIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED, null);
				finish();
			}
		});
		
		ImageView writeIV = (ImageView)customMenu.findViewById(R.id.write_imageView);
		writeIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        ConfigureService cs = GlobalConfigure.getInstance().getConfigureService();
		        String security_key = cs.getSecurityKey();
		        if(security_key == null) {
		        	Intent login_intent = new Intent(ForumPostActivity.this, LoginActivity.class);
		            startActivity(login_intent);
		        } else {
					Intent write_intent = new Intent(ForumPostActivity.this, PostActivity.class);
					String forumID = ForumPostActivity.this.getIntent().getStringExtra(PARAM_FORUMID);
					String forumName = ForumPostActivity.this.getIntent().getStringExtra(PARAM_FOURMNAME);
					if(forumID != null && !forumID.isEmpty() && forumName != null && !forumName.isEmpty()) {
						write_intent.putExtra("page_id", forumID);
						write_intent.putExtra("page_name", forumName);
					}
			        startActivity(write_intent);
		        }
			}
		});
		// The write button is wired up but hidden; the floating pencil performs the same action.
		writeIV.setVisibility(View.GONE);
		
	    String title_str = this.getIntent().getStringExtra("page_title");
	    mtitleTV = (TextView)customMenu.findViewById(R.id.title_textView);
	    mtitleTV.setTypeface(mtf);
		if(title_str != null)
			mtitle = title_str;
		
		mportraitIV = (CircleImageView)customMenu.findViewById(R.id.portrait_imageView);
		mportraitIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        ConfigureService cs = GlobalConfigure.getInstance().getConfigureService();
		        String security_key = cs.getSecurityKey();
		        // The portrait opens the user page when logged in, otherwise the login page.
		        if(security_key != null) {
		        	Intent user_intent = new Intent(ForumPostActivity.this, UserActivity.class);
		        	startActivity(user_intent);
		        } else {
		        	Intent login_intent = new Intent(ForumPostActivity.this, LoginActivity.class);
		            startActivity(login_intent);
		        }
			}
		});
		return super.superOnCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before every menu display, so a setTitle call, which invalidates the menu, also
		// refreshes the portrait.
		loadPortrait();
		mtitleTV.setText(mtitle);
		return super.superOnPrepareOptionsMenu(menu);
	}
	
	@Override
	protected JavaInterface loadJavaInterface() {
		return new MyJavaInterface(this);
	}
	
	private class MyJavaInterface extends JavaInterface {
		public MyJavaInterface(Activity activity) {
			super(activity);
		}
		
		@Override
		@JavascriptInterface
		public void publishPost() {
			// Called from page JavaScript. It opens the editor without forum extras, and only when
			// checkLogin returns true.
			if(this.checkLogin()) {
				Intent write_intent = new Intent(mactivity, PostActivity.class);
		        ForumPostActivity.this.startActivity(write_intent);
			}
	    }
		
		@JavascriptInterface
        public void loadDataCallback(String forumID, String json) {
            // Bridge calls arrive off the UI thread, so the view work is posted to it; forumID and
            // json are not used.
            ForumPostActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
        			mpullWebView.onRefreshComplete();
                	mh5WV.loadUrl("javascript:show()");
                }
            });
        }
	}
	
	@Override
	protected void loadHTML(boolean isAutoFresh) {
		// Asks the page to reload its data instead of reloading the URL. misAutoFresh stays
		// unchanged, so loadDataCallback, not onPageFinished, ends the refresh.
		mh5WV.loadUrl("javascript:loadData()");
	}
	
	/**
	 * Chooses the image in three steps: img_unlogin when logged out, the portrait file when it
	 * decodes, and img_login otherwise.
	 */
	private void loadPortrait() {
	    ConfigureService cs = GlobalConfigure.getInstance().getConfigureService();
	    String security_key = cs.getSecurityKey();
	    String login_user = cs.getLoginUser();
	    if(security_key == null || login_user == null) {
	    	mportraitIV.setImageResource(R.drawable.img_unlogin);
	    	return;
	    }
	    
	    // getUserInfo must return non-null for a logged-in user, since its field is read directly.
	    UserInfo ui = GlobalConfigure.getInstance().getStorageService().getUserInfo(login_user);
	    if(ui.userPortrait != null && !ui.userPortrait.isEmpty()) {
	    	Bitmap portrait = BitmapFactory.decodeFile(ui.userPortrait);
	    	if(portrait != null) {
	    		mportraitIV.setImageBitmap(portrait);
	    	} else {
	    		mportraitIV.setImageResource(R.drawable.img_login);
	    	}
	    } else {
	    	mportraitIV.setImageResource(R.drawable.img_login);
	    }
	}
}
