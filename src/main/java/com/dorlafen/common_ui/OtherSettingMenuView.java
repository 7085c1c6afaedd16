/*
 * Builds a settings menu panel by inflating a layout into this LinearLayout and setting up three
 * rows the same way: share the app, about the app, and settings. Each row gets the press-style
 * background, the globally configured font, centred grey text and the same pointer image. Tapping
 * a row starts its activity from the Activity passed to the constructor. All setup happens once,
 * in the constructor.
 */
package com.dorlafen.common_ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlafen.R;
import com.dorlafen.common_utils.GlobalConfigure;

/**
 * Description:设置分享/关于APP视图
 *
 */
public class OtherSettingMenuView extends LinearLayout {
    private View mappShareV = null;
    private View msettingV = null;
    private Typeface mtf = null;
    /**
     * Kept as an Activity, not a plain Context, because each row's click listener starts its
     * target activity from it.
     */
    private Activity mcontext = null;
    private View maboutAppV = null;
    public OtherSettingMenuView(Activity context) {
        super(context);
        mcontext = context;
        // Read before initView runs, because initView applies this typeface to every row's text.
        mtf = GlobalConfigure.getInstance().getConfigureService().getFont();
        initView();
    }
    private void initView(){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated children directly to this view, so the
        // findViewById calls below can find the three rows.
        inflater.inflate(R.layout.other_setting_menu_view,this);
        //分享APP
        mappShareV = findViewById(R.id.share_app);
        mappShareV.setBackgroundResource(R.drawable.main_slide_menu_press_style);
        // The lookup is scoped to the row view, so the three rows can reuse the same item_text and
        // item_image ids without clashing.
        TextView appShareTV = (TextView) mappShareV.findViewById(R.id.item_text);
        appShareTV.setTypeface(mtf);
        appShareTV.setText(R.string.share_app);
        appShareTV.setGravity(Gravity.CENTER);
        appShareTV.setTextColor(getResources().getColor(R.color.shallow_grey_text));
        mappShareV.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //到分享APP界面
                Intent intent = new Intent(mcontext, ShareAppActivity.class);
                // Started on the held Activity, so the new screen opens in that activity's task.
                mcontext.startActivity(intent);
            }
        });
        // All three rows get this same pointer image; only their text and target activity differ.
        ImageView appShareIV = (ImageView) mappShareV.findViewById(R.id.item_image);
        appShareIV.setImageDrawable(getResources().getDrawable(R.drawable.img_directive_deep_grey));
        //关于APP
        maboutAppV = findViewById(R.id.about_app);
        maboutAppV.setBackgroundResource(R.drawable.main_slide_menu_press_style);
        TextView aboutAppTV = (TextView) maboutAppV.findViewById(R.id.item_text);
        aboutAppTV.setTypeface(mtf);
        aboutAppTV.setText(R.string.about_app);
        aboutAppTV.setGravity(Gravity.CENTER);
        aboutAppTV.setTextColor(getResources().getColor(R.color.shallow_grey_text));
        maboutAppV.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //到关于APP界面
                Intent intent = new Intent(mcontext, AboutAppActivity.class);
                mcontext.startActivity(intent);
            }
        });
        ImageView aboutAppIV = (ImageView) maboutAppV.findViewById(R.id.item_image);
        aboutAppIV.setImageDrawable(getResources().getDrawable(R.drawable.img_directive_deep_grey));
        //设置
        msettingV = findViewById(R.id.setting_app);
        msettingV.setBackgroundResource(R.drawable.main_slide_menu_press_style);
        TextView settingTV = (TextView) msettingV.findViewById(R.id.item_text);
        settingTV.setTypeface(mtf);
        settingTV.setText(R.string.app_setting);
        settingTV.setGravity(Gravity.CENTER);
        settingTV.setTextColor(getResources().getColor(R.color.shallow_grey_text));
        msettingV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //到设置界面
                Intent intent = new Intent(mcontext, SettingActivity.class);
                mcontext.startActivity(intent);
            }
        });
        ImageView settingIV = (ImageView) msettingV.findViewById(R.id.item_image);
        settingIV.setImageDrawable(getResources().getDrawable(R.drawable.img_directive_deep_grey));
    }

}
