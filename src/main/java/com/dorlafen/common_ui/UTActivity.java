/*
 * Base activity that loads the shared font into mtf during onCreate. It reports each page
 * appearing and disappearing to UTPageHitHelper on resume and pause. Subclasses must call
 * super.onCreate before they read mtf, or it is still null.
 */
package com.dorlafen.common_ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.dorlafen.common_utils.GlobalConfigure;
import com.ut.mini.UTPageHitHelper;

public class UTActivity  extends ActionBarActivity{
    protected Typeface mtf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
		this.mtf = GlobalConfigure.getInstance().getConfigureService().getFont();
    }
    
	@Override
    protected void onResume() {
        super.onResume();
        UTPageHitHelper.getInstance().pageAppear(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        UTPageHitHelper.getInstance().pageDisAppear(this);
    }
}
