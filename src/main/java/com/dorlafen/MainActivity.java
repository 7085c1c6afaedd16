/*
 * Runs the app's main screen, a six-page ViewPager. Pages 0 to 3 are pull-to-refresh WebViews over
 * bundled HTML, page 4 is a plain WebView, and page 5 is either the IM conversation list or a
 * login prompt, depending on whether a security key is stored. Pages load lazily: a page's URL is
 * loaded when it is selected, and mwebInitList records for each page whether its script init() or
 * the IM login has been done. Pull-to-refresh calls the page script's loadData, which reports back
 * through MainJavaInterface so the spinner is closed on the UI thread. onRestart compares the
 * stored key with the one held before, to swap the message page, reload login-dependent pages and
 * refresh the drawer menu, while IM events drive the unread indicator and system notifications.
 */
package com.dorlafen;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.User;
import com.alibaba.wukong.im.UserService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.dorlafen.common_ui.CircleImageView;
import com.dorlafen.common_ui.FloatPencilView;
import com.dorlafen.common_ui.MainSlideMenu;
import com.dorlafen.common_ui.UTActivity;
import com.dorlafen.common_utils.ConfigureService;
import com.dorlafen.common_utils.GlobalConfigure;
import com.dorlafen.common_utils.LocationService;
import com.dorlafen.common_utils.StorageService;
import com.dorlafen.im.ChatActivity;
import com.dorlafen.im.IMUtil;
import com.dorlafen.im.MessageListView;
import com.dorlafen.im.MessageStatusListener;
import com.dorlafen.js_interface.JSWebChromeClient;
import com.dorlafen.js_interface.JavaInterface;
import com.dorlafen.user_login.LoginActivity;
import com.dorlafen.user_post.PostActivity;
import com.dorlafen.user_private.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

/**
 * Main Activity class of Application which is the parent of the app.
 */
public class MainActivity extends UTActivity {
    /**
     * Main Menu
     */
    private MenuDrawer mmenuDrawer;
    /**
     * Custom action bar view inflated from main_menu. It holds the three top trend tabs, the login
     * portrait, the drawer indicator and the write icon, and a tap on it scrolls the current page
     * back to the top.
     */
    private View mcustomMenu;
    private MainSlideMenu mslideMenu;
    private CircleImageView mloginRIV;
    /**
     * Root of activity_main, which the floating pencil view is attached to.
     */
    private LinearLayout mrootLayout;
    private ImageView mwriteIV;
    /**
     * Floating write button. It is shown 500 ms after resuming or selecting any page but the
     * message page, and it is hidden on pause and on the message page.
     */
    private FloatPencilView mfpv;
    /**
     *  Configure and Storage
     */
    private ConfigureService mcs;
    private StorageService mss;
    /**
     * Java Interface
     */
    private MainJavaInterface mmji;
    /**
     * Main Tabs
     */
    private ViewPager mTabPager;
    /**
     * Serves mpageViews to mTabPager, so swapping a view in mpageViews needs notifyDataSetChanged
     * on this adapter.
     */
    private TabPagerAdapter mpagerAdapter;                
    /**
     * Tab background
     */
    private ImageView mTab1;
    private ImageView mTab2;
    private ImageView mTab3;  
    private ImageView mTab4;
    private LinearLayout mtabLayout;
    /**
     * Indicator
     */
    private int mtitleUnColor;
    private int mtitleColor;
    /**
     * Unread dot on the message tab. It is hidden with INVISIBLE rather than GONE, so it keeps its
     * space in the tab.
     */
    private ImageView mmessageIndicator;
    /**
     * Menu widget
     */
    private LinearLayout mtabLL;
    /**
     * Bars under the three top trend tabs: the selected tab's bar gets mtitleColor and the others
     * get color 0.
     */
    private ImageView mupTab1IV;
    private ImageView mupTab2IV;
    private ImageView mupTab3IV;
    /**
     * Current Index
     */
    private int mcurIndex = 0;
    /**
     * Request code
     */
    private final int INTENT_LOGIN = 0;
    /**
     * onActivityResult acts only on INTENT_USER; results for the login and write requests fall to
     * its default branch.
     */
    private final int INTENT_WRITE = 1;
    private final int INTENT_USER = 2;
    /**
     * Tab Views
     */
    private ArrayList<View> mpageViews = new ArrayList<>();
    /**
     * WebView array
     */
    private ArrayList<View> mwebList;
    /**
     * Same WebView that sits at DISCOVERYINDEX in mwebList, whose entries 0 to 3 are
     * PullToRefreshWebView wrappers. mwebList has no entry for the message page, so code that
     * indexes it must rule out MESSAGEINDEX first.
     */
    private WebView mdiscoveryWV;
    /**
     * Five asset URLs, indexed by page position; the message page has none.
     */
    private ArrayList<String> mwebUrlList;
    /**
     * Six flags, one per page; false means the page's script init() or IM login still has to run.
     * Set true by onPageFinished, onReceivedError, the discovery branch of onPageSelected or a
     * successful IM login, and reset to false by onRestart, kickout and logout.
     */
    private ArrayList<Boolean> mwebInitList;
    /**
     * Message view
     */
    private MessageListView mmessageView;
    /**
     * Shown at the message position while no security key is stored; it is swapped with
     * mmessageView by checkIMView.
     */
    private LoginView mloginView;
    /**
     * Backward time ticks
     */
    private long mexitTime = 0;
    /**
     * Location
     */
    private LocationService mls;
    /**
     * Flag tag for WebView
     */
    private final String NOCHANGETAG = "NOCHANGE";
    /**
     * The adapter returns POSITION_NONE for views tagged CHANGETAG, so notifyDataSetChanged
     * rebuilds them, while NOCHANGETAG views keep their place. Every page needs one of the two
     * tags, because getItemPosition casts the tag to String.
     */
    private final String CHANGETAG = "CHANGE";
    /**
     * Defined identifier
     */
    private final int HOTINDEX = 0;
    /**
     * Page positions in mpageViews and keys into mwebList, mwebUrlList and mwebInitList. They must
     * match the order in which onCreate adds the pages.
     */
    private final int NEWINDEX = 1;
    private final int TOPICINDEX = 2;
    private final int CHANNELINDEX = 3;
    private final int DISCOVERYINDEX = 4;
    private final int MESSAGEINDEX = 5;
    /**
     * Delay get Login Portrait
     */
    private Timer mtimer;
    /**
     * Security key for login or logout
     */
    private String msecurityKey = null;
    /**
     * Notification Manager
     */
    private NotificationManager mnm = null;
    /**
     * Mark if page is running
     */
    private boolean misRunning = false;
    
    /**
     * Builds the drawer first, because buildSlideMenu sets the content view and every findViewById
     * below depends on it. Then it builds the six pages in index order, wires the action bar and
     * tabs, starts the background services, schedules the portrait load and opens the configured
     * first page.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Build basic menu
        mmenuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND, Position.START, MenuDrawer.MENU_DRAG_CONTENT);

        // Build slide menu
        buildSlideMenu();

        // The key is read once here; msecurityKey is the baseline that onRestart later compares
        // against.
        GlobalConfigure gc = GlobalConfigure.getInstance();
        mcs = gc.getConfigureService();
        mss = gc.getStorageService();
        // A null key means logged out, which decides below whether page 5 is the IM list or the
        // login prompt.
        msecurityKey = mcs.getSecurityKey();
        mmji = new MainJavaInterface(this);
        // Get init color
        mtitleUnColor = getResources().getColor(R.color.actionbar_title_color);
        // mtitleColor marks the selected tab and mtitleUnColor the others.
        mtitleColor = getResources().getColor(R.color.blue_style);
        // Init tab background
        mrootLayout = (LinearLayout) findViewById(R.id.main_layout);
        mtabLayout = (LinearLayout) findViewById(R.id.tab_layout);
        mTabPager = (ViewPager) findViewById(R.id.tabpager);
        mTab1 = (ImageView) findViewById(R.id.view_trend);
        // The trend tab starts highlighted, as for page 0. If another first page is opened,
        // onPageSelected sees mcurIndex 0 and clears this highlight.
        mTab1.setImageDrawable(this.getResources().getDrawable(R.drawable.img_trend));
        ((TextView) findViewById(R.id.text_trend)).setTextColor(mtitleColor);
        mTab2 = (ImageView) findViewById(R.id.view_channel);
        mTab3 = (ImageView) findViewById(R.id.view_discovery);
        mTab4 = (ImageView) findViewById(R.id.view_message);
        // Bottom tabs: 0 is the trend tab, 1..3 map to pages 3..5
        ((LinearLayout) findViewById(R.id.trend_layout)).setOnClickListener(new MyOnClickListener(0));
        ((LinearLayout) findViewById(R.id.channel_layout)).setOnClickListener(new MyOnClickListener(1));
        ((LinearLayout) findViewById(R.id.discovery_layout)).setOnClickListener(new MyOnClickListener(2));
        ((LinearLayout) findViewById(R.id.message_layout)).setOnClickListener(new MyOnClickListener(3));

        // Stays hidden until the IM listener reports a new message.
        mmessageIndicator = (ImageView) findViewById(R.id.message_hint_imageView);
        mmessageIndicator.setVisibility(View.INVISIBLE);
        
        // Build Tab Views
        View discovery_view = LayoutInflater.from(this).inflate(R.layout.discovery_web_page, null);
        // The inflated container, not the WebView inside it, is what the pager shows.
        discovery_view.setTag(NOCHANGETAG);

        // Both candidate views for page 5 are tagged CHANGETAG, so a swap in checkIMView is
        // redrawn.
        mmessageView = new MessageListView(this);
        mmessageView.setListener(new IMMessageListener());
        mmessageView.setTag(CHANGETAG);
        mloginView = new LoginView(this);
        mloginView.setTag(CHANGETAG);
        
        mwebList = new ArrayList<>();
        mwebInitList = new ArrayList<>();
        // Adds exactly six flags, for indices 0 through 5, all false.
        for (int i = HOTINDEX; i <= MESSAGEINDEX; i++) {
            mwebInitList.add(false);
        }

        mwebUrlList = new ArrayList<>();
        // The list order follows the page index; index 4 is the discovery page.
        mwebUrlList.add("file:///android_asset/phpwind-native-h5/dynamic_hot.html");
        mwebUrlList.add("file:///android_asset/phpwind-native-h5/dynamic_new.html");
        mwebUrlList.add("file:///android_asset/phpwind-native-h5/dynamic_my.html");
        mwebUrlList.add("file:///android_asset/phpwind-native-h5/forumsCategory.html");
        mwebUrlList.add("file:///android_asset/phpwind-native-h5/find.html");
        
        // isInit false only builds the views, and each call appends to mwebList and mpageViews, so
        // these four calls must stay in index order. The URLs load when a page is first selected,
        // or below for the hot page.
        buildPullWebView(mwebUrlList.get(HOTINDEX), HOTINDEX, false);
        buildPullWebView(mwebUrlList.get(NEWINDEX), NEWINDEX, false);
        buildPullWebView(mwebUrlList.get(TOPICINDEX), TOPICINDEX, false);
        buildPullWebView(mwebUrlList.get(CHANNELINDEX), CHANNELINDEX, false);

        // The WebView itself goes into mwebList while its container goes into mpageViews, so both
        // lists put the discovery page at index 4.
        WebView wview = (WebView) discovery_view.findViewById(R.id.discovery_web);
        initWebView(wview, DISCOVERYINDEX);
        mwebList.add(wview);
        mdiscoveryWV = wview;

        mpageViews.add(discovery_view);

        // Page 5 is picked by login state; checkIMView swaps it later if that state changes.
        if (msecurityKey != null) {
            mpageViews.add(mmessageView);
        } else {
            mpageViews.add(mloginView);
        }        

        mpagerAdapter = new TabPagerAdapter();
        mTabPager.setAdapter(mpagerAdapter);

        // Start thread and get location
        GlobalConfigure.getInstance().getBackThreadManager().start();
        mls = new LocationService(this);

        // Create floating write view
        mfpv = new FloatPencilView(this, mrootLayout);
        // Logged out opens the login screen for INTENT_LOGIN; logged in opens the post screen for
        // INTENT_WRITE.
        mfpv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (msecurityKey == null) {
                    Intent login_intent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivityForResult(login_intent, INTENT_LOGIN);
                } else {
                    Intent write_intent = new Intent(MainActivity.this, PostActivity.class);
                    startActivityForResult(write_intent, INTENT_WRITE);
                }
            }
        });
        // First hide floating pencil view
        mfpv.hide();

        // Used to post IM notifications and to cancel them, keyed by the other party's open ID.
        mnm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        
        // Build action bar
        Toolbar actionbar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(actionbar);
        // Remove default title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        
        // With a stored key the IM login starts at once; otherwise it is tried on selecting the
        // message page after a login.
        if (msecurityKey != null) {
            mmessageView.loginIM();
        }

        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        mcustomMenu = LayoutInflater.from(this).inflate(R.layout.main_menu, null);
        // The custom view fills the whole action bar in both directions.
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        getSupportActionBar().setCustomView(mcustomMenu, lp);

        // Set gesture for action bar
        mcustomMenu.setOnClickListener(new View.OnClickListener() {
                // Pages 0 to 3 need the inner WebView of the pull wrapper, page 4 is the WebView
                // itself, and the message page leaves wv null, so nothing scrolls there.
                @Override
                public void onClick(View v) {
                    WebView wv = null;

                    switch (mcurIndex) {
                    case HOTINDEX:
                    case NEWINDEX:
                    case TOPICINDEX:
                    case CHANNELINDEX:
                        wv = ((PullToRefreshWebView) mwebList.get(mcurIndex)).getRefreshableView();
                        break;
                    case DISCOVERYINDEX:
                        wv = (WebView) mwebList.get(mcurIndex);
                        break;
                    default:
                        break;
                    }

                    if (wv != null) {
                        wv.scrollTo(0, 0);
                    }
                }
            });

        // On page listener
        mTabPager.setOnPageChangeListener(new MyOnPageChangeListener());

        mtabLL = (LinearLayout) mcustomMenu.findViewById(R.id.tab_LinearLayout);
        mloginRIV = (CircleImageView) mcustomMenu.findViewById(R.id.login_imageView);
        mloginRIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (msecurityKey != null) {

                }
                // Opening or open closes the drawer; closed or closing opens it through
                // toggleMenu. Any other drawer state is left as is.
                int state = mmenuDrawer.getDrawerState();
                if (state == MenuDrawer.STATE_OPEN || state == MenuDrawer.STATE_OPENING) {
                    mmenuDrawer.closeMenu();
                } else if (state == MenuDrawer.STATE_CLOSED || state == MenuDrawer.STATE_CLOSING) {
                    mmenuDrawer.toggleMenu();
                }
            }
        });

        ((ImageView) mcustomMenu.findViewById(R.id.drawerindicator_imageView)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Forwards to the portrait, so both controls share the same drawer toggle.
                    mloginRIV.performClick();
                }
            });
            
        mwriteIV = (ImageView) mcustomMenu.findViewById(R.id.write_imageView);
        mwriteIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (msecurityKey == null) {
                    Intent login_intent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivityForResult(login_intent, INTENT_LOGIN);
                } else {
                    Intent write_intent = new Intent(MainActivity.this, PostActivity.class);
                    startActivityForResult(write_intent, INTENT_WRITE);
                }
            }
        });

        // Starts hidden; the floating pencil offers the same login-or-post action.
        mwriteIV.setVisibility(View.GONE);

        mupTab1IV = (ImageView) mcustomMenu.findViewById(R.id.tab_hot_imageView);
        mupTab2IV = (ImageView) mcustomMenu.findViewById(R.id.tab_news_imageView);
        mupTab3IV = (ImageView) mcustomMenu.findViewById(R.id.tab_topic_imageView);
        ((RelativeLayout) mcustomMenu.findViewById(R.id.hot_RelativeLayout)).setOnClickListener(new TrendTabListener(HOTINDEX));
        ((RelativeLayout) mcustomMenu.findViewById(R.id.news_RelativeLayout)).setOnClickListener(new TrendTabListener(NEWINDEX));
        ((RelativeLayout) mcustomMenu.findViewById(R.id.topic_RelativeLayout)).setOnClickListener(new TrendTabListener(TOPICINDEX));

        // The hot top tab starts selected, matching page 0.
        mupTab1IV.setBackgroundColor(this.getResources().getColor(R.color.blue_style));
        ((TextView) mcustomMenu.findViewById(R.id.tab_hot)).setTextColor(mtitleColor);

        // Delay get Login Portrait
        TimerTask task = new TimerTask() {
            // A TimerTask runs on the Timer's own thread, so the portrait update is posted to the
            // UI thread.
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadLoginPortrait();
                    }
                });
            }
        };

        mtimer = new Timer();
        // Runs once, 1000 ms after creation.
        mtimer.schedule(task, 1000);

        // The configured first page is 1-based: values 1 to 6 map to pages 0 to 5, and anything
        // else falls back to page 0. For example, 5 gives page 4, the discovery page.
        int index = GlobalConfigure.getInstance().getFirstPage();

        if (index >= 1 && index <= 6) {
            index -= 1;
        } else {
            index = 0;
        }

        // The pager reports a page change only when the page differs from the current one, and
        // that report loads the page's URL. Page 0 is already current, so the hot page is loaded
        // directly below.
        mTabPager.setCurrentItem(index);
        
        if (index == HOTINDEX) {
            ((PullToRefreshWebView) mwebList.get(HOTINDEX)).getRefreshableView().loadUrl(mwebUrlList.get(HOTINDEX));
        }

        // On a cold start, a conversation extra is handed to the message view, but the pager stays
        // on the configured first page.
        doIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed so that doIntent reads this new intent and not the one that created
        // the activity.
        setIntent(intent);
        boolean isMessageView = doIntent();
        if (isMessageView) {
            mTabPager.setCurrentItem(MESSAGEINDEX);
        }
    }

    @Override
    protected void onStart() {
        // Location updates run only between onStart and onStop.
        mls.activate();
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The pencil appears 500 ms later unless the message page is showing. If onPause runs
        // first it clears misRunning, and the delayed show does nothing.
        if (mTabPager.getCurrentItem() != MESSAGEINDEX) {
            misRunning = true;
            Handler delayHandler = new Handler();
            delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (misRunning) {
                            mfpv.show();
                        }
                    }
                }, 500);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing misRunning turns any pending delayed show into a no-op.
        misRunning = false;
        mfpv.hide();
    }

    @Override
    protected void onStop() {
        mls.deactivate();
        super.onStop();
    }

    /**
     * Refreshes the login dependent views when the activity comes back.
     */
    @Override
    protected void onRestart() {
        // Compares the current key with msecurityKey, the key from creation or the last restart. A
        // login, a logout or an account switch each take different refresh steps below.
        String securityKey = mcs.getSecurityKey();
        boolean fresh = false;
        // Logout switches the drawer menu to its logged-out form and ends the IM session; login
        // switches it to the logged-in form.
        if (securityKey == null && msecurityKey != null) {
            mslideMenu.showMenu(false);
            mmessageView.logoutIM();
            fresh = true;
        } else if (securityKey != null && msecurityKey == null) {
            mslideMenu.showMenu(true);
            fresh = true;
        }
        
        // fresh stays false when the state did not change or the account was switched, and then
        // only a logged-in menu is refreshed. Otherwise the menu view is set again and touch mode
        // is re-applied.
        if (!fresh) {
            if (securityKey != null) {
                mslideMenu.fresh();
            }
        } else {
            mmenuDrawer.setMenuView(mslideMenu);
            mmenuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_NONE);
        }

        // Both keys null means nothing login-dependent changed. The early return also keeps
        // msecurityKey.equals below from ever running on null.
        if (msecurityKey == null && securityKey == null) {
            super.onRestart();
            return;
        }

        // Must run before msecurityKey is overwritten, because it compares the old and new keys.
        checkIMView(securityKey);

        // Login state changed, need refresh view
        if ((msecurityKey == null && securityKey != null) || (msecurityKey != null && securityKey == null) 
            || !msecurityKey.equals(securityKey)) {
                // Reached on login, logout or an account switch; the equals clause is evaluated
                // only when both keys are non-null. The topic and channel pages are reloaded with
                // their flags reset, so onPageFinished runs init() again for the new user.
                if (securityKey != null) {
                    mmessageView.loginIM();
                }
                mwebInitList.set(TOPICINDEX, false);
                ((PullToRefreshWebView) mwebList.get(TOPICINDEX)).getRefreshableView().loadUrl(mwebUrlList.get(TOPICINDEX));
                mwebInitList.set(CHANNELINDEX, false);
                ((PullToRefreshWebView) mwebList.get(CHANNELINDEX)).getRefreshableView().loadUrl(mwebUrlList.get(CHANNELINDEX));
        }
        
        // Same account as before: only the conversation list is refreshed.
        if (msecurityKey != null && msecurityKey.equals(securityKey)) {
            mmessageView.updateList();
        }

        // The new key becomes the baseline for the next restart and for every login check in the
        // listeners.
        msecurityKey = securityKey;
        loadLoginPortrait();
        if (msecurityKey == null) {
            hideMessageIndicator();
        }
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        // Closes the message view, location service, global configuration and floating pencil
        // before the activity is torn down.
        mmessageView.closeMessageView();
        mls.close();
        GlobalConfigure.getInstance().close();
        mfpv.destory();
        super.onDestroy();
    }

    /**
     * Reads the ConversationID extra. It cancels that conversation's notification, whose ID is the
     * other party's open ID cast to int, as in IMUserCallback; 0 skips the cancel. Returns true
     * when a conversation was handed to the message view.
     */
    private boolean doIntent() {
        boolean isMessageView = false;
        Intent intent = getIntent();
        String id = intent.getStringExtra("ConversationID");
        if (id != null) {
            long otherID = mmessageView.getOtherOpenID(id);
            if (otherID != 0) {
                mnm.cancel((int) otherID);
            }
            mmessageView.result(0, intent);
            isMessageView = true;
        }

        return isMessageView;
    }
    
    /**
     * Wraps a WebView in a pull-to-refresh view and appends it to mwebList and mpageViews, so the
     * call order sets its page index. isInit loads the URL at once; otherwise loading waits for
     * page selection.
     */
    private void buildPullWebView(String url, int index, boolean isInit) {
        PullToRefreshWebView pview = new PullToRefreshWebView(this, PullToRefreshBase.Mode.PULL_FROM_START, PullToRefreshBase.AnimationStyle.FLIP);
        pview.setOnRefreshListener(new PullToRefreshWebViewListener(index));
        pview.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.pull_begin));
        pview.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.pull_end));
        pview.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.pull_refreshing));

        WebView wview = pview.getRefreshableView();
        initWebView(wview, index);
        mwebList.add(pview);        
        pview.setTag(NOCHANGETAG);
        mpageViews.add(pview);
        if (isInit) {
            wview.loadUrl(url);
        }
    }

    /**
     * Applies the shared WebView settings. The page index is passed to the client, so its
     * onPageFinished knows which flag and wrapper it belongs to.
     */
    private void initWebView(WebView webView, int index) {
        webView.setWebViewClient(new MyWebViewClient(index));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        // The app cache is limited to 8 × 1024 × 1024 bytes, that is 8 MB.
        webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
        webView.getSettings().setAllowFileAccess(true);
        // The cache directory is created if missing, and both the database path and the app cache
        // path point to it.
        File cacheDir = getCacheDir();
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        webView.getSettings().setDatabasePath(cacheDir.getPath());
        webView.getSettings().setAppCachePath(cacheDir.getPath());
        // The channel page alone has its vertical scrollbar turned off, after the general setting
        // above.
        if (index == CHANNELINDEX) {
            webView.setVerticalScrollBarEnabled(false);
        }

        webView.setWebChromeClient(new JSWebChromeClient(mmji));
        // Every page WebView draws with a software layer.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Must run before any findViewById, since the drawer owns the activity_main content view.
     */
    private void buildSlideMenu() {
        mslideMenu = new MainSlideMenu(this);
        mmenuDrawer.setDropShadowEnabled(false);
        mmenuDrawer.setMenuView(mslideMenu);

        // Slideup/down flick should do nothing
        mmenuDrawer.setContentView(R.layout.activity_main);
        // With TOUCH_MODE_NONE swipes do not open the drawer; it opens only through toggleMenu
        // from the portrait or the indicator.
        mmenuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_NONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only the item with group 99 and ID 0 is handled, and its adapter position picks the
        // conversation to delete.
        if (item.getGroupId() == 99 && item.getItemId() == 0) {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            mmessageView.deleteConversationMenuItem(menuInfo.position);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Resolves the current page's WebView for pages 0 to 4; the message page fails the size check
     * and leaves wv null.
     */
    public boolean onKeyDown(int keycode, KeyEvent event) {
        int tabID = mTabPager.getCurrentItem();
        WebView wv = null;
        if (tabID < mwebList.size()) {
            if (tabID == DISCOVERYINDEX) {
                wv = (WebView) mwebList.get(tabID);
            } else {
                wv = ((PullToRefreshWebView) mwebList.get(tabID)).getRefreshableView();
            }
        }
        
        switch(keycode) {
        // Back first walks the WebView history. Without history it needs two presses within 2000
        // ms: a press at 10000 ms with mexitTime 0 shows the hint and stores 10000, and a press at
        // 11500 ms finishes the activity.
        case KeyEvent.KEYCODE_BACK:
            if (wv != null && wv.canGoBack()) {
                wv.goBack();
                return true;
            } else {
                long curTime = System.currentTimeMillis();
                if (curTime - mexitTime > 2000) {
                    Toast.makeText(this, R.string.exit_app_hint, Toast.LENGTH_SHORT).show();
                    mexitTime = curTime;
                    return true;
                } else {
                    // After finish the event still falls through to super.onKeyDown.
                    finish();
                }
            }
            break;
            
        default:   
            break;     
        }

        return super.onKeyDown(keycode, event);
    }

    /**
     * Only INTENT_USER is handled: if the key is gone, IM is logged out and the message flag is
     * reset, so selecting the page tries IM again later.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
        case INTENT_USER:
            if (mcs.getSecurityKey() == null) {
                mmessageView.logoutIM();
                mwebInitList.set(MESSAGEINDEX, false);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Swaps page 5 between the login prompt and the IM list when the login state changed; an
     * unchanged state or an account switch leaves it alone.
     */
    private void checkIMView(String newSecurityKey) {
        if (msecurityKey != null || newSecurityKey != null) {
            if (msecurityKey == null && newSecurityKey != null) {
                // The class check keeps a repeat call from swapping twice. remove plus add appends
                // at the end, which is position 5 because that page is last.
                if (mpageViews.get(MESSAGEINDEX).getClass().equals(LoginView.class)) {
                    mpageViews.remove(mloginView);
                    mpageViews.add(mmessageView);
                    mpagerAdapter.notifyDataSetChanged();
                }
            } else if (msecurityKey != null && newSecurityKey == null) {
                if (mpageViews.get(MESSAGEINDEX).getClass().equals(MessageListView.class)) {
                    mpageViews.remove(mmessageView);
                    mpageViews.add(mloginView);
                    mpagerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Falls back to 100 px when the theme has no actionBarSize; otherwise the complex dimension is
     * converted to pixels for this display.
     */
    private int getActionBarHeight() {
        int actionBarHeight = 100;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        return actionBarHeight;
    }

    /**
     * Chooses the portrait: logged out or with no login user gives the logged-out image, and a
     * missing path, a failed decode or an exception gives the default logged-in image.
     */
    private void loadLoginPortrait() {
        if (mloginRIV != null) {
            String loginUser = mcs.getLoginUser();
            if (msecurityKey != null && loginUser != null) {
                UserInfo ui = mss.getUserInfo(loginUser);
                if (ui.userPortrait != null && !ui.userPortrait.isEmpty()) {
                    try {
                        // decodeFile returns null for a file it cannot decode, which the null
                        // check below covers.
                        Bitmap portrait = BitmapFactory.decodeFile(ui.userPortrait);
                        if (portrait != null) {
                            mloginRIV.setImageDrawable(new BitmapDrawable(getResources(), portrait));
                        } else {
                            mloginRIV.setImageResource(R.drawable.img_login);
                        }
                    } catch (Exception e) {
                        mloginRIV.setImageResource(R.drawable.img_login);
                    }
                } else {
                    mloginRIV.setImageResource(R.drawable.img_login);
                }
            } else {
                mloginRIV.setImageResource(R.drawable.img_unlogin);
            }
        }
    }

    private void showMessageIndicator() {
        mmessageIndicator.setVisibility(View.VISIBLE);
    }

    private void hideMessageIndicator() {
        mmessageIndicator.setVisibility(View.INVISIBLE);
    }

    /**
     * True only when the top activity of the most recent task belongs to this package; with no
     * task info it returns false.
     */
    private boolean isFront() {
        String packageName = getPackageName();

        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfos = am.getRunningTasks(1);
        if (taskInfos != null && taskInfos.size() > 0) {
            String packageToCompare = taskInfos.get(0).topActivity.getPackageName();
            return packageName.equals(packageToCompare);
        }

        return false;
    }

    /**
     * Drives lazy page loading, pencil visibility and tab highlighting on each page change, using
     * mcurIndex as the previous page.
     */
    private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        private TextView tabHot;
        private TextView tabNews;
        private TextView tabTopic;
        private TextView textTrend;
        private TextView textChannel;
        private TextView textDiscovery;
        private TextView textMessage;

        /**
         * Must be constructed after mcustomMenu is inflated, since the top tab labels are looked
         * up in it.
         */
        public MyOnPageChangeListener() {
            tabHot = (TextView) mcustomMenu.findViewById(R.id.tab_hot); 
            tabHot.setTypeface(mtf);
            tabNews = (TextView) mcustomMenu.findViewById(R.id.tab_news);
            tabNews.setTypeface(mtf);
            tabTopic= (TextView) mcustomMenu.findViewById(R.id.tab_topic);
            tabTopic.setTypeface(mtf);
            textTrend = (TextView) findViewById(R.id.text_trend);
            textTrend.setTypeface(mtf);
            textChannel = (TextView) findViewById(R.id.text_channel);
            textChannel.setTypeface(mtf);
            textDiscovery = (TextView) findViewById(R.id.text_discovery);
            textDiscovery.setTypeface(mtf);
            textMessage = (TextView) findViewById(R.id.text_message);
            textMessage.setTypeface(mtf);
        }

        /**
         * Highlights one of the three top tabs and clears the other two; any index outside 0 to 2
         * changes nothing.
         */
        private void setTrendTabStatus(int tabID) {
            if (tabID == HOTINDEX) {
                mupTab1IV.setBackgroundColor(mtitleColor);
                tabHot.setTextColor(mtitleColor);
                tabNews.setTextColor(mtitleUnColor);
                tabTopic.setTextColor(mtitleUnColor);
                mupTab2IV.setBackgroundColor(0);
                mupTab3IV.setBackgroundColor(0);
            } else if (tabID == NEWINDEX) {
                mupTab2IV.setBackgroundColor(mtitleColor);
                tabHot.setTextColor(mtitleUnColor);
                tabNews.setTextColor(mtitleColor);
                tabTopic.setTextColor(mtitleUnColor);
                mupTab1IV.setBackgroundColor(0);
                mupTab3IV.setBackgroundColor(0);
            } else if (tabID == TOPICINDEX) {
                mupTab3IV.setBackgroundColor(mtitleColor);
                tabHot.setTextColor(mtitleUnColor);
                tabNews.setTextColor(mtitleUnColor);
                tabTopic.setTextColor(mtitleColor);
                mupTab1IV.setBackgroundColor(0);
                mupTab2IV.setBackgroundColor(0);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            
            // A page still unflagged is loaded each time it is selected. Discovery is flagged
            // here, because its onPageFinished ignores the flags; the pull pages are flagged in
            // onPageFinished after init() runs.
            if (!mwebInitList.get(position)) {
                if (position != MESSAGEINDEX) {
                    if (position == DISCOVERYINDEX) {
                        ((WebView) mwebList.get(position)).loadUrl(mwebUrlList.get(position));
                        mwebInitList.set(position, true);
                    } else {
                        ((PullToRefreshWebView) mwebList.get(position)).getRefreshableView().loadUrl(mwebUrlList.get(position));
                    }
                } else {
                    // For the message page, IM login is tried only when logged in, and the flag
                    // turns true only when loginResult reports success.
                    if (msecurityKey != null) {
                        mmessageView.loginIM();
                    }
                }
            }

            // Leaving the message page sets misRunning, so the pencil shows after 500 ms unless a
            // pause intervenes.
            if (position == MESSAGEINDEX) {
                mfpv.hide();
                mwriteIV.setVisibility(View.GONE);
            } else {
                misRunning = true;
                Handler delayHandler = new Handler();
                delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (misRunning) {
                                mfpv.show();
                            }
                        }
                    }, 500);
            }

            // Highlights the new bottom tab and clears only the previous one, taken from
            // mcurIndex; pages 0 to 2 share the trend tab. For example, moving from 4 to 1
            // highlights trend, clears discovery and selects the news top tab.
            switch (position) {
            case HOTINDEX:
            case NEWINDEX:
            case TOPICINDEX:
                mtabLL.setVisibility(View.VISIBLE);
                mTab1.setImageDrawable(getResources().getDrawable(R.drawable.img_trend));
                textTrend.setTextColor(mtitleColor);
                if (mcurIndex == CHANNELINDEX) {
                    mTab2.setImageDrawable(getResources().getDrawable(R.drawable.img_channel_unselected));
                    textChannel.setTextColor(mtitleUnColor);
                } else if (mcurIndex == DISCOVERYINDEX) {
                    mTab3.setImageDrawable(getResources().getDrawable(R.drawable.img_discovery_unselected));
                    textDiscovery.setTextColor(mtitleUnColor);
                } else if (mcurIndex == MESSAGEINDEX) {
                    mTab4.setImageDrawable(getResources().getDrawable(R.drawable.img_message_unselected));
                    textMessage.setTextColor(mtitleUnColor);
                }
                setTrendTabStatus(position);
                break;
            case CHANNELINDEX:
                mtabLL.setVisibility(View.INVISIBLE);
                mTab2.setImageDrawable(getResources().getDrawable(R.drawable.img_channel));
                textChannel.setTextColor(mtitleColor);
                if (mcurIndex == HOTINDEX || mcurIndex == NEWINDEX || mcurIndex == TOPICINDEX) {
                    mTab1.setImageDrawable(getResources().getDrawable(R.drawable.img_trend_unselected));
                    textTrend.setTextColor(mtitleUnColor);
                } else if (mcurIndex == DISCOVERYINDEX) {
                    mTab3.setImageDrawable(getResources().getDrawable(R.drawable.img_discovery_unselected));
                    textDiscovery.setTextColor(mtitleUnColor);
                } else if (mcurIndex == MESSAGEINDEX) {
                    mTab4.setImageDrawable(getResources().getDrawable(R.drawable.img_message_unselected));
                    textMessage.setTextColor(mtitleUnColor);
                }
                break;
            case DISCOVERYINDEX:
                mtabLL.setVisibility(View.INVISIBLE);
                mTab3.setImageDrawable(getResources().getDrawable(R.drawable.img_discovery));
                textDiscovery.setTextColor(mtitleColor);
                if (mcurIndex == HOTINDEX || mcurIndex == NEWINDEX || mcurIndex == TOPICINDEX) {
                    mTab1.setImageDrawable(getResources().getDrawable(R.drawable.img_trend_unselected));
                    textTrend.setTextColor(mtitleUnColor);
                } else if (mcurIndex == CHANNELINDEX) {
                    mTab2.setImageDrawable(getResources().getDrawable(R.drawable.img_channel_unselected));
                    textChannel.setTextColor(mtitleUnColor);
                } else if (mcurIndex == MESSAGEINDEX) {
                    mTab4.setImageDrawable(getResources().getDrawable(R.drawable.img_message_unselected));
                    textMessage.setTextColor(mtitleUnColor);
                }
                    
                break;
            case MESSAGEINDEX:
                mtabLL.setVisibility(View.INVISIBLE);
                mTab4.setImageDrawable(getResources().getDrawable(R.drawable.img_message));
                textMessage.setTextColor(mtitleColor);
                if (mcurIndex == HOTINDEX || mcurIndex == NEWINDEX || mcurIndex == TOPICINDEX) {
                    mTab1.setImageDrawable(getResources().getDrawable(R.drawable.img_trend_unselected));
                    textTrend.setTextColor(mtitleUnColor);
                } else if (mcurIndex == CHANNELINDEX) {
                    mTab2.setImageDrawable(getResources().getDrawable(R.drawable.img_channel_unselected));
                    textChannel.setTextColor(mtitleUnColor);
                } else if (mcurIndex == DISCOVERYINDEX) {
                    mTab3.setImageDrawable(getResources().getDrawable(R.drawable.img_discovery_unselected));
                    textDiscovery.setTextColor(mtitleUnColor);
                }
                    
                break;
            default:
                break;
            }
            // Must stay last, because the switch above reads the previous page from mcurIndex.
            mcurIndex = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {}
    }

    /**
     * Maps bottom tab 0 to page 0, and tabs 1 to 3 to pages 3 to 5 through index + 2.
     */
    private class MyOnClickListener implements View.OnClickListener {
        private int index = 0;

        public MyOnClickListener(int tabIndex) {
            index = tabIndex;
        }

        @Override
        public void onClick(View v) {
            if (index == HOTINDEX) {
                mTabPager.setCurrentItem(HOTINDEX);
            } else {
                mTabPager.setCurrentItem(index + 2);
            }
        }
    }

    /**
     * Pull-to-refresh does not reload the page; it asks the page script for fresh data.
     */
    private class PullToRefreshWebViewListener implements PullToRefreshBase.OnRefreshListener<WebView> {
        private int index;

        public PullToRefreshWebViewListener(int pageIndex) {
            index = pageIndex;
        }

        @Override
        public void onRefresh(PullToRefreshBase<WebView> refreshView) {
            // Page 2 runs loadData('2'), and the script is expected to echo that index back to
            // loadDataCallback.
            refreshView.getRefreshableView().loadUrl("javascript:loadData('" + index + "')");
        }
    }

    /**
     * Keeps every navigation inside the WebView and runs the page script's init() after a load.
     */
    private class MyWebViewClient extends WebViewClient {
        private int index = HOTINDEX;

        public MyWebViewClient(int pageIndex) {
            index = pageIndex;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true after loading in the same view keeps links from leaving for another
            // app.
            view.loadUrl(url);
            return true;
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            // Pull pages run init() only while their flag is false, so later loads in the same
            // WebView skip it. Discovery runs init with the current location on every load.
            if (index != DISCOVERYINDEX) {
                PullToRefreshWebView pv = (PullToRefreshWebView) mwebList.get(index);
                if (!mwebInitList.get(index)) {
                    pv.getRefreshableView().loadUrl("javascript:init()");
                    mwebInitList.set(index, true);
                }
            } else {
                LocationService.LocationInfo li = LocationService.getLocation();
                view.loadUrl("javascript:init('" + li.location + "')");
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errCode, String description, String failingUrl) {
            // A load error still sets the flag, so selecting the page does not reload it; the
            // error text is shown in a toast.
            if (index != DISCOVERYINDEX) {
                if (!mwebInitList.get(index)) {
                    mwebInitList.set(index, true);
                }
            }
            Toast.makeText(MainActivity.this, description, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds and removes the views from mpageViews directly; getCount follows the list size, which
     * is six.
     */
    private class TabPagerAdapter extends PagerAdapter {
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
            public int getCount() {
            return mpageViews.size();
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(mpageViews.get(position));
            return mpageViews.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            View v = (View) object;
            // CHANGETAG pages report POSITION_NONE, so the pager drops and re-instantiates them
            // after notifyDataSetChanged.
            if (((String) v.getTag()).equals(CHANGETAG)) {
                return POSITION_NONE;
            } else {
                return super.getItemPosition(object);
            }
        }
    }

    /**
     * Selects one of the top trend pages 0 to 2 directly by its page index.
     */
    private class TrendTabListener implements View.OnClickListener {
        private int mtabNum;

        public TrendTabListener(int tabNum) {
            mtabNum = tabNum;
        }

        @Override
        public void onClick(View v) {
            mTabPager.setCurrentItem(mtabNum);
        }
    }

    /**
     * Bridge the page scripts call back through; loadDataCallback ends a pull-to-refresh.
     */
    public class MainJavaInterface extends JavaInterface {
        public MainJavaInterface(Activity activity) {
            super(activity);
        }

        @JavascriptInterface
        public void loadDataCallback(String index, String result) {
            // index is the string sent through loadData; a non-numeric value throws
            // NumberFormatException.
            int wvindex = Integer.parseInt(index);
            // A result of "0" also runs the script's show(); any other result only ends the
            // spinner.
            if (result.equals("0")) {
                // WebView calls JavaScript interface methods on a background thread, so the view
                // work is posted to the UI thread.
                runOnUiThread(new UIRunnable(wvindex, true));
            } else {
                runOnUiThread(new UIRunnable(wvindex, false));
            }
        }

        public class UIRunnable implements Runnable {
            private int index;
            private boolean isload;

            public UIRunnable(int position, boolean load) {
                index = position;
                isload = load;
            }

            @Override
                public void run() {
                // The cast needs index 0 to 3, the pull-to-refresh pages.
                PullToRefreshWebView pv = (PullToRefreshWebView) mwebList.get(index);
                if (isload) {
                    pv.getRefreshableView().loadUrl("javascript:show()");        
                }
                pv.onRefreshComplete();
            }
        }
    }

    /**
     * Prompt shown at page 5 while logged out, with a button that opens LoginActivity.
     */
    private class LoginView extends LinearLayout {
        private Context mcontext;

        private Button loginBn;

        public LoginView(Context context) {
            super(context);
            mcontext = context;
            init();
        }

        protected void init() {
            LayoutInflater inflater = (LayoutInflater) mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.im_login_hint_view, this);

            loginBn = (Button) findViewById(R.id.login_button);
            loginBn.setTypeface(mtf);
            loginBn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Started without a request code; the login is picked up by onRestart when the
                    // user returns.
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            });

            ((TextView) findViewById(R.id.hint_textView)).setTypeface(mtf);
        }
    }

    /**
     * Builds and posts the system notification for a conversation once the other party's user
     * record arrives.
     */
    private class IMUserCallback implements com.alibaba.wukong.Callback<User> {
        private Conversation con;
        private PendingIntent pintent;

        public IMUserCallback(Conversation conversation, PendingIntent pendingIntent) {
            con = conversation;
            pintent = pendingIntent;
        }

        public void onSuccess(User user) {
            Notification nf = new Notification();
            nf.icon = R.drawable.img_logo;
            Message latestMsg = con.latestMessage();
            String text = IMUtil.getMessageText(MainActivity.this, latestMsg, true);
            String name = null;
            // The configured notifier name is used only for the configured notifier ID; otherwise,
            // or when it is empty, the nickname is used.
            if (con.getOtherOpenId() == mcs.getNotifierID()) {
                name = mcs.getNotifierName();
            }

            if (name == null || name.isEmpty()) {
                name = user.nickname();
            }
            
            // Ticker text is the name and the message text joined by a colon.
            nf.tickerText = name + ":" + text;
            nf.vibrate = null;
            nf.defaults |= Notification.DEFAULT_SOUND;
            nf.ledARGB = 0xFF00FF00;
            nf.ledOnMS = 500;
            nf.ledOffMS = 1000;
            nf.flags |= Notification.FLAG_SHOW_LIGHTS;
            nf.flags |= Notification.FLAG_AUTO_CANCEL;
            nf.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
            
            nf.setLatestEventInfo(MainActivity.this, name, text, pintent);
            // The notification ID is the other party's open ID cast to int, so a new message
            // replaces that party's earlier notification, and doIntent cancels it with the same
            // ID.
            mnm.notify((int) con.getOtherOpenId(), nf);
        }

        /**
         * Failures post no notification.
         */
        @Override
        public void onException(String code, String reason) {}

        @Override
        public void onProgress(User user, int progress) {}
    }

    /**
     * Connects message view events to the unread indicator, the message-page flag and
     * notifications.
     */
    private class IMMessageListener implements MessageStatusListener {
        @Override
        public void hasNewMessage() {
            showMessageIndicator();
        }

        public void hasNoneMessage() {
            hideMessageIndicator();
        }

        @Override
        public void loginResult(boolean isLogin, String reason) {
            if (isLogin) {
                // A successful login marks the message page done, so selecting it does not log in
                // again.
                if (!mwebInitList.get(MESSAGEINDEX)) {
                    mwebInitList.set(MESSAGEINDEX, true);
                }
            } else {
                Toast.makeText(MainActivity.this, getResources().getString(R.string.im_login_failed) + ":" + reason, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Clearing the flag makes the next selection of the message page try the IM login again.
         */
        public void kickout() {
            mwebInitList.set(MESSAGEINDEX, false);
        }

        /**
         * Notifies only when this app is not in front; the user lookup is asynchronous and
         * IMUserCallback posts the result.
         */
        public void notification(Conversation c) {
            if (!isFront()) {
                Intent intent = new Intent(MainActivity.this, ChatActivity.class);
                intent.putExtra("conversation", c);
                // Using the open ID as request code with FLAG_UPDATE_CURRENT keeps one pending
                // intent per conversation partner and refreshes its conversation extra.
                PendingIntent pi = PendingIntent.getActivity(MainActivity.this, (int) c.getOtherOpenId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                IMEngine.getIMService(UserService.class).getUser(new IMUserCallback(c, pi), c.getOtherOpenId());
            }
        }
    }
}
