/*
 * A settings row with an icon, a title and an on/off toggle, built from its own layout. The
 * overridden setters only store the icon, title id, starting value and change listener in fields,
 * so they must be called before the row is shown. getView reads those fields into a freshly
 * inflated view, and toggle changes flow back into the stored value and on to the listener.
 */
package com.melvinor.locks4i.ui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melvinor.locks4i.R;

public class OldSwitchPreference extends Preference {
    private int mIconResId;
    private ImageView mIcon;
    private int mTextResId;
    private TextView mText;
    private boolean mValue;
    private OnPreferenceChangeListener mListener;
    private ToggleButton mToggle;
    private Drawable mIconDrawable;
    private View mDisableOverlay;

    public OldSwitchPreference(Context context) {
        super(context);
    }
    
    @Override
    public void setTitle(int resId) {
        mTextResId = resId;
    }
    
    @Override
    public void setDefaultValue(Object defaultValue) {
        // The cast result is unboxed, so a null or non-Boolean default throws here.
        mValue = (Boolean)defaultValue;
    }

    @Override
    public void setOnPreferenceChangeListener(OnPreferenceChangeListener listener) {
        mListener = listener;
    }
    
    @Override
    public void setIcon(int resId) {
        mIconResId = resId;
    }
    
    @Override
    public void setIcon(Drawable drawable) {
        mIconDrawable = drawable;
    }
    
    /**
     * Has effect only after getView has built the toggle; when the state changes, the toggle's
     * listener then updates mValue and notifies the preference listener.
     */
    public void setChecked(boolean checked) {
    	if(mToggle != null)
    		mToggle.setChecked(checked);
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        // convertView is ignored, so every call inflates a new row and repoints the view fields at
        // it.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.old_switch_preference, null);
        
        mIcon = (ImageView)rootView.findViewById(R.id.icon);
        // A drawable set through setIcon wins over a resource id; with neither, the layout's own
        // image stays.
        if (mIconDrawable != null) {
            mIcon.setImageDrawable(mIconDrawable);
        } else if (mIconResId != 0) {
            mIcon.setImageResource(mIconResId);
        }

        mText = (TextView)rootView.findViewById(R.id.text);
        mText.setText(mTextResId);
        
        mToggle = (ToggleButton)rootView.findViewById(R.id.value);
        mToggle.setChecked(mValue);
        mToggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mValue = isChecked;
                if (mListener != null) {
                    mListener.onPreferenceChange(OldSwitchPreference.this, mValue);
                }
            }
        });
        
        mDisableOverlay = rootView.findViewById(R.id.disable_overlay);
        // Enabled state is read once here; a later change shows only when the row is rebuilt.
        mDisableOverlay.setVisibility(isEnabled() ? View.GONE : View.VISIBLE);
        mDisableOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing - this overlay exists only to block clicks
            }
        });
        return rootView;
    }
}
