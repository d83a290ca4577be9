/*
 * Sets up process-wide state at startup: it initializes Pref and seeds defaults, registers a
 * screen-off receiver that opens MainActivity when the LockScreen flag is on and no call is
 * active, and starts KeepAliveService with ACTION_KEEP. The receiver is kept in a field so
 * onTerminate can unregister it.
 */
package com.melvinor.locks4i;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.melvinor.locks4i.ui.MainActivity;

public class App extends Application {

	private BroadcastReceiver mScreenOffReceiver;

	@Override
	public void onCreate() {
		Pref.init(this);
		// The initialized flag seeds the 24-hour default only on first run, so later changes
		// survive.
		if (!Pref.getPrefBoolean("initialized")) {
			Pref.setPrefBoolean("initialized", true);
			Pref.setPrefBoolean("enable_24H", true);
		}
		mScreenOffReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				boolean LockScreen = getSharedPreferences(getPackageName(),
						Context.MODE_PRIVATE).getBoolean("LockScreen", false);
				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				if (LockScreen && tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
					Logger.l("screen is off - start MainActivity");
					Intent i = new Intent(App.this, MainActivity.class);
					// NEW_TASK is needed because the activity is started from the application
					// context, not from an activity.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				}
			}
		};
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.setPriority(Integer.MAX_VALUE);
		registerReceiver(mScreenOffReceiver, filter);

		Intent in = new Intent(this, KeepAliveService.class);
		in.putExtra(KeepAliveService.ACTION, KeepAliveService.ACTION_KEEP);
		startService(in);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		if (mScreenOffReceiver != null) {
			unregisterReceiver(mScreenOffReceiver);
			mScreenOffReceiver = null;
		}
	}
}
