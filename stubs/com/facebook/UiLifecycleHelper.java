/*
 * Stand-in for the Facebook SDK's UiLifecycleHelper, a sign-in and share service that cannot be
 * had here. It keeps the share dialog call it is told to track and hands that call's result to
 * the callback; the lifecycle calls have no session to look after.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
	private FacebookDialog.PendingCall mPendingCall;

	public UiLifecycleHelper(Activity activity, Object sessionCallback) {
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
		mPendingCall = pendingCall;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback callback) {
		if (mPendingCall == null || mPendingCall.getRequestCode() != requestCode || callback == null) {
			return;
		}
		final FacebookDialog.PendingCall call = mPendingCall;
		mPendingCall = null;
		final Bundle extras = data != null && data.getExtras() != null ? data.getExtras() : new Bundle();
		if (resultCode == Activity.RESULT_OK) {
			callback.onComplete(call, extras);
		} else {
			callback.onError(call, new Exception("share cancelled"), extras);
		}
	}
}
