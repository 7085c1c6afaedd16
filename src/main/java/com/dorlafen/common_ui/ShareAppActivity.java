/*
 * Shows a share page whose button hands a QR code image to an AppShareDialog. The image comes from
 * a raw resource. It is copied once into the public Pictures directory under a name that includes
 * the app version, and later clicks reuse the copied file. If the copy fails, the user sees a
 * toast and no dialog opens. The toolbar is turned into a custom title bar with a back arrow.
 */
package com.dorlafen.common_ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlafen.R;
import com.dorlafen.common_utils.GlobalConfigure;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ShareAppActivity extends UTActivity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.share_app_page);
		
		TextView hintTV = (TextView)findViewById(R.id.scan_hint_textView);
		hintTV.setTypeface(this.mtf);
		
		LinearLayout shareLL = (LinearLayout)findViewById(R.id.share_linearLayout);
		shareLL.setOnClickListener(new View.OnClickListener(){
			@SuppressWarnings("deprecation")
			@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			@Override
			public void onClick(View v) {
				// Because the version is part of the name, a new app version does not reuse an
				// image copied by an older one.
				String fileName = "img_app_qrcode_" + GlobalConfigure.getInstance().getVesion() + ".png";				
				File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + getPackageName() + fileName);
				// An existing file is shared without being copied again.
				if(!file.exists()){
					// On failure copyFile has already deleted any partial output, so the next
					// click tries the copy again.
					if(!copyFile(file)){
						Toast.makeText(ShareAppActivity.this, R.string.share_qrcode_file_error, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				String filePath = file.getAbsolutePath();
				// The dialog receives the absolute path of the copied image and the app name.
				AppShareDialog appDlg = new AppShareDialog(ShareAppActivity.this, R.style.sharedialog, filePath, ShareAppActivity.this.getResources().getString(R.string.app_name));
				appDlg.show();
			}
		});
		
		TextView shareTV = (TextView)findViewById(R.id.share_textView);
		shareTV.setTypeface(this.mtf);
		
		Toolbar actionbar = (Toolbar) findViewById(R.id.actionBar);
		setSupportActionBar(actionbar);
		// The title display is off because onCreateOptionsMenu puts its own title view into this
		// toolbar.
		getSupportActionBar().setDisplayShowTitleEnabled(false);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar bar = getSupportActionBar();

		bar.setHomeButtonEnabled(false);
		bar.setDisplayShowCustomEnabled(true);

		View customMenu = LayoutInflater.from(this).inflate(R.layout.common_menu, null);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
				);

		bar.setCustomView(customMenu, lp);

		TextView titleTV = (TextView) customMenu.findViewById(R.id.title_textView);
		titleTV.setTypeface(this.mtf);
		titleTV.setText(R.string.share_app);

		ImageView backIV = (ImageView) customMenu.findViewById(R.id.back_imageView);
		backIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back arrow finishes the screen with RESULT_CANCELED.
				ShareAppActivity.this.setResult(RESULT_CANCELED,null);
				ShareAppActivity.this.finish();
			}
		});

		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Copies the raw img_app_qrcode resource into out. It returns false on any exception, after
	 * trying to close both streams and deleting out.
	 */
	protected boolean copyFile(File out){
		// 创建文件
		boolean result = true;
		InputStream in = null;
		FileOutputStream outFile = null;
		
		try{
			in = getResources().openRawResource(R.drawable.img_app_qrcode);
			outFile = new FileOutputStream(out);
			// Copies in 256-byte chunks. The loop stops once read returns 0 or less, which
			// includes -1 at end of stream.
			byte[] buf = new byte[256]; 
			int count;
			while ((count = in.read(buf)) > 0) {
				outFile.write(buf, 0, count);
			}
		}catch(IOException e){
			// Any exception, whether an IOException or not, only sets result to false; the finally
			// block still runs.
			result = false;
		}catch(Exception e){
			result = false;
		}finally{
			// Each close has its own guard, so a failure closing the input still lets the output
			// close.
			if(null != in){
				try{
					in.close();	
				}catch(Exception e){};
			}
			if(null != outFile){				
				try{
					outFile.close();				
				}catch(Exception e){};
			}
		}
		// A partial copy would be reused as it is by the next click.
		if(!result)
			out.delete();
		
		return result;
	}
}
