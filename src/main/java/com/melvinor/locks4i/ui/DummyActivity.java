/*
 * onCreate adds the window flag and calls finish in that order and never sets a layout, so the
 * activity shows no content of its own.
 */
package com.melvinor.locks4i.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

/*
 * Shows over the lock screen and finishes immediately.
 */
public class DummyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED); 
        finish();
    }
    
}
