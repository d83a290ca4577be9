package com.melvinor.locks4i;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Explains the lock screen after sign-in. OK ends it with RESULT_OK; Back leaves the default
 * RESULT_CANCELED, so LoginActivity shows the authorize page again.
 */
public class ExplainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_explain);

		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
