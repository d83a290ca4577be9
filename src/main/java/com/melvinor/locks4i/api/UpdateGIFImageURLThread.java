/*
 * Worker thread that asks GetGIFShareImage for a share URL for one image and, when a non-empty URL
 * comes back, stores it in the app's private preferences (named after the package) under "png_"
 * plus the given name, then tells an optional listener. commit writes the value synchronously on
 * this thread before the callback runs.
 */
package com.melvinor.locks4i.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.melvinor.locks4i.Logger;

public class UpdateGIFImageURLThread extends Thread {
	private String mFileName, mImageURL;
	private volatile boolean mCancelled;
	private Context mContext;
	private OnUpdateDoneListener mListener;
	
	public interface OnUpdateDoneListener {
		public void onUpdateDone(String gifName, String imageURL);
	}

	public UpdateGIFImageURLThread(Context ctx, String gifName, String imageURL) {
		super();
		mContext = ctx;
		mFileName = gifName;
		mImageURL = imageURL;
	}
	
	public void setListener(OnUpdateDoneListener listener) {
		mListener = listener;
	}
	
	/**
	 * Only suppresses the listener callback; the request and the preference write still run.
	 */
	public void cancel() {
		mCancelled = true;
	}
	
	public void run() {
		GetGIFShareImage get = new GetGIFShareImage(mImageURL);
		get.call();
		String shareURL = get.getResult();		
		if(!TextUtils.isEmpty(shareURL)) {
			SharedPreferences pref = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("png_" + mFileName, shareURL);
			editor.commit();
			Logger.l("update image url: " + mFileName + " -> " + shareURL);
		}
		// The listener is called on this worker thread, not the UI thread, and is also told when
		// the result is empty or null.
		if(!mCancelled && mListener != null) 
			mListener.onUpdateDone(mFileName, shareURL);
	}
}
