/*
 * Shows a splash layout and, 3000 ms after creation, starts LoginActivity for a result. It passes
 * that result up: RESULT_CANCELED stays canceled, and any other code becomes RESULT_OK. It
 * finishes on any result, and the back key is ignored while it shows.
 */
package com.melvinor.locks4i;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;

public class SplashActivity extends Activity {
	private final int interval = 3000;
	/**
	 * Created during construction on the main thread, so the runnable runs on the main thread.
	 */
	private Handler handler = new Handler(); 
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			
			Logger.l("splash timeout!!!");
			Intent signintent = new Intent(getApplicationContext(), LoginActivity.class);
			startActivityForResult(signintent, 0);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		// LoginActivity opens 3000 ms after creation.
		handler.postDelayed(runnable, interval); 
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dropping the pending runnable stops LoginActivity from opening after the splash is gone.
		handler.removeCallbacks(runnable);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
    public void onBackPressed() {
		
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			if(resultCode == RESULT_CANCELED){
				setResult(RESULT_CANCELED);
		     } else {
		    	 Logger.l("Splash Activity set result OK");
		    	 setResult(RESULT_OK);
		     }
		}
		
		// Finishes for any request code, not only 0.
		finish();
	 		
		super.onActivityResult(requestCode, resultCode, data);
	}
}
