/*
 * Shows a single picture whose URL comes from the intent. Network URLs go to
 * CacheService.getImage, which either returns a drawable at once or returns null. On null, a
 * waiting dialog is shown until loadImageCallBack delivers the result. Once an image is displayed,
 * a long press offers a save menu that copies the cached image to a file. The share button opens a
 * popup below the share bar carrying the URL. Tapping the picture or the close text finishes the
 * activity.
 */
package com.dorlafen.common_ui;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlafen.R;
import com.dorlafen.common_utils.CacheService;
import com.dorlafen.common_utils.Utils;
import com.dorlafen.h5_activity.SharePopupWindow;
import com.dorlafen.share_module.ShareImageManager;

import java.io.File;

/**
 * Description: 显示图片
 *
 */
public class PictureViewActivity extends UTActivity implements CacheService.CacheServiceCallBack{
    private String mpictureUrl;
    public static String PARAM_PICTURE_URL = "pictureurl";
    /**
     * The same dimensions are passed to both getImage and copyCacheToFile, so loading and saving
     * ask for the same size.
     */
    private static int defaultWidth = 1080;
    private static int defaultHeight = 720;
    private ImageView mpictureIV;
    private WaittingDialog mdialog;
    private ImageView mshareIV = null;
    private SharePopupWindow msharePW = null;
    private RelativeLayout mshareRL = null;
    private PopupWindow mpopupWindow = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_view_page);
        // This is null when the extra is missing, and URLUtil.isNetworkUrl returns false for null,
        // so nothing is loaded in that case.
        mpictureUrl = getIntent().getStringExtra(PARAM_PICTURE_URL);
        TextView closeTV = (TextView) findViewById(R.id.close_textView);
        closeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mpictureIV = (ImageView) findViewById(R.id.picture_imageView);
        // Only http and https URLs are loaded; any other URL leaves the image view as the layout
        // defines it, with no dialog and no save menu.
        if (URLUtil.isNetworkUrl(mpictureUrl)){
            // This activity is passed as the CacheServiceCallBack, so a cache miss is later
            // answered through loadImageCallBack.
            Drawable d = CacheService.getInstance().getImage(mpictureUrl, defaultWidth, defaultHeight, this);
            if(d != null){
                mpictureIV.setImageDrawable(d);
                // The context menu is registered only once an image is shown, so saving is never
                // offered for an empty view.
                registerForContextMenu(mpictureIV);
            }
            else{
                // The dialog is created only on a cache miss; when the image came straight from
                // the cache, mdialog stays null.
                mdialog = new WaittingDialog(this);
                mdialog.show();
            }
        }
        mpictureIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //分享
        mshareRL = (RelativeLayout) findViewById(R.id.share_relativeLayout);
        mshareIV = (ImageView) findViewById(R.id.share_imageView);
        mshareIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Together with the background drawable set in initSharePopupMenu, these settings
                // let touches outside the popup close it.
                mpopupWindow.setFocusable(true);
                mpopupWindow.setOutsideTouchable(true);
                msharePW.setShareInfo("","",mpictureUrl);
                int width = mshareRL.getWidth();
                // The x offset is half the anchor's width and the y offset is 2 px; for example,
                // an anchor 1080 px wide places the popup's left edge 540 px in.
                mpopupWindow.showAsDropDown(mshareRL,width/2,2);
                msharePW.show();
            }
        });
        // This runs during onCreate, before any click can happen, so mpopupWindow and msharePW
        // exist when the share listener uses them.
        initSharePopupMenu();
    }

    @Override
    public void loadImageCallBack(String url, Drawable drawable) {
        // A null drawable leaves the picture empty and the menu unregistered, but the dialog is
        // still dismissed below.
        if (drawable != null){
            mpictureIV.setImageDrawable(drawable);
            registerForContextMenu(mpictureIV);
        }
        mdialog.dismiss();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Item id 0 is save and id 1 is cancel; onContextItemSelected acts only on id 0.
        menu.add(0,0,0,R.string.save);
        menu.add(0,1,1,R.string.cancel);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case 0:
              if(mpictureUrl != null){
                  // If the target file already exists, the picture is reported as saved without
                  // copying. A null file reports failure.
                  File outFile = Utils.getOutputFile(mpictureUrl);
                  if (outFile != null && !outFile.exists()){
                      // copyCacheToFile reports success as a boolean, which picks the toast to
                      // show.
                      if(CacheService.getInstance().copyCacheToFile(Uri.parse(mpictureUrl),
                              defaultWidth,defaultHeight,outFile.getAbsolutePath())){
                          Toast.makeText(PictureViewActivity.this,R.string.picture_save_success,Toast.LENGTH_SHORT).show();
                      }
                      else{
                          Toast.makeText(PictureViewActivity.this,R.string.picture_save_fail,Toast.LENGTH_SHORT).show();
                      }
                  }
                  else if (outFile != null && outFile.exists()){
                      Toast.makeText(PictureViewActivity.this,R.string.picture_save_success,Toast.LENGTH_SHORT).show();
                  }
                  else{
                      Toast.makeText(PictureViewActivity.this,R.string.picture_save_fail,Toast.LENGTH_SHORT).show();
                  }
              }
               break;
            default:
                break;
        }

        // True is returned for every item, including cancel, so every selection is treated as
        // handled here.
        return true;
    }
    private void initSharePopupMenu(){
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        msharePW = new SharePopupWindow(this,new ShareImageManager(this));
        // The width is half the screen, for example 540 px on a 1080 px display. The height given
        // here is replaced by WRAP_CONTENT two lines below.
        mpopupWindow = new PopupWindow(msharePW,width/2,height - 2);
        mpopupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.popupmenu_background_color)));
        mpopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
