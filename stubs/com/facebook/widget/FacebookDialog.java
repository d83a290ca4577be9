/*
 * Stand-in for the Facebook SDK's share dialog, a sign-in and share service that cannot be had
 * here. present() hands the link to the Facebook app with a send intent started for a result,
 * and returns the call that UiLifecycleHelper matches the result to.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FacebookDialog {
	public static final int REQUEST_CODE = 0xface;

	public interface Callback {
		void onError(PendingCall pendingCall, Exception error, Bundle data);
		void onComplete(PendingCall pendingCall, Bundle data);
	}

	public static class PendingCall {
		private final int mRequestCode;

		PendingCall(int requestCode) {
			mRequestCode = requestCode;
		}

		public int getRequestCode() {
			return mRequestCode;
		}
	}

	public static class ShareDialogBuilder {
		private final Activity mActivity;
		private String mLink;

		public ShareDialogBuilder(Activity activity) {
			mActivity = activity;
		}

		public ShareDialogBuilder setLink(String link) {
			mLink = link;
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(mActivity, mLink);
		}
	}

	private final Activity mActivity;
	private final String mLink;

	private FacebookDialog(Activity activity, String link) {
		mActivity = activity;
		mLink = link;
	}

	public PendingCall present() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setPackage("com.facebook.katana");
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, mLink);
		mActivity.startActivityForResult(intent, REQUEST_CODE);
		return new PendingCall(REQUEST_CODE);
	}
}
