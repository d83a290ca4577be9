/*
 * The listener, when set, sees every pre-IME key event, but its boolean result is dropped and the
 * event always continues to EditText's own onKeyPreIme, so a listener can observe keys such as
 * back without consuming them.
 */
package com.melvinor.locks4i.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that reports key events to a listener before the IME handles them
 *
 */
public class ExtEdit extends EditText{

	private KeyImeChange mKeyImeChangeListener;
	
	public ExtEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ExtEdit(Context context) {
		super(context);
	}
	
	public void setKeyImeChangeListener(KeyImeChange listener){

		mKeyImeChangeListener = listener;
	
	}
	public interface KeyImeChange {

		public boolean onKeyIme(int keyCode, KeyEvent event);

	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {

		if (mKeyImeChangeListener != null) {

			mKeyImeChangeListener.onKeyIme(keyCode, event);

		}

		return super.onKeyPreIme(keyCode, event);

	}
}
