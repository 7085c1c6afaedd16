/*
 * Compresses one image off the UI thread while a waiting dialog is shown, then reports the result
 * to a listener on the UI thread. Only the first Uri passed to execute is read. The listener
 * receives the output Uri on success, or null when compression fails.
 */
package com.dorlafen.common_ui;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.dorlafen.common_utils.Utils;

public class SyncCompressImageTask extends AsyncTask<Uri, Void, Uri>{
	private Context mcontext;
	private WaittingDialog mdialog;
	private Uri moutFile;
	private SyncCompressImageTaskListener mlistener;
	
	public SyncCompressImageTask(Context context, Uri outFile, SyncCompressImageTaskListener listener){
		this.mcontext = context;
		this.mlistener = listener;
		this.moutFile = outFile;

		this.mdialog = new WaittingDialog(context);
	}
	
	@Override
	protected void onPreExecute() {
		this.mdialog.show();
	}
	
	@Override
	protected Uri doInBackground(Uri... params) {
		return Utils.compressPicture(params[0].getPath(), moutFile.getPath()) ? this.moutFile : null;
	}
	
	@Override
	protected void onPostExecute(Uri outfile) {
		this.mdialog.dismiss();
		this.mlistener.finished(outfile);
	}
	
	
	public static interface SyncCompressImageTaskListener{
		public void finished(Uri outfile);
	}
}
