/*
 * Shows a two-button rating prompt. "Good" opens the app's store page through a market: URI. "Bad"
 * opens an email chooser whose subject carries the installed version name. Either button finishes
 * the screen once the launch succeeds.
 */
package com.melvinor.locks4i;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

public class RateusActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rateus);
		
		this.findViewById(R.id.good).setOnClickListener( new View.OnClickListener() { 
			@Override
			public void onClick( View v ) {
				startGooglePlay();
			}
		});
		
		this.findViewById(R.id.bad).setOnClickListener( new View.OnClickListener() { 
			@Override
			public void onClick( View v ) {
				sendFeedback();
			}
		});
	}
	
	private void startGooglePlay() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=com.melvinor.locks4i"));
			startActivity(intent);
			// finish() runs only if startActivity did not throw; when no app handles the market
			// URI, the exception is swallowed and the screen stays open.
			finish();
		} catch(Exception ex) {
		}
	}
	
	private void sendFeedback() {
		try {
			// A lookup failure is caught below, logged, and leaves the screen open.
			final PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0 );
			final String version = pInfo.versionName;
			
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/html");
			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@feedback.example" });
			// For example, version 1.2 gives the subject "Locks  Feedback (version 1.2)".
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Locks  Feedback (version "+version+")");
	        sendIntent.putExtra(Intent.EXTRA_TEXT, "");
	        startActivity(Intent.createChooser(sendIntent, "Send mail..."));
	        finish();
		} catch(Exception ex) {
			Logger.l(ex);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.rateus, menu);
		return true;
	}

}
