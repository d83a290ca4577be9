/*
 * Runs a sign-in page in a WebView and catches the redirect that carries the access token in its
 * URL. On that redirect it saves the token to the package-named shared preferences and sets a
 * one-shot alarm that starts KeepAliveService a day later. It then opens ExplainActivity for a
 * result, while a background thread fetches the user's profile with the token and saves its fields
 * to the same preferences. If ExplainActivity returns RESULT_OK, this activity finishes with
 * RESULT_OK; any other result reloads the sign-in page.
 */
package com.melvinor.locks4i;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvinor.locks4i.api.GetGIFList;
import com.melvinor.locks4i.api.GoogleAnatytics;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; the int product fits before it is widened to
     * long.
     */
    private static final long UPDATE_CONTENT_INTERVAL = 1000 * 60 * 60 * 24;

    private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

        mWebView = (WebView) findViewById(R.id.loginwebview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        mWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url)
            {
                // Together with LOAD_NO_CACHE, clearing the cache after every finished page makes
                // each load go to the network instead of reusing stored pages.
                mWebView.clearCache(true);
            }

		    // Returning true consumes the redirect so the WebView never loads it. A redirect URL
		    // without "access_token=" only clears cookies and falls through to false, as any other
		    // URL does.
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        if (url.startsWith("http://redirect.example/")) {	
		        	Logger.l("login redirect received");
		        	
		        	GoogleAnatytics.getInstance().trackPage("/locksceen/login");
		        	
		        	mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    // Cookies are removed before the token is read, so a later load of the
                    // authorization page starts with no stored sign-in cookies.
                    CookieManager.getInstance().removeAllCookie();
		        	

	        		String str = new String("access_token=");
	            	int index = url.indexOf(str);
	            	if (index>=0) {
	            		// The user authorized the app: store the access token from the redirect URL.
	            		final String token = url.substring(index+str.length());
	            		Logger.l("access_token received");
	            		
	            		final SharedPreferences pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = pref.edit();
	            		editor.putString("access_token", token);
	            		// commit() writes synchronously, so the token is on disk before the alarm
	            		// and the profile thread run.
	            		editor.commit();
	            		try {
	            		   Logger.l("send notification alarm");
	            		   final AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	            		   final Intent intent = new Intent(getApplicationContext(), KeepAliveService.class);
	            		   intent.putExtra(KeepAliveService.ACTION, KeepAliveService.ACTION_SEND_NOTIFICATION);
	            		   // With request code 4 and FLAG_UPDATE_CURRENT, a repeated sign-in
	            		   // reuses the same PendingIntent with fresh extras, and set() then
	            		   // replaces the earlier alarm rather than adding a second one.
	            		   final PendingIntent pIntent = PendingIntent.getService(getApplicationContext(), 4, intent, PendingIntent.FLAG_UPDATE_CURRENT);

	            		   // RTC does not wake the device, so if it is asleep at that time,
	            		   // delivery waits until it next wakes.
	            		   am.set(AlarmManager.RTC, System.currentTimeMillis() + UPDATE_CONTENT_INTERVAL, pIntent);
	            		} catch(Exception ex) {
	            			Logger.l(ex);
	            		}
	            		
	            		Intent signintent = new Intent(getApplicationContext(), ExplainActivity.class);
	        			// Request code 0 is the one onActivityResult checks.
	        			startActivityForResult(signintent, 0);
	                	
	                	// The profile request runs off the main thread and at the same time as
	                	// ExplainActivity, so the profile keys may be written after that screen is
	                	// already showing.
	                	new Thread(new Runnable() {
	                	    public void run() {
	                	    	final String url = String.format(GetGIFList.API_URL + "/users/self?access_token=%s", token);
	                	    	Logger.l("Performing http request = https://api.instagram.com/v1/users/self");
	                	    	
	                	    	final GetGIFList req = new GetGIFList();
	                	    	final String res = req.requestData(url);
	                	    	
	                	    	// On a request error nothing is stored, and the profile keys keep
	                	    	// their earlier values or stay absent.
	                	    	if (!req.IsError()) {
	                	    		try {
										final JSONObject json = new JSONObject(res);
										
										// Any meta code other than 200 is only logged. A missing
										// field throws JSONException before commit(), so either
										// all four profile keys are saved or none are.
										if (json.getJSONObject("meta").getInt("code") != 200) {
	        	    	    		Logger.l("error occurs = "+res);
	        	    	    	} else {
										final JSONObject jsonData = json.getJSONObject("data");
										final String user = jsonData.getString("username");
										final String photo_url = jsonData.getString("profile_picture");
										final String fullname = jsonData.getString("full_name");
										final String id = jsonData.getString("id");
		        	    	    		
		        	    	    		final SharedPreferences pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		        	    	    		final SharedPreferences.Editor editor = pref.edit();
		        	    	    		editor.putString("user", user);
		        	    	    		editor.putString("user_profile", photo_url);
		        	    	    		editor.putString("user_fullname", fullname);
		        	    	    		editor.putString("user_id", id);

		        	    	    		Logger.l("user="+user);
	        	    	    			Logger.l("user profile="+photo_url);
	        	    	    		editor.commit();
	        	    	    	}
	        	    	    	
	                	    	} catch (JSONException e) {
									e.printStackTrace();
								}
	                	    	}
	                		}
	                	}).start();
	            		return true;
	            	}
		        }
		        return false;
		    }
		});
        
        // response_type=token asks for the token to come back in the redirect URL, which
        // shouldOverrideUrlLoading above then parses.
        mWebView.loadUrl("https://instagram.com/oauth/authorize/?client_id=YOUR_CLIENT_ID&scope=likes+comments+relationships&redirect_uri=http://redirect.example/&response_type=token");
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bChk = false;
		switch (item.getItemId()) {
		// Home is only logged and marked handled; it does not close the screen.
		case android.R.id.home:
			Logger.l("home selected");
			bChk = true;
			break;
		}
		
		if (!bChk) {
			bChk = super.onOptionsItemSelected(item);
		}
		return bChk;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the ExplainActivity request is handled here; the super call below runs for every
		// result.
		if (requestCode == 0) {
			if(resultCode == RESULT_OK){
				setResult(RESULT_OK);
				finish();
		     } else {
		    	 mWebView.reload();
		     }
			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
