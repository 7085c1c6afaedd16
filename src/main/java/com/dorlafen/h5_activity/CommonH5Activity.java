/*
 * Shows an HTML page in a pull-to-refresh WebView. onCreate sets up the WebView and its clients,
 * reads the page address and string arguments from the launching Intent, and loads either the
 * network URL or a local .html asset. When a page finishes, MyWebViewClient calls the page's
 * JavaScript init() with the arguments quoted by buildParams, and records the URL and title for
 * sharing. Tapping the toolbar title opens a share popup that is built on the first tap. A
 * rightward fling closes the page, back goes through WebView history, and a pull reloads through
 * loadHTML, which subclasses override.
 */
package com.dorlafen.h5_activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.dorlafen.R;
import com.dorlafen.common_ui.UTActivity;
import com.dorlafen.js_interface.JSWebChromeClient;
import com.dorlafen.js_interface.JavaInterface;
import com.dorlafen.share_module.ShareUrlManager;

public class CommonH5Activity extends UTActivity {
    /**
     * String arguments from the "html_args" extra. buildParams quotes them into the init() call,
     * and null means init() gets no arguments.
     */
    protected String[] margs = null;
    /**
     * Starts as the "html_file" extra, then takes each URL the WebView client intercepts, so a
     * pull reloads the page last navigated to rather than the first one.
     */
    protected String murl = null;
    
    protected LinearLayout mrootLayout = null;
    protected WebView mh5WV = null;
    protected PullToRefreshWebView mpullWebView = null;
    /**
     * Toolbar title, replaced by the "page_title" extra or by setTitle, and copied into
     * mshareTitle each time a page finishes.
     */
    protected String mtitle = "";
    
    /**
     * The share content view and the popup that wraps it are both created by initPopupWindow on
     * the first title tap.
     */
    private SharePopupWindow msharePW = null;
    /**
     * Filled by onPageFinished, so a share opened before any page has finished gets null URL and
     * title.
     */
    private String mshareUrl = null;
    private String mshareTitle = null;
    private PopupWindow mpopupWindow = null;
    /**
     * Screen y just below the action bar, set in onCreateOptionsMenu; initPopupWindow sizes the
     * popup from screen height minus this value.
     */
    private int mpopupY = 0;
    
    private GestureDetector mgd = null;
    /**
     * Stays true for loads the activity starts itself; loadHTML(false), called from a pull, sets
     * it false so that page finish or error ends the refresh indicator.
     */
    private boolean misAutoFresh = true;
    
    /**
     * Assigned in onCreateOptionsMenu, so onPrepareOptionsMenu depends on the menu having been
     * created first.
     */
    private TextView mtitleTV = null;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_h5_page);
		
		mrootLayout = (LinearLayout) this.findViewById(R.id.root_LinearLayout);
		
		mpullWebView = (PullToRefreshWebView) this.findViewById(R.id.h5_webView);
		// Only pulling down from the top of the page starts a refresh.
		mpullWebView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mpullWebView.setOnRefreshListener(new PullToRefreshWebViewListener());
		mpullWebView.getLoadingLayoutProxy().setPullLabel(this.getResources().getString(R.string.pull_begin));
		mpullWebView.getLoadingLayoutProxy().setReleaseLabel(this.getResources().getString(R.string.pull_end));
		mpullWebView.getLoadingLayoutProxy().setRefreshingLabel(this.getResources().getString(R.string.pull_refreshing));
		// The real WebView inside the pull wrapper; every load and JavaScript call goes through
		// it.
		mh5WV = mpullWebView.getRefreshableView();
		
		// initWebView must run before initHTML, so that the client and the JavaScript setting
		// already apply to the first load.
		initWebView();
		
		//读取页面地址和参数
    	Intent intent= this.getIntent();
    	murl = intent.getStringExtra("html_file");
    	margs = intent.getStringArrayExtra("html_args");
    	initHTML();
		
		//Tab布局
		Toolbar actionbar = (Toolbar) this.findViewById(R.id.actionBar);
		setSupportActionBar(actionbar);
		//去掉标题
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		//注册全局手势
    	mgd = new GestureDetector(this, new GestureListener());
	}
	
	@Override
	protected void onStop() {
		if(mpopupWindow != null && mpopupWindow.isShowing())
			mpopupWindow.dismiss();
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onDestroy() {
		if(mpopupWindow != null && mpopupWindow.isShowing())
			mpopupWindow.dismiss();
		super.onDestroy();
	}
	
	/**
	 * These let a subclass that replaces the toolbar menu entirely skip this class's menu code and
	 * still reach the base implementations; ForumPostActivity uses them.
	 */
	public boolean superOnCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	public boolean superOnPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	//Tab菜单
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Builds the custom toolbar. The back arrow finishes with RESULT_CANCELED, and the title
		// text opens the share popup.
		ActionBar bar = getSupportActionBar();
		bar.setHomeButtonEnabled(false);
		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayShowTitleEnabled(false);
		
		View customMenu = LayoutInflater.from(this).inflate(R.layout.common_menu, null);
		ImageView backIV = (ImageView)customMenu.findViewById(R.id.back_imageView);
		backIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED, null);
				finish();
			}
		});
	    mtitleTV = (TextView)customMenu.findViewById(R.id.title_textView);
	    mtitleTV.setTypeface(mtf);
	    mtitleTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is built on the first tap, after this method has set mpopupY, and is
				// reused afterwards.
				if(mpopupWindow == null) {
					initPopupWindow();
				}
				mpopupWindow.setFocusable(true);
				mpopupWindow.setOutsideTouchable(true);
				// A background drawable together with outside-touchable lets a tap outside the
				// popup dismiss it.
				mpopupWindow.setBackgroundDrawable(new BitmapDrawable());
				// Share info is set again on every tap, so it reflects the page that finished most
				// recently.
				msharePW.setShareInfo(mshareTitle, mshareUrl, "");

				//显示
				int popupMenuWidth = mtitleTV.getWidth();
				// The popup is offset by half the title width: a title 200 px wide puts the
				// popup's left edge 100 px right of the title's left edge, and 2 px below the
				// title.
				mpopupWindow.showAsDropDown(mtitleTV, popupMenuWidth/2, 2);
				msharePW.show();
			}
		});
		// The extra overrides mtitle only when present; onPrepareOptionsMenu then writes mtitle
		// into mtitleTV.
		String title_str = this.getIntent().getStringExtra("page_title");
		if(title_str != null)
			mtitle = title_str;
		
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		bar.setCustomView(customMenu, lp);
		
		//popupwindow 显示的高度
		int[] location = new int[2];
		customMenu.getLocationOnScreen(location);
		// For example, a menu top at y=50 and a bar 112 px high give mpopupY=162.
		mpopupY = location[1] + bar.getHeight();
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		mtitleTV.setText(mtitle);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void setTitle(CharSequence title) {
		// title must not be null. Invalidating the menu makes onPrepareOptionsMenu redraw mtitleTV
		// with the new text.
		mtitle = title.toString();
		//更新Tab菜单标题
		this.invalidateOptionsMenu();
	}
	
	//负责全局手势右滑关闭效果
	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		// Touches reach the normal view hierarchy first and then mgd; the value returned is mgd's
		// result, not the views' result.
		super.dispatchTouchEvent(e);
		return mgd.onTouchEvent(e);
	}
	
	/**
	 * Factory hook called once from initWebView during onCreate; subclasses return their own
	 * JavaInterface to expose extra methods to the page.
	 */
	protected JavaInterface loadJavaInterface() {
		return new MyJavaInterface(this);
	}
	
	/**
	 * Adds no methods of its own, so pages in this class get only the base JavaInterface methods.
	 */
	private class MyJavaInterface extends JavaInterface {
		public MyJavaInterface(Activity activity) {
			super(activity);
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		mh5WV.setWebViewClient(new MyWebViewClient());
		mh5WV.setWebChromeClient(new JSWebChromeClient(loadJavaInterface()));
		// JavaScript must be enabled for the init() call in onPageFinished and for the
		// JavaInterface handed to JSWebChromeClient.
		mh5WV.getSettings().setJavaScriptEnabled(true);
		mh5WV.setVerticalScrollBarEnabled(true);
		mh5WV.setHorizontalScrollBarEnabled(true);
	}
	
	//全局手势：右滑关闭页面
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Minimum rightward travel in pixels for a fling to close the page: one third of the
		 * display width, for example 360 on a screen 1080 px wide.
		 */
		private int mmoveLen = 0;
		public GestureListener() {
			super();
			//控制手势滑动的移动长度
			Display display = getWindowManager().getDefaultDisplay();
			int win_width = display.getWidth();
			mmoveLen = win_width / 3;
		}

		@Override
		public boolean onFling(MotionEvent firstMotionEvent, MotionEvent lastMotionEvent, float velocityX, float velocityY) {
			//向右滑动
		    float len = lastMotionEvent.getX() - firstMotionEvent.getX();
			// Only horizontal distance counts. A leftward fling gives a negative len, and travel
			// exactly equal to mmoveLen does not close the page.
			if (len > mmoveLen) {
				done();
			}
			return true;
		}
		public boolean onTouchEvent(MotionEvent event) {
			return CommonH5Activity.this.mgd.onTouchEvent(event);
		}

		public void done() {
			setResult(Activity.RESULT_CANCELED, null);
			finish();
		}
	}
	
	private class MyWebViewClient extends WebViewClient {
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link loads in this same WebView and is remembered in murl, so a pull reloads
			// the current page.
			murl = url;
            view.loadUrl(url);
            return true;
        }
		@Override
        public void onPageFinished(WebView view, String url) {
			mshareUrl = url;
			mshareTitle = mtitle;
			// For margs {"a","b"}, cmd is 'a','b' and the page runs init('a','b'); with no
			// arguments the page runs init().
			String cmd = buildParams();
			if(cmd == null)
				cmd = "";
			mh5WV.loadUrl("javascript:init(" + cmd + ")");
			//返回上一页时暂停的WebView在该页加载完后恢复
			mh5WV.onResume();
			// Only loads started with misAutoFresh false stop the refresh indicator; the error
			// path below follows the same rule.
			if(!misAutoFresh)
				mpullWebView.onRefreshComplete();
		}
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			if(!misAutoFresh)
				mpullWebView.onRefreshComplete();
		}
    }
	
	private void initPopupWindow() {
		Display display = getWindowManager().getDefaultDisplay();
		// The popup is half the screen wide. For example, a screen 1920 px high and mpopupY 162
		// give a height of 1756, but setHeight(WRAP_CONTENT) then replaces it with the content
		// height.
		int win_width = display.getWidth();
		int win_height = display.getHeight();
		msharePW = new SharePopupWindow(CommonH5Activity.this, new ShareUrlManager(CommonH5Activity.this));
		int menuHeight = win_height - mpopupY;
		mpopupWindow = new PopupWindow(msharePW, win_width/2, menuHeight - 2);
		mpopupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.popupmenu_background_color)));
		mpopupWindow.setHeight(LayoutParams.WRAP_CONTENT);
	}
	
	private void initHTML() {
    	// Network URLs load directly. Anything else is treated as an asset page name: "list"
    	// becomes list.html under the asset folder and loads only if no path part is "..".
    	if (URLUtil.isNetworkUrl(murl)) {
    		mh5WV.loadUrl(murl);
		} else {
			String url_path ="file:///android_asset/phpwind-native-h5/" + murl + ".html";
			if(isInsideAssetFolder(url_path))
				mh5WV.loadUrl(url_path);
		}
	}
	
	/**
	 * Segments come back decoded from Uri and are split again on either slash, so a name such as
	 * "a\..\b" yields the parts a, .., b.html and the method returns false.
	 */
	private static boolean isInsideAssetFolder(String urlPath) {
		for(String segment : Uri.parse(urlPath).getPathSegments()) {
			for(String part : segment.split("[\\\\/]")) {
				if(part.trim().equals(".."))
					return false;
			}
		}
		return true;
	}
	
	protected void loadHTML(boolean isAutoFresh) {
		// Uses the same load rule as initHTML, but stores isAutoFresh first so the WebView client
		// knows whether to end a pull refresh.
		misAutoFresh = isAutoFresh;
		
    	if (URLUtil.isNetworkUrl(murl)) {
    		mh5WV.loadUrl(murl);
		} else {
			String url_path ="file:///android_asset/phpwind-native-h5/" + murl + ".html";
			if(isInsideAssetFolder(url_path))
				mh5WV.loadUrl(url_path);
		}
	}
	
	private class PullToRefreshWebViewListener implements PullToRefreshBase.OnRefreshListener<WebView> {
		@Override
		public void onRefresh(PullToRefreshBase<WebView> refreshView) {
			// A pull always passes false; subclasses that override loadHTML must end the refresh
			// themselves.
			loadHTML(false);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first, and onPageFinished resumes the paused WebView.
        // With no history, the activity handles back normally.
        if (keyCode == KeyEvent.KEYCODE_BACK && mh5WV.canGoBack()) {
        	mh5WV.stopLoading();
        	mh5WV.onPause();
        	mh5WV.goBack();
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
	}
	
	/**
	 * Wraps each argument in single quotes and joins them with commas. For example, {"it's","50%"}
	 * gives 'it\'s','50%25'. Returns null when margs is null or empty.
	 */
	protected String buildParams() {
		if(margs == null)
			return null;
		String cmd = "";
		for(String arg : margs) {
			//转义引号、反斜杠和换行，避免破坏JS字符串；%写成%25，因javascript:地址会先解码
			String safeArg = arg == null ? null : arg.replace("\\", "\\\\").replace("'", "\\'")
					.replace("\n", "\\n").replace("\r", "\\r").replace("%", "%25");
			cmd += "'" + safeArg + "',";
		}
		// This drops the trailing comma. Any argument adds at least two quotes and a comma, so a
		// length above 1 means at least one argument was added.
		if(cmd.length() > 1)
			cmd = cmd.substring(0, cmd.length() - 1);
		else
			cmd = null;
		return cmd;
	}
}
