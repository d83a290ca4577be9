/*
 * Builds a settings-style screen in code whose five rows each launch an outside action: the rating
 * screen, a Facebook share, an email to friends, a Facebook page and a Twitter page. The Facebook
 * SDK's UiLifecycleHelper is passed every lifecycle callback and each activity result, so a share
 * dialog opened through the native app can report back here. At creation it also writes the Base64
 * SHA hash of each signing certificate to the debug log.
 */
package com.melvinor.locks4i;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ShareActivity extends PreferenceActivity {
    private UiLifecycleHelper uiHelper;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setBackgroundDrawable( getResources().getDrawable( R.drawable.share_bg ));
		getActionBar().setBackgroundDrawable( getResources().getDrawable( R.drawable.settings_actionbar_bg ));
		getActionBar().setIcon(R.drawable.settings_home);

		// Rows appear in the order they are added: rate, Facebook share, email, like, Twitter.
		PreferenceScreen root = this.getPreferenceManager().createPreferenceScreen(this);

		AddRatePreef(root);
		AddFacebookPreef(root);
		AddEmailPreef(root);
		AddLikePreef(root);
		AddTwitterPreef(root);
		
		setupActionBar();
		
        setPreferenceScreen(root);

        // The helper must exist before onResume, onPause and onActivityResult forward to it; the
        // null callback means no session-state callback.
        uiHelper = new UiLifecycleHelper(this, null);
        uiHelper.onCreate(savedInstanceState);
			
		// "SHA" selects SHA-1; missing package or algorithm errors are ignored and nothing is
		// logged.
		try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.melvinor.locks4i", 
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
                }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    // The dialog's result is only logged; nothing else reacts to success or failure.
	    uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
	        @Override
	        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
	            Log.e("Activity", String.format("Error: %s", error.toString()));
	        }

	        @Override
	        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
	            Log.i("Activity", "Success!");
	        }
	    });
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item ) {
		boolean bChk = false;
		switch( item.getItemId() ) {
		case android.R.id.home:
			// Up navigation just closes this screen, returning to whichever activity started it.
			finish();
			bChk = true;
			break;
		}
		
		if( !bChk )
			bChk = super.onOptionsItemSelected(item);
		return bChk;
	}

    @Override
    protected void onResume() {
        super.onResume();
        uiHelper.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }
	
	/**
	 * Every Add…Preef method follows the same pattern: icon, title and the shared share_row
	 * layout, plus a click listener that returns true to mark the click handled.
	 */
	private void AddRatePreef( PreferenceScreen root ) {
		Preference pref = new Preference(this);
		
		pref.setIcon( R.drawable.like_settings);
		pref.setTitle("Rate us");
		pref.setLayoutResource(R.layout.share_row);
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				final Intent feedIntent = new Intent(getApplicationContext(), RateusActivity.class);
				startActivity(feedIntent);
				return true;
			}
		});
		root.addPreference(pref);	
	}
	
	private void AddLikePreef( PreferenceScreen root ) {
		Preference pref = new Preference(this);
		
		pref.setIcon( R.drawable.like_settings);
		pref.setTitle("Like our page");
		pref.setLayoutResource(R.layout.share_row);
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				String url = "https://www.facebook.com/examplepage";
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
		});
		root.addPreference(pref);	
	}
	
	private void AddEmailPreef( PreferenceScreen root ) {
		Preference pref = new Preference(this);
		
		pref.setIcon( R.drawable.email);
		pref.setTitle("Email your friends");
		pref.setLayoutResource(R.layout.share_row);
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				Intent i = new Intent(Intent.ACTION_SEND);
				// message/rfc822 limits the chooser to apps that handle email.
				i.setType("message/rfc822");
				i.putExtra(Intent.EXTRA_SUBJECT, "Beautiful new app for Instagram");
				i.putExtra(Intent.EXTRA_TEXT   , "Just thought you should know about this new app called Locks for Instagram.\r\n"+
				"It lets you view your Instagram feed directly from your Lock Screen!\r\n"+
						"You can download it for Free from Google Play: https://play.google.com/store/apps/details?id=com.melvinor.locks4i");
				try {
					startActivity(Intent.createChooser(i, "Send mail..."));
				} catch (ActivityNotFoundException ex) {
					// Shown only if starting the chooser throws ActivityNotFoundException.
					Toast.makeText(getApplicationContext(), R.string.no_emails, Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		});
		root.addPreference(pref);	
	}
	
	private void AddFacebookPreef( PreferenceScreen root ) {
		Preference pref = new Preference(this);
		
		pref.setIcon( R.drawable.facebook_settings);
		pref.setTitle("Share on Facebook");
		pref.setLayoutResource(R.layout.share_row);
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference arg0) {

		        // Whether the Facebook app is installed decides the path: with no launch intent,
		        // the web sharer opens in a browser; otherwise the native share dialog is used.
		        Intent iIntent = getPackageManager().getLaunchIntentForPackage("com.facebook.katana");

		        if (iIntent == null) {
		        	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sharer/sharer.php?u=http://www.app-site.example")));
		        			            
		        } else  {
		        	FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(ShareActivity.this)
	                .setLink("www.app-site.example")
	                .build();
		        	// Tracking the pending call lets uiHelper match the dialog's result in
		        	// onActivityResult.
		        	uiHelper.trackPendingDialogCall(shareDialog.present());
		        }

		        return true;
			}
		});
		root.addPreference(pref);	
	}
	

	
	private void AddTwitterPreef( PreferenceScreen root ) {
		Preference pref = new Preference(this);
		
		pref.setIcon( R.drawable.twitter );
		pref.setTitle("Follow us on Twitter");
		pref.setLayoutResource(R.layout.share_row);
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference arg0) {
			    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/examplehandle")));
				return true;
			}
		});
		root.addPreference(pref);	
	}
}
