/*
 * Builds the settings list in code as one PreferenceScreen whose rows use the preferences_row_view
 * layout. On creation it first tells KeepAliveService to cancel, then styles the window and action
 * bar and installs the hierarchy. Plain rows open other screens or an email chooser, while the
 * inner Preference subclasses inflate their own row and put an ImageView toggle or button into the
 * layout's widget_frame, writing straight to Pref when tapped. The sign-out button removes the
 * access_token and BlackList entries, clears DataManager and closes this activity.
 */
package com.melvinor.locks4i.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melvinor.locks4i.DataManager;
import com.melvinor.locks4i.FeedSettingsActivity;
import com.melvinor.locks4i.KeepAliveService;
import com.melvinor.locks4i.Logger;
import com.melvinor.locks4i.Pref;
import com.melvinor.locks4i.R;
import com.melvinor.locks4i.ShareActivity;
import com.melvinor.locks4i.api.GoogleAnatytics;
import com.melvinor.locks4i.ui.views.OldSwitchPreference;

public class SettingsActivity extends PreferenceActivity {
	public static final int REQUEST_GALLERY = 0;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();
	    
		// Delivered as a start command carrying the ACTION_CANCEL extra, so each time the settings
		// screen is created, a cancel request goes to KeepAliveService before the UI is built.
		Intent i = new Intent(getApplicationContext(), KeepAliveService.class);
		i.putExtra(KeepAliveService.ACTION, KeepAliveService.ACTION_CANCEL);
		startService(i);
		
		getWindow().setBackgroundDrawable( getResources().getDrawable(R.drawable.bg_settings) );
		getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.settings_actionbar_bg));
		getActionBar().setIcon(R.drawable.settings_home);
	    // The list is rebuilt in code on every create, so row order and content are changed in
	    // createPreferenceHierarchy.
	    setPreferenceScreen(createPreferenceHierarchy());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The up arrow enabled in setupActionBar arrives as android.R.id.home and closes the
	    // screen; other items go to the framework.
	    boolean retVal = true;
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        finish();
	        break;
	
	    default:
	        retVal = super.onOptionsItemSelected(item);
	        break;
	    }
	    return retVal;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        getActionBar().setDisplayHomeAsUpEnabled(true);                             
	    }
	}
		
	/**
	 * Rows appear in the order they are added: lock screen, search, sign-in, feed, feedback, then
	 * share.
	 */
	private PreferenceScreen createPreferenceHierarchy() {
		// Root
		
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		
		addLockScreenPref(root);
	
	    addSearchPref(root);
		
		AddSignInPref(root);
		
		AddFeedPreef(root);
		
		AddFeedbackPref(root);
				
		// SPREAD THE WORD
	    
	    AddSharePref(root);

	    return root;
	}

	private void AddFeedPreef(PreferenceScreen root) {
		Preference pref = new Preference(this);
		pref.setIcon(R.drawable.feed);
		pref.setTitle("Feed");
		pref.setSummary("Manage your Locks feed");
		pref.setLayoutResource(R.layout.preferences_row_view);
	    	 
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
		        // Opens the feed settings screen with an explicit-class intent; returning true
		        // marks the click handled.
		        Intent i = new Intent(getApplicationContext(), FeedSettingsActivity.class);
		        startActivity(i);
				return true;
			}
		});
		
		root.addPreference(pref);

	}
		
	private void addLockScreenPref(PreferenceScreen root) {
		LockScreenPreference lockScreen =new LockScreenPreference(this);
	    lockScreen.setIcon(R.drawable.lockscreen);
	    lockScreen.setTitle("Lockscreen");
	
	    root.addPreference(lockScreen);
	}

	private void addSearchPref(PreferenceScreen root) {
		SearchPreference search =new SearchPreference(this);
	    search.setIcon(R.drawable.search_icon_settings);
	    search.setTitle("Search");

	    root.addPreference(search);
	}

		private void AddSignInPref(PreferenceScreen root) {
			CustomPreference pref = new CustomPreference(this);
			pref.setIcon(R.drawable.instagram_settings);

			pref.setTitle(String.format("Instagram"));
			// The user name is read once when the row is built, so the summary keeps that value
			// until the hierarchy is built again.
			pref.setSummary(String.format("Signed in as %s", Pref.getPrefString("user")));
			pref.setLayoutResource(R.layout.preferences_row_view);
		
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					// TODO: implement logout here
					Logger.l("implement logout here");

			        return true;
				}
			});
		
			root.addPreference(pref);
		}

		private void AddSharePref(PreferenceScreen root) {
			Preference pref = new Preference(this);
			pref.setIcon(R.drawable.spread);
			pref.setTitle("Spread the word");
			pref.setLayoutResource(R.layout.preferences_row_view);
	    	 
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0)
			{
			    // Opens ShareActivity with no result expected; returning true marks the click
			    // handled.
			    Intent i = new Intent(getApplicationContext(), ShareActivity.class);
			    startActivity(i);
			    return true;
			}});
			
			root.addPreference(pref);

		}

		private void AddFeedbackPref(PreferenceScreen root) {
			Preference pref = new Preference(this);
			pref.setIcon(R.drawable.feedback);
			pref.setTitle("Feedback");
			pref.setLayoutResource(R.layout.preferences_row_view);
	    	 
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0)
			{
			    // The message/rfc822 type narrows the chooser to email-capable apps; subject and
			    // body start empty.
			    Intent i = new Intent(Intent.ACTION_SEND);
			    i.setType("message/rfc822");
			    i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"feedback@app-support.example"});
			    i.putExtra(Intent.EXTRA_SUBJECT, "");
			    i.putExtra(Intent.EXTRA_TEXT   , "");
			    // If starting the chooser throws ActivityNotFoundException, a short toast with
			    // R.string.no_emails is shown and the click still counts as handled.
			    try {
			        startActivity(Intent.createChooser(i, "Send mail..."));
			    } catch (android.content.ActivityNotFoundException ex) {
			        android.widget.Toast.makeText(getApplicationContext(), R.string.no_emails, android.widget.Toast.LENGTH_SHORT).show();
			    }
			    return true;
			}});
			
			root.addPreference(pref);

		}
		
		private Preference createSwitchPreference(Context context) {
			Preference retVal = null;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				retVal = new SwitchPreference(this);
			} else {
				retVal = new OldSwitchPreference(this);
			}
			return retVal;
		}
		
		private void setPreferenceIcon(Preference p, int iconResId) {
			if(p instanceof OldSwitchPreference) {
				((OldSwitchPreference)p).setIcon(iconResId);
			} else {
				p.setIcon(iconResId);
			}
		}
		
		/**
		 * Row with an on/off image that mirrors the Search preference: the state lives in mSearch
		 * while the view exists and in Pref across views.
		 */
		public class SearchPreference extends Preference{
			private boolean mSearch;
			
			private View mRowView;
			private LinearLayout mWidgetContainer;
			
			public SearchPreference(Context context) {
				super(context);
			}

			public SearchPreference(Context context, AttributeSet attrs) {
				super(context, attrs);
			}

			@Override
			protected View onCreateView(ViewGroup parent) {
				// Re-read each time the view is created, so the toggle shows the stored value
				// after rows are rebuilt. Unset means on, as the lock screen reads it.
				mSearch = Pref.getPrefBoolean("Search", true);
				LayoutInflater mInflater =(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				mRowView = mInflater.inflate(R.layout.preferences_row_view, parent, false);
				mWidgetContainer = (LinearLayout) mRowView.findViewById(android.R.id.widget_frame);
				
				final ImageView button = new ImageView(getContext());
			    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			    button.setLayoutParams(params);
			    button.setImageResource(mSearch ? R.drawable.toggle_on : R.drawable.toggle_off);
			    button.setPadding(5, 5, 20, 5);
			    button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Flips the local copy, redraws the image, persists it and logs an
						// analytics event with on or off, so field, picture and stored value stay
						// in step.
						mSearch = !mSearch;
						button.setImageResource(mSearch ? R.drawable.toggle_on : R.drawable.toggle_off);
						Pref.setPrefBoolean("Search", mSearch);
						Logger.l("Change Search");
						GoogleAnatytics.getInstance().trackEvent("searchBox", "settings", mSearch ? "on":"off", 0);
					}
				});
			    // Placing the image in the layout's widget_frame puts it where a standard
			    // preference widget would sit.
			    mWidgetContainer.addView(button);
			    return mRowView;
			}

		}
		
		/**
		 * Same toggle pattern as SearchPreference but for the LockScreen key, read through Pref's
		 * one-argument getter, so the value used when the key is unset is whatever that getter
		 * returns.
		 */
		public class LockScreenPreference extends Preference{
			private boolean mLocksreen;
			private View mRowView;
			private LinearLayout mWidgetContainer;
			
			public LockScreenPreference(Context context) {
				super(context);
			}

			public LockScreenPreference(Context context, AttributeSet attrs) {
				super(context, attrs);
			}

			@Override
			protected View onCreateView(ViewGroup parent) {
				// Runs each time a row view is built and adds show-when-locked to the whole
				// activity window, not just this row.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED); 
				mLocksreen = Pref.getPrefBoolean("LockScreen");
				LayoutInflater mInflater =(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				mRowView = mInflater.inflate(R.layout.preferences_row_view, parent, false);
				mWidgetContainer = (LinearLayout) mRowView.findViewById(android.R.id.widget_frame);
				
				final ImageView button = new ImageView(getContext());
			    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			    button.setLayoutParams(params);
			    button.setImageResource(mLocksreen ? R.drawable.toggle_on : R.drawable.toggle_off);
			    button.setPadding(5, 5, 20, 5);
			    button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mLocksreen = !mLocksreen;
						button.setImageResource(mLocksreen ? R.drawable.toggle_on : R.drawable.toggle_off);
						// Stored at once on each tap, so the new value persists even if the user
						// leaves without any other action.
						Pref.setPrefBoolean("LockScreen", mLocksreen);
						Logger.l("Change lock screen");
					}
				});
			    mWidgetContainer.addView(button);
			    return mRowView;
			}

		}
		
		/**
		 * Row whose widget is a sign-out image instead of a toggle; AddSignInPref uses it for the
		 * account row.
		 */
		public class CustomPreference extends Preference {
			private View mRowView;
			private LinearLayout mWidgetContainer;
			
			public CustomPreference(Context context) {
				super(context);
			}

			public CustomPreference(Context context, AttributeSet attrs) {
				super(context, attrs);
			}

			public CustomPreference(Context context, AttributeSet attrs, int defStyle) {
				super(context, attrs, defStyle);
			}

			@Override
			protected View onCreateView(ViewGroup parent) {
				LayoutInflater inflater = 
						(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				mRowView = inflater.inflate(R.layout.preferences_row_view, parent, false);
				mWidgetContainer = (LinearLayout) mRowView.findViewById(android.R.id.widget_frame);
				
				ImageView button = new ImageView(getContext());
			    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			    button.setLayoutParams(params);
			    button.setImageResource(R.drawable.sign_out);
			    // Padding is in pixels: 5 on the left, top and bottom and 20 on the right keep the
			    // image off the row's right edge.
			    button.setPadding(5, 5, 20, 5);
			    button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Logger.l("Sign out here");
						// The token and blacklist entries are removed and a new DataManager's
						// clear is called before the page is tracked and the activity finishes, so
						// stored state is gone before the screen closes.
						Pref.remove("access_token");
						Pref.remove("BlackList");
						DataManager mgr = new DataManager();
						mgr.clear();
						GoogleAnatytics.getInstance().trackPage("/lockscreen/signout");
						finish();
					}
				});
			    mWidgetContainer.addView(button);
			    
			    return mRowView;
				
			}
			
		}
		
		public class SharePreference extends Preference {
			private View mRowView, mFollowView;
			private LinearLayout mWidgetContainer;

			public SharePreference(Context context) {
				super(context);
			}
			
			public SharePreference(Context context, AttributeSet attrs) {
				super(context, attrs);
			}

			public SharePreference(Context context, AttributeSet attrs,
					int defStyle) {
				super(context, attrs, defStyle);
			}
			
			@Override
			protected View onCreateView(ViewGroup parent) {
				LayoutInflater viewInflater = 
						(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				mRowView = viewInflater.inflate(R.layout.preferences_row_view, parent, false);
				mFollowView = viewInflater.inflate(R.layout.follow_social, parent, false);
				mWidgetContainer = (LinearLayout) mRowView.findViewById(android.R.id.widget_frame);
				mWidgetContainer.addView(mFollowView);
				
				View v = mFollowView.findViewById(R.id.follow_facebook);
				v.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://follow.example/facebook"))); 
					}
				});
				
				v = mFollowView.findViewById(R.id.follow_twitter);
				v.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://follow.example/twitter")));
					}
				});
				
				v = mFollowView.findViewById(R.id.follow_google);
				v.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://follow.example/google"))); 
					}
				});
				return mRowView;
			}
			
			
		}
}
