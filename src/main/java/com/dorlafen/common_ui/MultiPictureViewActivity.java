package com.dorlafen.common_ui;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dorlafen.R;
import com.dorlafen.common_utils.CacheService;
import com.dorlafen.common_utils.Utils;
import com.dorlafen.h5_activity.SharePopupWindow;
import com.dorlafen.share_module.ShareImageManager;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Description:图片浏览
 *
 */
public class MultiPictureViewActivity extends UTActivity implements CacheService.CacheServiceCallBack{
    /**
     * Intent extras are a String array of picture URLs, an optional String array of thumbnail
     * paths, and the start page index, which defaults to 0. A missing URL array gives zero pages.
     */
    public static final String PARAM_PICTURE = "picture_url_list";
    public static final String PARAM_POS = "show_position";
    public static final String PARAM_THUMBS = "thumb_path_list";
    private ViewPager mvp;
    private ArrayList<ImageView> mpictureList;
    private ArrayList<String> mpictureUrlList;
    private ArrayList<String> mthumbsList;
    /**
     * Maps the URL of an image that is still loading to its page index. An entry exists from a
     * cache miss in instantiateItem until loadImageCallBack delivers that URL.
     */
    private HashMap<String,Integer> mloadPictureMap;
    /**
     * These decode dimensions go to CacheService both for display (getImage) and for saving
     * (copyCacheToFile).
     */
    private static int defaultWidth = 1080;
    private static int defaultHeight = 720;
    private WaittingDialog mdialog;
    private CirclePageIndicator mvpindicator;
    private ImageView mcontextMenuIV = null;
    private ImageView mshareIV = null;
    private SharePopupWindow msharePW = null;
    private RelativeLayout mshareRL = null;
    private PopupWindow mpopupWindow = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multi_picture_view_page);
        mloadPictureMap = new HashMap<String, Integer>();
        mpictureUrlList = new ArrayList<String>();
        Intent intent = getIntent();
        String[] pictureArray = intent.getStringArrayExtra(PARAM_PICTURE);
        if(pictureArray != null){
            for (int i=0;i<pictureArray.length;i++){
                mpictureUrlList.add(pictureArray[i]);
            }
        }
        // One ImageView is created per URL up front and reused by the adapter. Its index in
        // mpictureList is the same as its URL's index in mpictureUrlList.
        mpictureList = new ArrayList<ImageView>(mpictureUrlList.size());
        ImageViewListener ivlistener = new ImageViewListener();
        for (int i=0;i<mpictureUrlList.size();i++){
            ImageView iv = new ImageView(this);
            // Tapping a picture closes the viewer.
            iv.setOnClickListener(ivlistener);
            mpictureList.add(iv);
        }
        mthumbsList = new ArrayList<String>();
        String [] thumbArray = intent.getStringArrayExtra(PARAM_THUMBS);
        if(thumbArray != null){
            for (int i = 0;i<thumbArray.length;i++){
                mthumbsList.add(thumbArray[i]);
            }
        }
        // This value is not range-checked here. ViewPager.setCurrentItem clamps it to the
        // adapter's range.
        int position = intent.getIntExtra(PARAM_POS,0);
        //分享
        mshareRL = (RelativeLayout) findViewById(R.id.share_relativeLayout);
        mshareIV = (ImageView) findViewById(R.id.share_imageView);
        mshareIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focusable plus outside-touchable, together with the background set in
                // initSharePopupMenu, let a tap outside dismiss the popup.
                mpopupWindow.setFocusable(true);
                mpopupWindow.setOutsideTouchable(true);
                // Only the URL of the page on screen is shared. Title and text are empty.
                msharePW.setShareInfo("","",mpictureUrlList.get(mvp.getCurrentItem()));
                int width = mshareRL.getWidth();
                // The popup drops below the share bar, shifted right by half the bar's width and
                // down 2 px. For example, a 1080 px bar puts its left edge at 540.
                mpopupWindow.showAsDropDown(mshareRL,width/2,2);
                msharePW.show();
            }
        });
        mvp = (ViewPager)findViewById(R.id.picture_viewPager);

        // The adapter must be set before the indicator binds to the pager, because the indicator
        // reads the pager's adapter.
        mvp.setAdapter(new ViewPagerAdapter());
        mvpindicator = (CirclePageIndicator) findViewById(R.id.titles);
        mvpindicator.setViewPager(mvp);
        // The indicator takes over as the pager's page listener and forwards page changes, so the
        // listener is registered here rather than on mvp.
        mvpindicator.setOnPageChangeListener(new ViewPagerListener());
        mdialog = new WaittingDialog(this);
        // The dialog starts visible. loadImageCallBack or onPageSelected hides it, and so does the
        // check after the first layout when the first page shown is not pending.
        mdialog.show();
        mvp.setCurrentItem(position);
        mvp.post(new Runnable() {
            @Override
            public void run() {
                new ViewPagerListener().onPageSelected(mvp.getCurrentItem());
            }
        });
        initSharePopupMenu();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void loadImageCallBack(String url, Drawable drawable) {
        // A callback for a URL that is not pending is ignored.
        Integer position = mloadPictureMap.get(url);
        if(position != null){
            mpictureList.get(position).setImageDrawable(drawable);
            // Removing the entry marks the page as loaded, so onPageSelected stops showing the
            // dialog for it.
            mloadPictureMap.remove(url);
            // The dialog only closes when the loaded page is the one on screen. If a neighbouring
            // page finishes first, the dialog stays up.
            if(mdialog.isShowing() && mvp.getCurrentItem() == position.intValue()){
                mdialog.dismiss();
            }
            // The long-press save menu is enabled only once a picture is present.
            registerForContextMenu(mpictureList.get(position));
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Id 0 saves and id 1 cancels. onContextItemSelected switches on these ids.
        menu.add(0,0,0,R.string.save);
        menu.add(0,1,1,R.string.cancel);
        // This remembers which page view was long-pressed, so saving can map it back to its URL.
        mcontextMenuIV = (ImageView)v;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case 0:
                if(mcontextMenuIV != null){
                    int size = mpictureList.size();
                    int ivpos = -1;
                    // The identity search gives the index shared by mpictureList and
                    // mpictureUrlList.
                    for(int i=0;i<size;i++){
                        if(mcontextMenuIV == mpictureList.get(i)){
                            ivpos = i;
                            break;
                        }
                    }
                    if(ivpos != -1){
                        String url = mpictureUrlList.get(ivpos);
                        if (url != null){
                            // An output file that already exists is reported as saved and is not
                            // overwritten. A null file is reported as a failure.
                            File outFile = Utils.getOutputFile(url);
                            if (outFile != null && !outFile.exists()){
                                if(CacheService.getInstance().copyCacheToFile(Uri.parse(url),
                                        defaultWidth,defaultHeight,outFile.getAbsolutePath())){
                                    Toast.makeText(MultiPictureViewActivity.this,R.string.picture_save_success,Toast.LENGTH_SHORT).show();
                                }
                                else{
                                    Toast.makeText(MultiPictureViewActivity.this,R.string.picture_save_fail,Toast.LENGTH_SHORT).show();
                                }
                            }
                            else if (outFile != null && outFile.exists()){
                                Toast.makeText(MultiPictureViewActivity.this,R.string.picture_save_success,Toast.LENGTH_SHORT).show();
                            }
                            else{
                                Toast.makeText(MultiPictureViewActivity.this,R.string.picture_save_fail,Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }

        return true;
    }
    private class ViewPagerListener implements ViewPager.OnPageChangeListener{

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Entering a page that is still pending shows the dialog; entering a loaded page hides
            // it. position is autoboxed for containsValue.
            if(mdialog.isShowing() == false && mloadPictureMap.containsValue(position)){
                mdialog.show();
            }
            else if(mdialog.isShowing() && mloadPictureMap.containsValue(position) == false){
                mdialog.dismiss();
            }
        }
    }
    private class ImageViewListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
             finish();
        }
    }

    private class ViewPagerAdapter extends PagerAdapter{

        /**
         * Create the page for the given position.  The adapter is responsible
         * for adding the view to the container given here, although it only
         * must ensure this is done by the time it returns from
         * {@link #finishUpdate(ViewGroup)}.
         *
         * @param container The containing View in which the page will be shown.
         * @param position  The page position to be instantiated.
         * @return Returns an Object representing the new page.  This does not
         * need to be a View, but can be some other container of the page.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            String  url = mpictureUrlList.get(position);
            if (URLUtil.isNetworkUrl(url)){
                // A null result counts as pending: the URL is recorded and loadImageCallBack is
                // expected to fill the view later.
                Drawable d = CacheService.getInstance().getImage(url, defaultWidth, defaultHeight, MultiPictureViewActivity.this);
                if(d != null){
                    mpictureList.get(position).setImageDrawable(d);
                    registerForContextMenu(mpictureList.get(position));
                }
                else{
                    mloadPictureMap.put(url, position);
                    mpictureList.get(position).setImageResource(android.R.color.transparent);
                }
            }
            else{
                mpictureList.get(position).setImageResource(android.R.color.transparent);
            }
            // The view itself is the page key, so isViewFromObject can compare by identity.
            container.addView(mpictureList.get(position));
            return mpictureList.get(position);
        }

        /**
         * Remove a page for the given position.  The adapter is responsible
         * for removing the view from its container, although it only must ensure
         * this is done by the time it returns from {@link #finishUpdate(ViewGroup)}.
         *
         * @param container The containing View from which the page will be removed.
         * @param position  The page position to be removed.
         * @param object    The same object that was returned by
         *                  {@link #instantiateItem(ViewGroup, int)}.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Views stay in mpictureList and are only detached, so a later instantiateItem reuses
            // them.
            container.removeView((View)object);
        }

        /**
         * Return the number of views available.
         */
        @Override
        public int getCount() {
            return mpictureUrlList.size();
        }

        /**
         * Determines whether a page View is associated with a specific key object
         * as returned by {@link #instantiateItem(ViewGroup, int)}. This method is
         * required for a PagerAdapter to function properly.
         *
         * @param view   Page View to check for association with <code>object</code>
         * @param object Object to check for association with <code>view</code>
         * @return true if <code>view</code> is associated with the key object <code>object</code>
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
    private void initSharePopupMenu(){
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        msharePW = new SharePopupWindow(this,new ShareImageManager(this));
        // The width is half the screen (1080 px gives 540). The height - 2 given here is replaced
        // by WRAP_CONTENT below.
        mpopupWindow = new PopupWindow(msharePW,width/2,height - 2);
        mpopupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.popupmenu_background_color)));
        mpopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
