/*
 * Runs a lock screen that shows a swipeable feed of downloaded posts, each an image or a video,
 * with unlock, camera and app targets, a web search box, likes, comments and pinning of one post.
 * On resume without a stored access token it hands over to SplashActivity; otherwise DataManager
 * loads posts into mPages, a list of BasePage objects that MyPagerAdapter turns into pager views.
 * The placeholder pages at either end ask KeepAliveService for more content and arm a timeout on
 * mHandler. Replies come back as ACTION_MAIN broadcasts whose extras choose which list to reload.
 * onPause removes the receiver, call listener, dialogs, handler messages and the pager, and
 * onResume builds them again.
 */
package com.melvinor.locks4i.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.nordavo.glowpadview.GlowPadView;
import com.melvinor.locks4i.CommentsManager;
import com.melvinor.locks4i.DataManager;
import com.melvinor.locks4i.FlipAnimator;
import com.melvinor.locks4i.KeepAliveService;
import com.melvinor.locks4i.Logger;
import com.melvinor.locks4i.LoginActivity;
import com.melvinor.locks4i.Pref;
import com.melvinor.locks4i.R;
import com.melvinor.locks4i.SplashActivity;
import com.melvinor.locks4i.api.GetGIFList;
import com.melvinor.locks4i.api.GoogleAnatytics;
import com.melvinor.locks4i.api.Post;
import com.melvinor.locks4i.api.UpdateGIFImageURLThread;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Lock screen activity; the fields below are shared by its inner page classes, its handler and its
 * custom pager, all of which run on the main thread except the like request thread.
 */
public class MainActivity extends Activity {

	/**
	 * Built lazily by createImageView and set back to null by destroyImageView on every pause, so
	 * most code checks it for null before use.
	 */
	private 	MyViewPager mViewPager;
	private 	MyPagerAdapter mPageAdapter;
	/**
	 * Kept so destroyImageView can remove from the common container the same listener that
	 * createImageView added.
	 */
	private 	View.OnLayoutChangeListener mLayoutListener;
	/**
	 * Non-null only between onResume and onPause; onPause unregisters it and clears the field.
	 */
	private     BroadcastReceiver mReceiver;
	private     PhoneStateListener mPhoneStateListener;
	private     Handler     mHandler;
	/**
	 * Cleared by PrevPage.waitForResult and set by any data broadcast, so a TIMEOUT_MSG that
	 * arrives after a reply does nothing.
	 */
	boolean     mResponceOK;
	/**
	 * The page most recently told onPageSelected, so it can get onPageUnselected when another page
	 * is chosen or the pager is torn down.
	 */
	BasePage    mCurrentPage = null;
	/**
	 * True while the pager's scroll state is anything other than 0, the idle state.
	 */
	boolean		mIsScroll = false;
	private     SlidingTab mSlidingTab;
	private     GlowPadView mGlowPadView;
	/**
	 * True while a finger holds the glow pad; the periodic ping skips the pad while it is set.
	 */
	private     boolean 	mGlowPadGrabbed;
	private     ArrayList<Post> mPosts;
	/**
	 * Backs the pager adapter one to one: an optional PrevPage first, then a DataPage or VideoPage
	 * per post, then an optional NextPage. A pager position is used directly as an index here and
	 * as the base of view ids.
	 */
	private     ArrayList<BasePage> mPages = new ArrayList<BasePage>();
	private     AlertDialog mFeedEmptyDlg;
	/**
	 * Set while the double-tap like animation runs; MyViewPager drops every touch until the
	 * animation ends.
	 */
	boolean     mAnimationPlayed = false;
	//pin asyn task
    private 	UpdateGIFImageURLThread mUpdateGIFImageURLThread;
    private 	ProgressDialog mUpdateGIFImageDialog;
	private     boolean mFullScreen;
	/**
	 * Message codes handled by MyHandler.
	 */
	private     static final int TIMEOUT_MSG = 0;
	private     static final int TRY_AGAIN_MSG = 2;
	/**
	 * A data request fails after 10 seconds without a reply; each heartbeat broadcast restarts
	 * this wait.
	 */
	private     static final int DATA_TIMEOUT = 10000;
	/**
	 * Delay before retrying when the only page is a placeholder and there is no network.
	 */
	private     static final int TRY_AGAIN_TIMEOUT = 60000; // 1 Minute
	int         mIndex;
	/**
	 * Set when the search box gets focus and cleared on the keyboard's back key; while set,
	 * DataPage.onPageSelected leaves focus on the search box.
	 */
	boolean     mKeyboardUp;	
	/**
	 * Pixel size of the like bitmap, measured once in onCreate and used to centre the like
	 * animation on the picture.
	 */
	int         mLikeAnimWidth;
	int         mLikeAnimHeight;
    @Override
	protected void onCreate( Bundle savedInstanceState ) 
	{
		// Disables the keyguard through a new KeyguardLock so the activity can be used without
		// unlocking first.
		super.onCreate( savedInstanceState );
		GoogleAnatytics.getInstance().onCreate(this);
		KeyguardManager km = ( KeyguardManager ) getSystemService( Context.KEYGUARD_SERVICE );
		final KeyguardManager.KeyguardLock kl = km.newKeyguardLock( "keyguard" );
		kl.disableKeyguard();
		
		// The fullscreen preference is read only here and remembered in mFullScreen, since the
		// window flag is set before the content view; onResume compares it with the current
		// preference and restarts the activity when they differ.
		if(Pref.getPrefBoolean("enable_fullscreen"))
		{
			mFullScreen = true;
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// Layout is chosen by API level: activity_main from Honeycomb on, activity_main_old before
		// it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			setContentView( R.layout.activity_main );
		else
			setContentView( R.layout.activity_main_old );
		// The handler has to exist before initGlowPad, which starts the repeating ping through
		// pingGlowPad on this handler.
		mHandler = new MyHandler();
		mGlowPadView = (GlowPadView) findViewById(R.id.glow_pad_view);
		// Each of the glow pad and the sliding tab is set up only if the chosen layout contains
		// it.
		if(mGlowPadView != null)
			initGlowPad();
		mSlidingTab = (SlidingTab) findViewById(R.id.sliding_tab);
		if(mSlidingTab != null)
			initSlidingTab();
		initEditBox();
		BitmapDrawable d = ((BitmapDrawable)getResources().getDrawable(R.drawable.like_double_tap_big));
		mLikeAnimWidth = d.getBitmap().getWidth();
		mLikeAnimHeight = d.getBitmap().getHeight();
		// First run is detected by a missing InstallDate; the date is stored before the event is
		// sent, so later runs skip this block.
		String  installDate = Pref.getPrefString("InstallDate");
		if(installDate == null)
		{
			// Formats today as four-digit year, two-digit month and two-digit day separated by
			// dashes; the same string is sent with search analytics events later.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		    installDate=simpleDateFormat.format(new Date());
			Pref.setPrefString("InstallDate", installDate);
			try
			{
				// The FirstRun event carries the app's version name and the install date; if the
				// package lookup fails only the stack trace is printed and the date stays stored.
				String version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
				Logger.l("OnCreate - send GA FirstRun event version = " + version + " date = " + installDate);
				GoogleAnatytics.getInstance().trackEvent("FirstRun", version, installDate, 1L);
			}
			catch(PackageManager.NameNotFoundException e) {e.printStackTrace();}
		}
	}
	/**
	 * Wires the search box: focus tracking for mKeyboardUp, the keyboard's search action, a tap on
	 * the right-hand icon, and the keyboard back key.
	 */
	private void initEditBox()
	{
		mEditText = (ExtEdit)findViewById(R.id.editSearch);
		mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
		    public void onFocusChange(View v, boolean hasFocus) 
		    {
		    	if(hasFocus)
		    	{
		    		mKeyboardUp = true;
		    		GoogleAnatytics.getInstance().trackEvent("searchBox", "focus", "click", 1L);
		    	}
		    }
		});
		mEditText.setOnEditorActionListener(new EditText.OnEditorActionListener()
		{
			  @Override
			  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			  {
				boolean handled = false;
			    // Only the keyboard's search action is consumed; any other action returns false
			    // and gets default handling.
			    if (actionId == EditorInfo.IME_ACTION_SEARCH) 
			    {
			    	performSearch();
			    	handled = true;
			    }
			    return handled;
			  }
		});
		mEditText.setOnTouchListener(new View.OnTouchListener() 
		{
		    @Override
		    public boolean onTouch(View view, MotionEvent motionEvent) 
		    {
		        final int DRAWABLE_LEFT = 0;
		        final int DRAWABLE_TOP = 1;
		        final int DRAWABLE_RIGHT = 2;
		        final int DRAWABLE_BOTTOM = 3;
		        EditText edit = (EditText)view;
		        // A finger lifted to the right of width minus right padding minus the right icon's
		        // width counts as a tap on that icon. With width 600, padding 20 and a 48-pixel
		        // icon, any x above 532 starts a search. The layout has to give the box a right
		        // compound drawable, since entry 2 is read without a null check.
		        if(motionEvent.getAction() == MotionEvent.ACTION_UP) 
		        {
		            if(motionEvent.getX() > view.getWidth() - view.getPaddingRight() - 
		            		edit.getCompoundDrawables()[DRAWABLE_RIGHT].getIntrinsicWidth())
		            {
		            	performSearch();
		            }
		        }
		        // Returning false lets the EditText go on to handle the touch, for example to
		        // place the cursor.
		        return false;
		    }
		});
		mEditText.setKeyImeChangeListener(new ExtEdit.KeyImeChange()
		{
		@Override
		public boolean onKeyIme(int keyCode, KeyEvent event) 
		{
		   // Back from the keyboard clears mKeyboardUp; half a second later the overlays are
		   // repositioned and focus leaves the box.
		   if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
		   {
		    Logger.l("onKeyIme back");
		    mKeyboardUp = false;
		    mHandler.postDelayed(new Runnable() 
		    {
				@Override
				public void run() 
				{
				    ViewGroup common = (ViewGroup) findViewById(R.id.common);
	        		updateTopPos(common);
	        		mEditText.clearFocus();		
				}
		    }, 500);
		   }
		   return true;
		   }
		 });
	}
	/**
	 * Opens a web search for the typed text and closes the lock screen; empty text does nothing.
	 */
	private void performSearch() 
    {
    	// Perform action on key press
    	Logger.l("search!!!");
    	EditText editText=(EditText)findViewById(R.id.editSearch);
    	String text = editText.getText().toString();
    	if(!text.isEmpty())
    	{
    		// The window stops showing over the keyguard and asks for it to be dismissed, so the
    		// browser opens on an unlocked device.
    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    		// Uri.encode escapes the query, so "red cat" becomes "red%20cat".
    		String url = "http://www.google.com/search?q=" + Uri.encode(text);
    		Logger.l("search = " + url);
    		Uri uriUrl = Uri.parse(url);
        	Intent launchBrowser = new Intent("android.intent.action.VIEW", uriUrl);
        	// A new task is required because the browser is started from the application context
        	// rather than from this activity.
        	launchBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
        	launchBrowser.putExtra("com.android.browser.application_id", getPackageName());
        	getApplicationContext().startActivity(launchBrowser);		
        	GoogleAnatytics.getInstance().trackEvent("searchBox", "search", Pref.getPrefString("InstallDate"), 1L);
        	finish();
    	}
    }
	
	public void onWindowFocusChanged (boolean hasFocus)
	{
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		GoogleAnatytics.getInstance().onDestroy();
		// Takes a fresh KeyguardLock and asks again for the keyguard to be disabled.
		KeyguardManager km = ( KeyguardManager ) getSystemService( Context.KEYGUARD_SERVICE );
		final KeyguardManager.KeyguardLock kl = km.newKeyguardLock( "keyguard" );
		kl.disableKeyguard();
		Logger.l( "onDestroy" );
	}

	@Override
	protected void onResume() 
	{
		Logger.l( "OnResume" );	
		super.onResume();
		// The access token lives in the private preferences file named after the package; without
		// it nothing is loaded and the splash screen handles setup.
		SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		mIndex = 0;
        if ( !prefs.contains( "access_token" ) ) 
        {
            final Intent intent = new Intent( this, SplashActivity.class );
            // Request code 0 is what onActivityResult checks to decide whether to stop the service
            // and exit.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult( intent, 0 );
        } 
        else 
        {
        	// Builds the action buttons and the pages from stored data before listening for new
        	// data from the service.
        	initActionButton();
        	loadCurrent();
            // Replies from KeepAliveService arrive as ACTION_MAIN broadcasts told apart by their
            // extras. new_data, next_data and prev_data are checked in that order and only the
            // first non-empty one is acted on. Each sets mResponceOK and cancels TIMEOUT_MSG
            // before reloading, so a pending timeout cannot fire for a request that already
            // succeeded.
            final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
            mReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive( Context context, Intent intent ) {
                	String msg_for_me = intent.getStringExtra("new_data");
                	if(msg_for_me != null && !msg_for_me.isEmpty())
                	{
                		Logger.l("new data is downloaded!!!");
                		mResponceOK = true;
                		mHandler.removeMessages(TIMEOUT_MSG);
                		loadCurrent();
                	}
                	else
                	{
                		String next_data = intent.getStringExtra("next_data");
                    	if(next_data != null && !next_data.isEmpty())
                    	{
                    		Logger.l("next data is downloaded!!!");
                    		mHandler.removeMessages(TIMEOUT_MSG);
                    		mResponceOK = true;
                    		loadNext();
                    	}
                    	else
                    	{
                    		String prev_data = intent.getStringExtra("prev_data");
                    		if(prev_data != null && !prev_data.isEmpty())
                    		{
                        		Logger.l("prev data is downloaded!!!");
                        		mResponceOK = true;
                        		mHandler.removeMessages(TIMEOUT_MSG);
                        		loadPrev();
                    		}
                    		else
                    		{
                                // Heartbeat and error_login are checked only when no data extra is
                                // present, and both can act on the same broadcast. A heartbeat
                                // restarts the 10-second timeout; error_login opens LoginActivity.
                                String heartbeat = intent.getStringExtra("heartbeat");
                                if(heartbeat != null && !heartbeat.isEmpty())
                                {
                                	Logger.l("heartbeat received - reset timer");
                                	mHandler.removeMessages(TIMEOUT_MSG);
                                	mHandler.sendEmptyMessageDelayed(TIMEOUT_MSG, DATA_TIMEOUT);
                                }
                                String error = intent.getStringExtra("error_login");
                                if(error != null && !error.isEmpty())
                                {
                                    Intent in = new Intent(getApplicationContext(), LoginActivity.class);
                                    startActivity(in);   
                                }
                    		}
                    	}
                	}
                }
            };
            // Registered here and unregistered in onPause, so broadcasts are handled only while
            // the activity is resumed.
            registerReceiver(mReceiver,intentFilter);
            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            // The rest of the setup runs only while the screen is on.
            if(pm.isScreenOn())
            {
            	boolean fullScreen = Pref.getPrefBoolean("enable_fullscreen");
            	// If the fullscreen preference changed since onCreate, a new instance is started
            	// and this one finishes, because the fullscreen flag can only be applied in
            	// onCreate.
            	if(mFullScreen != fullScreen)
            	{
            		startActivity(new Intent(this, MainActivity.class));
            		finish();
            	}
            	else
            	{
	    	    	GoogleAnatytics.getInstance().trackPage("/lockscreen/page");
	            	// A single ping 100 ms after resume; the repeating four-second ping was
	            	// started in onCreate.
	            	mHandler.postDelayed(new Runnable() 
	            	{
						@Override
						public void run() 
						{
							if(mGlowPadView != null)
							{
								mGlowPadView.ping();
							}
							
						}
	            	}, 100);
	            	// Checks the call state right after registering, so an ongoing call closes the
	            	// lock screen at once.
	            	registerCallStateListener();
            	}
            }
        }
	}
	@Override
	protected void onPause() 
	{
		Logger.l("onPause");
		// Undoes everything onResume and the pages set up, so the next onResume starts from a
		// clean state.
		super.onPause();
		if(mReceiver != null)
		{
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		unregisterCallStateListener();
        // A running GIF URL update is cancelled and its progress dialog dismissed so neither
        // outlives the pause.
        if(mUpdateGIFImageURLThread != null)
        {
            mUpdateGIFImageURLThread.cancel();
            mUpdateGIFImageURLThread = null;
        }
        if(mUpdateGIFImageDialog != null)
        {
        	mUpdateGIFImageDialog.dismiss();
        	mUpdateGIFImageDialog = null;
        }
        if(mFeedEmptyDlg != null)
        {
        	mFeedEmptyDlg.dismiss();
        	mFeedEmptyDlg = null;
        }
        // Clears every pending message and runnable on the handler: timeouts, retries, delayed
        // focus changes and the repeating glow pad ping, which onResume does not restart.
        mHandler.removeCallbacksAndMessages(null);
        // Drops the pager and its pages; the next onResume rebuilds them through loadCurrent.
        destroyImageView();
	}
	@Override
	public void onBackPressed() 
	{
		// Back is only logged; super is not called, so pressing back leaves the activity in place.
		Logger.l("OnBackPressed");
	}
	
	/**
	 * Positions the glow pad, the like animation and the search box relative to the current page's
	 * picture, which is treated as square by using its width as its height. It finds the picture
	 * by id current item plus BASE_PIC_RS and does nothing while the picture's top is above the
	 * screen. Example: picture top 200, width 720, glow pad top 100 and display height 1280 give a
	 * top of 200 + 720 - 100 = 820 and a centre of 820 + (1280 - 200 - 720) / 2 = 1000.
	 */
	private void updateTopPos(View container)
	{
		if(mViewPager != null)
		{
			 int n = mViewPager.getCurrentItem();
			 ImageView pic = (ImageView)container.findViewById(n + BASE_PIC_RS);
		     if(mGlowPadView != null && pic != null)
		     {
		    	 int loc[] = new int[2];
		    	 pic.getLocationOnScreen(loc);
		    	 Logger.l("updateTopPos = " + Integer.toString(loc[1]));
		    	 if (loc[1] >= 0)
		    	 {
		    		 int pos = loc[1] + pic.getWidth();
		    		 int glowloc[] = new int[2];
		    		 mGlowPadView.getLocationOnScreen(glowloc);
		    		 pos -= glowloc[1];
		    		 Display display = getWindowManager().getDefaultDisplay(); 
		    		 int dispHeight = display.getHeight();
		    		 int center = pos + (dispHeight - loc[1] - pic.getWidth()) / 2;
		    		 Logger.l(String.format("Set top location[1] = %d pos=%d mGlowPadView.getHeight() =%d", loc[1], pos, mGlowPadView.getHeight()));
		    		 mGlowPadView.SetTopY(pos);
		    		 mGlowPadView.SetCenterY(center);
		    		 Rect rect = new Rect();
		    		 Window window = getWindow();
		    		 window.getDecorView().getWindowVisibleDisplayFrame(rect);
		    		 // The top of the visible frame is the status bar height; the overlays sit in
		    		 // a FrameLayout measured below it, so it is subtracted from screen
		    		 // coordinates.
		    		 int statusBarHeight = rect.top;
		    		ImageView v = (ImageView)findViewById(R.id.like_animation);
		    		if(v != null)
		    		{
			    		FrameLayout.LayoutParams rel_btn = new FrameLayout.LayoutParams(
		                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			    		// Centres the like animation on the picture. With top 200, status bar 50,
			    		// width 720 and animation height 200 the margin is 200 - 50 + 360 - 100 =
			    		// 410.
			    		rel_btn.topMargin = loc[1] - statusBarHeight + pic.getWidth() / 2 - mLikeAnimHeight / 2;  
			    		rel_btn.leftMargin = loc[0] + pic.getWidth() / 2 - mLikeAnimWidth / 2;
			    		// This runs on every layout of common: params set again unchanged would ask
			    		// for yet another layout, one each frame.
			    		FrameLayout.LayoutParams old = (FrameLayout.LayoutParams)v.getLayoutParams();
			    		if(old.topMargin != rel_btn.topMargin || old.leftMargin != rel_btn.leftMargin)
			    			v.setLayoutParams(rel_btn);
		    		}
		    		else
		    		{
		    			Logger.l("animation view = null!!!");
		    		}
		    		View searchBox = findViewById(R.id.searchBox);
		    		if(searchBox != null)
		    		{
		    			FrameLayout.LayoutParams par = (FrameLayout.LayoutParams)searchBox.getLayoutParams();
		    			// Puts the search box's bottom edge on the picture's bottom edge. With top
		    			// 200, width 720, box height 80 and status bar 50 the margin is 790;
		    			// params are only set again when the margin or gravity changed, for the
		    			// same reason given above.
		    			int top = loc[1] + pic.getWidth() - searchBox.getHeight() - statusBarHeight;
		    			if(par.topMargin != top || par.gravity != Gravity.TOP)
		    			{
		    				par.setMargins(0, top, 0, 0);
		    				par.gravity = Gravity.TOP;
		    				searchBox.setLayoutParams(par);
		    			}
		    		}
		    	 }
		    }
		}
	}
	/**
	 * loadNext, loadPrev and loadSelected each use a new DataManager to fill mPosts and then
	 * rebuild every page through createPages, which also reads the manager's next URL and selected
	 * item.
	 */
	private void loadNext()
	{
		Logger.l("loadNext");
		DataManager mgr = new DataManager();
		mPosts = mgr.loadNext(this);
		createPages(mgr);	
	}
	private void loadPrev()
	{
		Logger.l("loadPrev");
		DataManager mgr = new DataManager();
		mPosts = mgr.loadPrev(this);
		createPages(mgr);
	}
	private void loadSelected(String selected)
	{
		Logger.l("loadPrev");
		DataManager mgr = new DataManager();
		mPosts = mgr.LoadFileName(this, selected);
		createPages(mgr);
	}
	/**
	 * With a live pin the feed is replaced by one pinned page with no neighbours; otherwise the
	 * current data set is loaded. mCurrentPage is cleared first so the old page is not told it was
	 * unselected.
	 */
	private  void loadCurrent()
	{
		Logger.l("loadCurrent");
		mCurrentPage = null;
		DataManager mgr = new DataManager();
		String pinned = getPinnedGIF();
		if(!pinned.isEmpty())
		{
			mPages.clear();
			Post post = mgr.loadPin(this, pinned);
			// The pinned page gets -1 as its next shake value, the same value the placeholder
			// pages return.
			DataPage page = post.mIsVideo ? (new VideoPage(post, -1)) : (new DataPage(post, -1));
			page.SetPinPage();
			mPages.add(page);
			createImageView();
			if(mViewPager != null)
			{
				mPageAdapter.notifyDataSetChanged();
				// updateUI on a data page runs its onPageSelected, which here takes the place of
				// the pager's page change callback.
				page.updateUI();
			}
			loadNewGIF();
		}
		else
		{
			mPosts = mgr.loadCurrentData(this);
			createPages(mgr);
		}
	}
	/**
	 * Opens the app whose package is named below, or its website in a browser if that app is not
	 * installed; only the app branch finishes this activity.
	 */
	private void runInstagram()
	{
		Intent iIntent = getPackageManager().getLaunchIntentForPackage("com.instagram.android");
		if(iIntent == null) // if Instagram app not found
		{
			//	run web browser
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com")); 
			startActivity(i); 
		}
		else
		{
			//find if we are under lock screen?
			KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);    
			// When the keyguard is restricting input, the window asks to dismiss it, show over it
			// and turn the screen on, so the launched app is visible straight away.
			if(myKM.inKeyguardRestrictedInputMode()) 
			{
				final Window window = getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
				window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
				window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);			
			}
			iIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(iIntent);
			finish();
		}
	}
	/**
	 * Rebuilds mPages from mPosts and refreshes the pager. If there are no posts and the manager
	 * reports an empty feed, only a dialog is shown and the existing pages stay as they were.
	 */
	private void createPages(DataManager mgr)
	{
		Logger.l("CreatePages");
		int shift = 0;
		if(mPosts.size() == 0 && mgr.noDataInFeed())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.no_photos_text)
			.setTitle(R.string.no_photos_title)
			.setIcon(R.drawable.ic_launcher);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
			{
		           public void onClick(DialogInterface dialog, int which) 
		           {
		        	   runInstagram();
		           }
		       });		
			builder.setNegativeButton("Cancel", null);
			mFeedEmptyDlg = builder.create();
			mFeedEmptyDlg.show();
			// Called after show, so outside taps and back do not close the dialog; only its two
			// buttons do.
			mFeedEmptyDlg.setCancelable(false);
		}
		else
		{
			mPages.clear();
			// With history present a PrevPage takes position 0 and every data page moves up by
			// one, which shift records.
			if (!DataManager.historyEmpty())
			{
				PrevPage pp = new PrevPage();
				mPages.add(0,pp);
				shift = 1;
			}
			// A random permutation of post indexes. Each page stores the shuffled index of the
			// slot after it, wrapping at the end, plus shift. Example with three posts, shuffle
			// [2, 0, 1] and shift 1: the pages get 1, 2 and 3.
			ArrayList<Integer> shuffle = new ArrayList<Integer>();
			for(int i = 0; i < mPosts.size(); i++)
				shuffle.add(new Integer(i));
			Collections.shuffle(shuffle);
			if(mPosts != null)
			{
				int i = 0;
				// The last data page is marked last only when history is empty or a next URL
				// exists; otherwise -1 matches no page. The first-page mark wins when both apply
				// to a single page.
				int lastIndex = DataManager.historyEmpty() || !mgr.getNextUrl(this).isEmpty() ? mPosts.size() - 1 : -1;
				Iterator<Post> it = mPosts.iterator();
				while(it.hasNext())
				{
					Post p = it.next();
					int nextShake = shuffle.get((i + 1) % shuffle.size()).intValue() + shift;
					DataPage page = p.mIsVideo ? (new VideoPage(p, nextShake)) : (new DataPage(p, nextShake));
    					if(i == 0 && shift == 1)
    						page.SetFirstPage();
    					else if(i == lastIndex)
    						page.SetLastPage();
					mPages.add(page);
					i++;
				}
			}
			// A NextPage is appended when there are no posts or the manager has a next URL to
			// fetch.
			if(mPosts == null || mPosts.size() == 0 || !mgr.getNextUrl(this).isEmpty())
			{
				NextPage page = new NextPage();
				mPages.add(page);
			}
			createImageView();
			if(mViewPager != null)
			{
				// The selected item from the manager is moved by shift. Example: item 2 with a
				// PrevPage gives position 3.
				int index = mgr.getSelectedItem() + shift;
				mPageAdapter.notifyDataSetChanged();
				// Moves without animation. The page is then selected directly, since the pager
				// sends no page change callback when its current item stays the same.
				mViewPager.setCurrentItem(index, false);
				if(index >= 0 && mPages != null && mPages.size() > index)
				{
					mCurrentPage = mPages.get(index);
					mPages.get(index).onPageSelected();
				}
			}
			loadNewGIF();
		}
	}
	/**
	 * Colours the likes count of the current page: LIKE_COLOR when the user likes the post, white
	 * otherwise. The page root is found by id current item plus BASE_FRAME_RS.
	 */
	private void updateLike(Post post)
	{
		View page = findViewById(mViewPager.getCurrentItem() + BASE_FRAME_RS);
		TextView  view = page == null ? null : (TextView)page.findViewById(R.id.likes);
		if(view != null)
			view.setTextColor(post.mUserLikes ? LIKE_COLOR : 0xffffffff);
	}
	private void showUI()
	{
		findViewById(R.id.common).setVisibility(View.VISIBLE);
	}
	/**
	 * Creates the pager and adapter only when there is none; later calls just let
	 * notifyDataSetChanged rebuild the pages.
	 */
	private void createImageView()
	{
		Logger.l("createImageView");
		ViewGroup common = (ViewGroup) findViewById(R.id.common);
		if(mViewPager == null)
		{
    			mViewPager = new MyViewPager(this);
    			mViewPager.setPageMargin(3);
			mViewPager.setPageMarginDrawable(R.color.white);
    			mPageAdapter = new MyPagerAdapter();
    			mViewPager.setAdapter(mPageAdapter);
    			mViewPager.setOnPageChangeListener(new MyPageListener());
    			// The pager is inserted as child 0 so the other children of common draw above it;
    			// destroyImageView relies on that index when it removes it.
    			common.addView(mViewPager, 0);
    			// Every layout pass of the common container repositions the overlays against the
    			// current picture.
    			common.addOnLayoutChangeListener(mLayoutListener = new View.OnLayoutChangeListener(){
    	             
    	            @Override
    	            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) 
    				{
    	            	Logger.l("OnLayoutChange");
            			ViewGroup common = (ViewGroup)findViewById(R.id.common);
            			updateTopPos(common);
    	            }
    	        });
		}
	}
	/**
	 * Shows a short toast whose top-left corner sits at the current picture's left and bottom
	 * edges; without a picture in the layout the toast uses its default position.
	 */
	void ShowTooltip(int id)
	{
		ImageView pic = (ImageView)findViewById(R.id.current_pic);
		if(pic != null)
		{
			int leftOffset = pic.getLeft();
			Toast t = Toast.makeText(getApplicationContext(), id, Toast.LENGTH_SHORT);
	        t.setGravity(Gravity.TOP, leftOffset, pic.getBottom());
			t.show();
		}
		else
			Toast.makeText(getApplicationContext(), id, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Tears down the pager after telling the current page it was unselected. Removing child 0
	 * relies on createImageView having inserted the pager there; System.gc is then requested to
	 * reclaim page bitmaps.
	 */
	private void destroyImageView()
	{
		Logger.l("destroyImageView");
		if(mViewPager != null)
		{
			Logger.l("destroyPager");
			if(mCurrentPage != null)
				mCurrentPage.onPageUnselected();
			ViewGroup common = (ViewGroup) findViewById(R.id.common);
			common.removeViewAt(0);
			common.removeOnLayoutChangeListener(mLayoutListener);
			mViewPager = null;
			mPageAdapter = null;
			mPosts = null; 
			System.gc();
		}
	}
	/**
	 * Resets the new image counter, possibly pruning stored files, and makes the common container
	 * visible.
	 */
	private void loadNewGIF()
	{
		checkNewGIFNotification();
		showUI();
	}
	/**
	 * Page views get ids from their pager position: the root frame is 1000 plus position and the
	 * picture is 2000 plus position, so position 3 gives 1003 and 2003. The two ranges stay apart
	 * while there are fewer than 1000 pages.
	 */
	private static final int BASE_FRAME_RS = 1000;
	private static final int BASE_PIC_RS = 2000;  
	private static final int  LIKE_COLOR = 0xff17B5EF;
	ExtEdit mEditText;
	/**
	 * Wires the pin, refresh and settings buttons. The pin button's tag holds whether a pin is
	 * active; it starts as false with the disabled icon, and updatePinButton keeps it current
	 * afterwards.
	 */
	private void initActionButton()
	{
		ImageView button = (ImageView)findViewById(R.id.pin);
		button.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				Boolean isPinned = (Boolean)view.getTag();
				// A click asks for the opposite of the current pin state.
				onPin(!isPinned);
			}
		});
		button.setImageResource(R.drawable.pin_disable);
		button.setTag(false);
		findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				if(mViewPager != null)
				{
					int n = mViewPager.getCurrentItem();
	        		  if(mPages != null)
	      			  {
	        			  // Refresh goes to whatever page is current, so placeholders do nothing
	        			  // and data pages run their own refresh.
	        			  mPages.get(n).refresh();
	      			  }				
				}
			}
		});
		findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				GoogleAnatytics.getInstance().trackPage("/lockscreen/settings");
				// The keyguard is dismissed before settings open, so settings appear on an
				// unlocked device.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            	Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
            	startActivity(intent);
			}
		});
	}
	/**
	 * Sets the pin button's icon and tag from the stored pin_gif value. It checks only whether a
	 * value is stored, not the 24-hour age that getPinnedGIF applies.
	 */
	private void updatePinButton()
	{
		Logger.l("updatePinButton");
		ImageView button = (ImageView)findViewById(R.id.pin);
		SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		String url = prefs.getString("pin_gif", "");
		if (TextUtils.isEmpty(url)) 
		{
			Logger.l("updatePinButton set tag false");
			button.setTag(false);
			button.setImageResource(R.drawable.pin);
		}
		else
		{
			Logger.l("updatePinButton set tag true - pinned");
			button.setTag(true);
			button.setImageResource(R.drawable.pin_pinned);
		}
	}
	/**
	 * Maps glow pad targets, by their drawable resource, to unlock, camera and the app action. The
	 * grab flag pauses pings while held, and release pings at once.
	 */
	private void initGlowPad()
	{
		mGlowPadView.setOnTriggerListener(
                new GlowPadView.OnTriggerListener() 
                    {
					    public void onGrabbed(View v, int handle) 
					    {
						mGlowPadGrabbed = true;
					     }
					    public void onReleased(View v, int handle) 
					    {
						mGlowPadGrabbed = false;
						if(mGlowPadView != null)
							mGlowPadView.ping();
					}
    				    public void onTrigger(View v, int target) 
    				    {
		    			if( mGlowPadView != null )
		    			{
		    	    		int resId = mGlowPadView.getResourceIdForTarget(target);
		    	    		switch(resId)
		    	    		{
			    	    		case R.drawable.ic_item_google:
			    	    			onOpen();
			    	    			break;
			    	    			
			    	    		case R.drawable.ic_item_camera:
			    	    			onCamera();
			    	    			break;
			    	    			
			    	    		case R.drawable.ic_item_instagram:
			    	    			OnInstagram();
		    	    				break;
		    	    		}
		    			}
				    } 
		    			public void onFinishFinalAnimation() 
		    			{
		    			}
		                public void onGrabbedStateChange(View v, int handle) {
		    			}
                    });
    			mGlowPadView.setShowTargetsOnIdle(false);
    			// The glow pad's own layout changes also reposition the overlays, since
    			// updateTopPos measures against the pad's position.
    			mGlowPadView.addOnLayoutChangeListener(new View.OnLayoutChangeListener(){
    	             
    	            @Override
    	            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) 
    				{
    	            	Logger.l("OnGlowLayoutChange");
            			ViewGroup common = (ViewGroup)findViewById(R.id.common);
            			updateTopPos(common);
    	            }
    	        });
            	pingGlowPad();
	}
	/**
	 * Pings the glow pad every four seconds unless it is being held. Each run posts the next, so
	 * the loop continues until onPause clears the handler.
	 */
	private void pingGlowPad()
	{
		mHandler.postDelayed(new Runnable() 
    	{
			@Override
			public void run() 
			{
				if(!mGlowPadGrabbed)
					mGlowPadView.ping();
				pingGlowPad();
			}
    	}, 4000);
	}
	/**
	 * Left handle unlocks. Right handle cycles the ringer: normal goes to vibrate, and silent or
	 * vibrate goes back to normal. After a change the right handle's hint and icons are refreshed.
	 */
	private void initSlidingTab()
	{
		mSlidingTab.setLeftHintText(R.string.unlock);
    	mSlidingTab.setLeftTabResources(
                R.drawable.ic_jog_dial_unlock,
                R.drawable.jog_tab_target_green,
                R.drawable.jog_tab_bar_left_answer,
                R.drawable.jog_tab_left_answer);
    	mSlidingTab.setRightTabResources(
                R.drawable.ic_jog_dial_sound_on,
                R.drawable.jog_tab_target_gray,
                R.drawable.jog_tab_bar_right_decline,
                R.drawable.jog_tab_right_decline);
	   mSlidingTab.setOnTriggerListener(new SlidingTab.OnTriggerListener() 
	   {
	    	public void onGrabbedStateChange(View v, int grabbedState) 
	    	{
	    	}
	    	public void onTrigger(View v, int whichHandle) 
	    	{
		         switch(whichHandle) 
		         {
			           // unlock screen case
			           case SlidingTab.LEFT_HANDLE:
			        	   onOpen();
			        	   break;
			           // sound on/off conse
			           case SlidingTab.RIGHT_HANDLE:

			        	   AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			        	   
			        	   switch(am.getRingerMode())
			        	   {
				        	   case AudioManager.RINGER_MODE_NORMAL:
				        		   am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
				        		   break;
				        	 
				        	   case AudioManager.RINGER_MODE_SILENT:
				        		   am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				        		   break;
				        	   case AudioManager.RINGER_MODE_VIBRATE:
				            		  am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				            	   break;
			        	   }
			        	   updateSlientSlider();
			        	   break;
		           }
		    }
       });
	   updateSlientSlider();
	}
	/**
	 * Normal ringer shows the sound-off hint with the sound icon; silent and vibrate both show the
	 * sound-on hint with the vibrate icon.
	 */
	private void updateSlientSlider()
	{
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		switch(am.getRingerMode())
 	   	{
	   		case AudioManager.RINGER_MODE_NORMAL:
	   			mSlidingTab.setRightHintText(R.string.sound_off);
	   			mSlidingTab.setRightTabResources(
		                R.drawable.ic_jog_dial_sound_on,
		                R.drawable.jog_tab_target_gray,
		                R.drawable.jog_tab_bar_right_decline,
		                R.drawable.jog_tab_right_decline);
	   			break;
     	 
	   		case AudioManager.RINGER_MODE_SILENT:
	   			mSlidingTab.setRightHintText(R.string.sound_on);
	   			mSlidingTab.setRightTabResources(
		                R.drawable.ic_jog_dial_vibrate_on,
		                R.drawable.jog_tab_target_yellow,
		                R.drawable.jog_tab_bar_right_decline,
		                R.drawable.jog_tab_right_decline);
	   			break;
	   		case AudioManager.RINGER_MODE_VIBRATE:
	   			mSlidingTab.setRightHintText(R.string.sound_on);
	   			mSlidingTab.setRightTabResources(
		                R.drawable.ic_jog_dial_vibrate_on,
		                R.drawable.jog_tab_target_yellow,
		                R.drawable.jog_tab_bar_right_decline,
		                R.drawable.jog_tab_right_decline);
	           	   break;
 	   	}
	}
	/**
	 * Listens for call state changes and also checks the current state at once.
	 */
	private void registerCallStateListener()
	{
		Logger.l("registerCallStateListener");
		mPhoneStateListener = new PhoneStateListener() 
		{
			@Override
			public void onCallStateChanged(int state, String incomingNumber) 
			{
				checkCallState(state);
			}
		};
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		checkCallState(tm.getCallState());
	}
	/**
	 * Any state other than idle, ringing or in a call, dismisses the keyguard, starts
	 * DummyActivity and finishes the lock screen.
	 */
	private void checkCallState(int state)
	{
		if(state != TelephonyManager.CALL_STATE_IDLE)
		{
			Logger.l("in call - finish lock screen");
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        	Intent intent = new Intent(this, DummyActivity.class);
        	startActivity(intent);
        	finish();
		}
	}
	/**
	 * Stops call updates by listening with LISTEN_NONE; the field is kept, so a second call
	 * repeats the same request.
	 */
	private void unregisterCallStateListener()
	{
		if(mPhoneStateListener != null)
		{
			Logger.l("unregisterCallStateListener");
			TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);			
		}
		
	}
	/**
	 * Unlock action: starts the home screen in a new task and finishes.
	 */
	private void onOpen()
	{
    	Intent startMain = new Intent(Intent.ACTION_MAIN);  
    	startMain.addCategory(Intent.CATEGORY_HOME);  
    	startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
    	startActivity(startMain);
    	finish();
	}
	/**
	 * Dismisses the keyguard and opens the still-image camera. If starting it throws, the
	 * exception is only logged and the lock screen stays open.
	 */
	private void onCamera()
	{
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        try 
        { 
        	GoogleAnatytics.getInstance().trackPage("/lockscreen/camera");
        	Intent intent = new Intent("android.media.action.STILL_IMAGE_CAMERA"); 
        	startActivity(intent);
        	finish(); 
        } catch ( Exception E ) 
        { 
        	Logger.l(E);
        }		
	}
	/**
	 * Lets the current page handle the app action, then resets and pings the glow pad so its
	 * targets return to the idle look.
	 */
	private void OnInstagram()
	{
		if(mViewPager != null)
		{
			int index = mViewPager.getCurrentItem();
			mPages.get(index).instagram();		
		}
		mGlowPadView.reset(true);
    	mGlowPadView.ping();
	}
	/**
	 * Passes the requested pin state to the current page; nothing happens while there is no pager.
	 */
	private void onPin(boolean isPinned)
	{
		if(mViewPager != null)
		{
			int index = mViewPager.getCurrentItem();
			mPages.get(index).pin(isPinned);		
		}
	}
	/**
	 * Frame layout that inflates activity_main into itself and logs whether a measure pass offers
	 * less height than the view already has. Example: current height 1200 and proposed 700 logs
	 * the keyboard as shown.
	 */
	public class MainSearchLayout extends FrameLayout {

		public MainSearchLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.activity_main, this);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
			final int actualHeight = getHeight();
			if (actualHeight > proposedheight) {
				Logger.l("Keyboard is shown");
			} else {
				Logger.l("Keyboard is hidden actual height = " + Integer.toString(actualHeight) + " proposed Height = " + 
						Integer.toString(proposedheight) + " heightMeasureSpec =" + heightMeasureSpec);
			}
		}

	}
	/**
	 * A positive new_gif_count is reset to zero and stored files are pruned. The message view is
	 * hidden in every case.
	 */
	private void checkNewGIFNotification()
	{
    	SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
    	int newGIFcount = prefs.getInt("new_gif_count", 0);
    	if(newGIFcount > 0)
    	{
    		prefs.edit().putInt("new_gif_count", 0).commit();
    		deleteOldestGIFs();
    	}
    	findViewById(R.id.new_gif_msg).setVisibility(View.GONE);
	}
	/**
	 * Shows the new image message with the count, for example "+5 New Images were added" for 5.
	 */
	private void notifyNewGIFs(int count)
	{
    	findViewById(R.id.new_gif_msg).setVisibility(View.VISIBLE);
		TextView text = (TextView)findViewById(R.id.text);
		text.setText("+" + count + " New Images were added");
	}
	/**
	 * Reads the pinned file before clearing it, then reloads the data set that contains that file
	 * so the feed reopens there. The name is null when no pin was stored.
	 */
	private void clearPinnedGIF()
	{
    	SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
    	String selected = prefs.getString("pin_gif", null);
    	SharedPreferences.Editor editor = prefs.edit();
		editor.putString("pin_gif", "");
		editor.putLong("pin_gif_time", 0l);
		editor.commit();
		loadSelected(selected);
	}
	/**
	 * Stores the file with the current time, which starts the 24-hour window read by getPinnedGIF;
	 * loadCurrent then shows only the pinned page.
	 */
	private void setPinnedGIF(String gif)
	{
    	SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("pin_gif", gif);
		editor.putLong("pin_gif_time", System.currentTimeMillis());
		editor.commit();
		loadCurrent();
	}
	/**
	 * Keeps every file named by a known post, whether picture, blur or photo, plus the pinned
	 * file. The remaining app files are sorted oldest first by modification time and deleted until
	 * 150 are left. Example: 160 candidates lose their 10 oldest.
	 */
	private void deleteOldestGIFs()
	{
    		LinkedList<File> gifs = new LinkedList<File>();
    		String pinnedGIF = getPinnedGIF();
    		HashSet<String> set = new HashSet<String>();
    		DataManager mgr = new DataManager();
    		ArrayList<Post> posts = mgr.getAllData(this);
    		if(posts != null)
    		{
    			Iterator<Post> it = posts.iterator();
    			while(it.hasNext())
    			{
    				Post p = it.next();
    				set.add(p.mFileName);
    				set.add(p.mBlurFileName);
    				set.add(p.mPhotoFileName);
    			}
    		}
        
    		for(String file : fileList())
    		{
    			// A file whose name appears in the pinned path is never a candidate.
    			if(pinnedGIF.contains(file))
    			{
    				continue;
    			}
    			File GIFFile = getFileStreamPath(file);
    			String path = GIFFile.getAbsolutePath();
    			// Post file names are compared with absolute paths, so they have to be stored as
    			// absolute paths to be kept.
    			if(set.contains(path))
    				continue;
    			gifs.add(GIFFile);
    		}
    		final int MAX_STORED_GIFS = 150;
    		if(gifs.size() > MAX_STORED_GIFS)
    		{
    			Logger.l("delete oldest pictures after update");
    		
    			Collections.sort(gifs, new Comparator<File>()
    					{
    	            public int compare(File o1, File o2) 
    	            {
    	               return (o1.lastModified()>o2.lastModified() ? 1 : (o1.lastModified() < o2.lastModified() ? -1:0));
    	            }
    					});
    		
    			while(gifs.size() > MAX_STORED_GIFS)
    			{
    				File toDelete = gifs.removeFirst();
    				Logger.l("delete: " + toDelete);
    				toDelete.delete();
    			}
    		}
	}
	/**
	 * Returns the pinned file only if it was pinned less than 24 hours ago, which is 24 × 3600 ×
	 * 1000 = 86,400,000 ms; an unset or expired pin gives "". It never returns null, so callers
	 * can call isEmpty directly.
	 */
	private String getPinnedGIF()
	{
    	SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
    	String url = prefs.getString("pin_gif", "");
    	if(!TextUtils.isEmpty(url))
    	{
    		final long MESURE_24_HOURS = 24 * 3600 * 1000;
    		long time = prefs.getLong("pin_gif_time", 0);
    		if( System.currentTimeMillis() - time < MESURE_24_HOURS )
    			return url;
    		// expired
    	}
    	return "";
	}
	/**
	 * TIMEOUT_MSG reaches the current page's onTimeOut only if no reply came since the request.
	 * TRY_AGAIN_MSG selects the single page again, and only when it is the only page, the offline
	 * placeholder case.
	 */
	public class MyHandler extends Handler
	{
		public void handleMessage(Message msg)
		{
	         switch (msg.what)
	         {
	         	case TIMEOUT_MSG:
	         		if(!mResponceOK)
	         		{
	         			if(mPages != null && mViewPager != null)
	         			{
	         				mPages.get(mViewPager.getCurrentItem()).onTimeOut();
	         			}
	         		}
	         		break;
		        case TRY_AGAIN_MSG:
		             	if(mPages != null && mPages.size() == 1)
		             	{
		             		mPages.get(0).onPageSelected();
		             	}
		             	break;
		        default:
		        	break;
	         }
		}
	}
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch(requestCode) {
            case 0:
                // Cancelling the splash screen ends the app: the activity finishes,
                // KeepAliveService is stopped and the process exits.
                if(resultCode == Activity.RESULT_CANCELED) {
                    finish();
                    Intent serviceIntent = new Intent(this, KeepAliveService.class);
                    stopService(serviceIntent);
                    System.exit(0);
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
	/**
	 * Contract between the pager adapter and the page kinds: placeholder pages that fetch content,
	 * and data pages that show a post.
	 */
	public interface BasePage
	{
		int  shake();
		Object instantiateItem(View collection, int position);
		boolean canScroll(boolean right, boolean up);
		void  like();
		void  pin(boolean isPin);
		void  instagram();
		void  onPageSelected();
		void  onPageUnselected();
		void  onTimeOut();
		void  updateUI();
		void  refresh();
		void  release();
		void  longClick();
	}
	/**
	 * Placeholder before the first post that shows a loading animation. Selecting it asks
	 * KeepAliveService for earlier content and arms the timeout; the prev_data broadcast then
	 * rebuilds the pages through loadPrev.
	 */
	public class PrevPage implements BasePage
	{
		@Override
		public int shake() {return -1;}
		@Override
		public Object instantiateItem(View collection, int position) 
		{
			// The view is added to the pager here and also returned, as the adapter uses the
			// returned object to match views.
			LayoutInflater inflater = (LayoutInflater) MainActivity.this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View v = inflater.inflate(R.layout.loading, null);
			ImageView waitView = (ImageView)v.findViewById(R.id.animationView);
			AnimationDrawable dr = (AnimationDrawable)waitView.getBackground();
			dr.start();
			((ViewPager) collection).addView(v,0);
			return v;
		}
		public void updateUI()
		{
			ImageView button = (ImageView)findViewById(R.id.pin);
			button.setImageResource(R.drawable.pin_disable);
		}
		/**
		 * Starts a 10-second wait: a reply broadcast sets mResponceOK and removes this message,
		 * otherwise the current page's onTimeOut runs.
		 */
		protected void waitForResult()
		{
			mResponceOK = false;
			mHandler.sendEmptyMessageDelayed(TIMEOUT_MSG, DATA_TIMEOUT);
		}
		@Override
		public boolean canScroll(boolean right, boolean up) {return true;}
		@Override
		public void like() 
		{
			Logger.l("Like should be disabled");
		}
		@Override
		public void pin(boolean isPin) 
		{
			Logger.l("Pin should be disabled");
		}
		@Override
		public void instagram()
		{
			Logger.l("instagram should be disabled (?)");
		}
		@Override
		public void onPageSelected() 
		{
			if(checkInternet())
			{
				Logger.l("startService ACTION_UPDATE_PREV_CONTENT");
				Intent intent = new Intent(MainActivity.this.getApplicationContext(), KeepAliveService.class);
		        intent.putExtra(KeepAliveService.ACTION, KeepAliveService.ACTION_UPDATE_PREV_CONTENT);
		        startService(intent);
		        waitForResult();
			    updateUI();
				mEditText.setVisibility(View.INVISIBLE);
			}
		}
		/**
		 * Offline, the pager moves off the placeholder to a neighbour, position 1 from position 0
		 * and n - 1 otherwise, and selects that page. When the placeholder is the only page, a
		 * retry is sent in one minute. Returns false after showing the connection tooltip.
		 */
		public boolean checkInternet()
		{
			if(!Post.isNetworkConnected(getApplicationContext()))
			{
				if(mPages != null && mViewPager != null)
     			{
     				if(mPages.size() > 1)
     				{
	     	     				int n = mViewPager.getCurrentItem();
	     	     				if(n == 0)
	     	     					mViewPager.setCurrentItem(1);
	     	     				else
	     	     					mViewPager.setCurrentItem(n - 1);
	     	     				mPageAdapter.notifyDataSetChanged();
	     	     				mPages.get(mViewPager.getCurrentItem()).onPageSelected();
     				}
     				else
     				{
     					Logger.l("PrevPage retry message send");
     					mHandler.sendEmptyMessageDelayed(TRY_AGAIN_MSG, TRY_AGAIN_TIMEOUT);
     				}
     			}
				Logger.l("Gesture PrevPage Check Internet tooltip");
				ShowTooltip(R.string.refresh_problem);
				return false;
			}
			return true;
		}
		@Override
		public void onPageUnselected()
		{
			// Leaving a placeholder asks the service to cancel its pending request.
			Logger.l("onPageUnselected() startService ACTION_CANCEL");
			Intent intent = new Intent(MainActivity.this.getApplicationContext(), KeepAliveService.class);
	        intent.putExtra(KeepAliveService.ACTION, KeepAliveService.ACTION_CANCEL);
	        startService(intent);
		}
		/**
		 * A timeout repeats the request. The tooltip is shown only when the network is up, since
		 * checkInternet already shows it when offline.
		 */
		@Override
		public void onTimeOut()
		{
			Logger.l("PrevPage onTimeOut()");
			onPageSelected();
			if(Post.isNetworkConnected(getApplicationContext()))
			{
				Logger.l("Gesture PrevPage timeout problem!");
				ShowTooltip(R.string.refresh_problem);
			}
			
		}
		@Override
		public void refresh()
		{
			
		}
		@Override
		public void release() {}
		@Override
		public void longClick() {}
	}
	/**
	 * Placeholder after the last post; it asks for the next content, greys the pin button and
	 * hides the search box, and the next_data broadcast rebuilds the pages through loadNext.
	 */
	public class NextPage extends PrevPage
	{
		@Override
		public void onPageSelected() 
		{
			if(checkInternet())
			{
				Logger.l("startService ACTION_UPDATE_NEXT_CONTENT");
				Intent intent = new Intent(MainActivity.this.getApplicationContext(), KeepAliveService.class);
		        intent.putExtra(KeepAliveService.ACTION, KeepAliveService.ACTION_UPDATE_NEXT_CONTENT);
		        startService(intent);
				ImageView button = (ImageView)findViewById(R.id.pin);
				button.setImageResource(R.drawable.pin_disable);
				mEditText.setVisibility(View.INVISIBLE);
				waitForResult();
			}
		}
	}
	/**
	 * Single page used while the whole feed reloads; the new_data broadcast rebuilds the pages
	 * through loadCurrent. Unlike the other placeholders it leaves the search box visible.
	 */
	public class RefreshPage extends PrevPage
	{
		@Override
		public void onPageSelected() 
		{
			if(checkInternet())
			{
				Logger.l("startService ACTION_UPDATE_CONTENT");
				Intent intent = new Intent(MainActivity.this.getApplicationContext(), KeepAliveService.class);
		        intent.putExtra(KeepAliveService.ACTION, KeepAliveService.ACTION_UPDATE_CONTENT);
		        startService(intent);
				ImageView button = (ImageView)findViewById(R.id.pin);
				button.setImageResource(R.drawable.pin_disable);
				waitForResult();
			}
		}
	}
	/**
	 * Page that shows one post: picture, blurred background, rounded author photo, likes, caption,
	 * and a comments side reached by a flip animation. Views and bitmaps are created in
	 * instantiateItem and dropped in release.
	 */
	public class DataPage implements BasePage
	{
		protected Post mPost;
		protected boolean mIsLastPage = false;
		protected boolean mIsFirstPage = false;
		protected int mNextShake;
		protected boolean mIsPin = false;
		protected ListView  mComments = null;
		protected RelativeLayout mFlipper = null;
		protected EditText  mEditComment = null;
		protected ImageView mPic = null;
		protected CommentsManager.CommentsAdapter mAdapter = null;
		protected View mPicContainer;
		protected FlipAnimator mFlipAnimator;
		protected Bitmap mBitmap;
		protected Bitmap mPhotoBitmap;	
		protected BitmapDrawable mBlur;
		/**
		 * Called by the adapter's destroyItem; recycles the three bitmaps and drops view
		 * references, so the page has to be instantiated again before it is shown.
		 */
		@Override
		public void release()
		{
			mPic = null;
			mEditComment = null;
			mComments = null;
			if(mAdapter != null)
			{
				mAdapter.release();
				mAdapter = null;
			}
			mFlipper = null;
			if(mPhotoBitmap != null)
				mPhotoBitmap.recycle();
			mPhotoBitmap = null;
			if(mBitmap != null)
				mBitmap.recycle();
			mBitmap = null;
			if(mBlur != null)
			{
				Bitmap bitmap = mBlur.getBitmap();
				if(bitmap != null)
					bitmap.recycle();
			}
			mBlur = null;
			System.gc();
		}
		DataPage(Post post, int shake)
		{
			mPost = post;
			mNextShake = shake;
		}
		public Post GetPost() {return mPost;}
		void SetLastPage() 
		{
			Logger.l("Gesture last page = true");
			mIsLastPage = true;
		}
		void SetFirstPage() 
		{
			mIsFirstPage = true;
		}
		void SetPinPage() 
		{
			mIsPin = true;
		}
		/**
		 * Blocks a swipe past the end of the feed while offline: right means towards the next
		 * page, so the last page blocks right and the first page blocks left. The tooltip appears
		 * only when up is true, on finger lift, so it is not repeated on every move.
		 */
		@Override
		public boolean canScroll(boolean right, boolean up) 
		{
			boolean check = right && mIsLastPage || !right && mIsFirstPage;
			if(check && !Post.isNetworkConnected(getApplicationContext()))
			{
				if(up)
				{
					Logger.l("Gesture last page show message");
					ShowTooltip(R.string.refresh_problem);
				}
				return false;
			}
			return true;
		}
		@Override
		public int shake()
		{
			return mNextShake;
		}

		/**
		 * Needs the network. The like animation and the stored like use the state read here,
		 * before the background thread toggles it. The post's flag and count change at once and
		 * the request is sent afterwards; a failed response is only logged.
		 */
		@Override
		public void like() 
		{
			if(!Post.isNetworkConnected(getApplicationContext()))
			{
				Logger.l("Gesture Like show the message");
				ShowTooltip(R.string.refresh_problem);
				return;
			}
			final int res = mPost.mUserLikes ? R.drawable.unlike_double_tap_big : R.drawable.like_double_tap_big;
			final String id = mPost.mID;
			final boolean currentLike = mPost.mUserLikes;
			// Stops MyViewPager from handling touches until the animation ends.
			mAnimationPlayed = true;
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
        				ImageView v = (ImageView)findViewById(R.id.like_animation);
        				v.setImageResource(res);
						Animation animationFadeIn = AnimationUtils.loadAnimation(MainActivity.this, android.R.anim.fade_in);
						animationFadeIn.setDuration(1000);
						animationFadeIn.setAnimationListener(new Animation.AnimationListener()
						{
							@Override
							public void onAnimationEnd(Animation animation) 
							{
								// The stored like is written only after the animation finishes,
								// with the opposite of the state at the tap.
								mAnimationPlayed = false;
								Logger.l("onAnimationEnd save likes");
								DataManager mgr = new DataManager();
				            	mgr.updateLike(!currentLike, getApplicationContext(), id);
							}
							@Override
							public void onAnimationRepeat(Animation animation) {}
							@Override
							public void onAnimationStart(Animation animation) {}
						});
						v.startAnimation(animationFadeIn);
				}
			});
			new Thread(new Runnable()  // send like/unlike
			{
        			@Override
        			public void run() 
        			{
        				HttpClient httpclient = new DefaultHttpClient();
                    SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                    if ( prefs.contains( "access_token" ) ) 
                    {
                        	String access_token = prefs.getString( "access_token", null );

                        // Not yet liked sends a POST with the token as a form field; already liked
                        // sends a DELETE with the token in the query.
                        if(!mPost.mUserLikes)
                        {
                        	
                            String request = String.format(GetGIFList.API_URL + "/media/%s/likes", mPost.mID );
                            Logger.l( "Performing http request = " + request );
                            HttpPost httppost = new HttpPost( request );
                            try 
                            {
                            	mPost.mUserLikes = true;
                            	mPost.mLikes++;
                            	// UI changes are posted to the main thread, as this runs on the
                            	// request thread.
                            	runOnUiThread(new Runnable()
            					{
            						@Override
            						public void run()
            						{
            			        		GoogleAnatytics.getInstance().trackPage("/locksceen/like");
            							updateLike(mPost);
	                            		mPageAdapter.notifyDataSetChanged();
            							
            						}
            					});
                                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>( 1 );
                                nameValuePairs.add( new BasicNameValuePair( "access_token", access_token ) );
                                httppost.setEntity( new UrlEncodedFormEntity( nameValuePairs ) );
                                HttpResponse response = httpclient.execute( httppost );
                                Logger.l( "after responce" );
                                if ( response.getStatusLine().getStatusCode() != 200) 
                                {
                                    Logger.l( "failed response=" + response.getStatusLine().getReasonPhrase() );
                                    // TODO: notify about failure
                                } 
                                else 
                                {
                                    Logger.l( "response=" + response.getStatusLine().getReasonPhrase() );
                                }
                                response.getEntity().consumeContent();
                            } catch ( ClientProtocolException e ) { Logger.l( e );
                            } catch ( IOException e ) {Logger.l( e );
                            }
                       } 
                       else 
                       {
                       		mPost.mUserLikes = false;
                       		mPost.mLikes--;
                       		runOnUiThread(new Runnable()
	        					{
	        						@Override
	        						public void run()
	        						{
	        			        		GoogleAnatytics.getInstance().trackPage("/locksceen/unlike");
	        							updateLike(mPost);
	        			            	mPageAdapter.notifyDataSetChanged();
	        						}
	        				});
           	                String request = String.format(GetGIFList.API_URL + "/media/%s/likes?access_token=%s", mPost.mID, access_token );
                            // the access token is left out of the log
                            Logger.l( "Performing http request = " + String.format(GetGIFList.API_URL + "/media/%s/likes", mPost.mID ) );
                            HttpDelete httpdelete = new HttpDelete(request);
	                        try 
	                        {
	                            // Execute HTTP Delete Request
	                            HttpResponse response = httpclient.execute(httpdelete);
	                            Logger.l( "after responce" );
	                            if ( response.getStatusLine().getStatusCode() != 200) 
	                            {
	                                Logger.l( "failed response=" + response.getStatusLine().getReasonPhrase() );
	                                // TODO: notify about failure
	                            } 
	                            else 
	                            {
	                                Logger.l( "response=" + response.getStatusLine().getReasonPhrase() );
	                            }
                                response.getEntity().consumeContent();
	                        } 
	                        catch ( ClientProtocolException e ) { Logger.l( e );
	                        } catch ( IOException e ) {Logger.l( e );
	                        }
	                    } 
                   }
              }
			}).start();
		}
		/**
		 * Shortens a count with the largest unit that gives a quotient above zero, truncating.
		 * Examples: 2,500,000 gives "2M ", 1,999 gives "1K ", 999 gives "999 " and 0 falls through
		 * to "0 ". The suffix string follows the space.
		 */
		private String formatNumber(int likes, String s)
		{
			String res = "0 ";
			int devider[] = {1000000, 1000, 1};
		 	String format[] = {"%dM %s", "%dK %s", "%d %s"};
		 	for(int i = 0; i<devider.length; i++)
		 	{
		 		int div = likes/devider[i];
		 		if(div > 0)
		 		{
		 			res = String.format(format[i], div, s);
		 			break;
		 		}
		 	}
		 	return res;
		}
		/**
		 * Layout chosen by whether the post has a location; VideoPage overrides it with its video
		 * layouts.
		 */
		public int getInflateResource(boolean isLocation)
		{
			return isLocation ? R.layout.page_layout_location : R.layout.page_layout;
		}
		/**
		 * Hides the keyboard and flips back from comments to the picture. The flipper is made
		 * square by setting its height to its width, and the flip turns around its centre.
		 */
		public void OnCommentsLongClick()
		{
			if(mEditComment != null)
			{
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mEditComment.getWindowToken(), 0);
			}
			ViewGroup relFlipper = (ViewGroup)mFlipper.findViewById( R.id.relFlipper );
			relFlipper.getLayoutParams().height = mFlipper.getWidth();
			FlipAnimator animator = new FlipAnimator( mPicContainer, relFlipper, relFlipper.getWidth() / 2, relFlipper.getHeight() /2 );
			animator.reverse();
			mFlipper.startAnimation(animator);
		}
		/**
		 * Hides the caption block when the post has no caption; otherwise fills it and lets a long
		 * press flip back to the picture.
		 */
		public void FillCaption()
		{
			Logger.l("Fill caption");
			ViewGroup caption = (ViewGroup)mFlipper.findViewById( R.id.caption );
			if(mPost.mCaption == null)
				caption.setVisibility(View.GONE);
			else
			{
				TextView name = (TextView)caption.findViewById(R.id.name);
				TextView comment = (TextView)caption.findViewById(R.id.comment);
				TextView date = (TextView)caption.findViewById(R.id.date);
				name.setText(mPost.mFullName);
				if(mPost.mCaption != null)
				{
					comment.setText(mPost.mCaption);
					date.setText(CommentsManager.formatDate(mPost.mCaptionDate));
				}
				caption.setOnLongClickListener(new View.OnLongClickListener() 
				{
					@Override
					public boolean onLongClick(View v) 
					{
						OnCommentsLongClick();
						return false;
					}
				});
			}
		}
		/**
		 * Builds the page view for a pager position. It sets the position-based ids that
		 * updateTopPos and the pager parallax look up, and wires a long press on the picture that
		 * flips to the comments.
		 */
		@Override
		public Object instantiateItem(View collection, int position) 
		{
			LayoutInflater inflater = (LayoutInflater) MainActivity.this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			boolean hasLocation = mPost.mLocation != null && !mPost.mLocation.isEmpty();
			View v = inflater.inflate(getInflateResource(hasLocation), null);
			if(hasLocation)
			{
				TextView tv = (TextView)v.findViewById(R.id.location);
				tv.setText(mPost.mLocation);
			}
	    		// The blurred picture becomes the page background and is kept in mBlur so release
	    		// can recycle it.
	    		Bitmap blur = CommentsManager.decodeFile(mPost.mBlurFileName);
	    		mBlur = new BitmapDrawable(blur);
	    		v.setBackgroundDrawable(mBlur);
    	    		ImageView pic = (ImageView) v.findViewById( R.id.current_pic );
    	    		mBitmap = CommentsManager.decodeFile(mPost.mFileName);
    	    		if(pic != null)
    	    		{
    	    			pic.setImageBitmap(mBitmap);
    	    			pic.setId(position + BASE_PIC_RS);
					mPic = pic;
					mPic.addOnLayoutChangeListener(new View.OnLayoutChangeListener(){
	    	             
		            @Override
		            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) 
					{
		            }
				});
    	    		}
    	    	   Bitmap bm2 = CommentsManager.decodeFile(mPost.mPhotoFileName);
    	    	   // The rounded copy is kept and the decoded original is recycled straight away.
    	    	   mPhotoBitmap = Post.getRoundedCornerBitmap(bm2);
    	    	   bm2.recycle();
    	    	   System.gc();
    	    	   ImageView PhotoView = (ImageView)v.findViewById(R.id.photo);
    	    	   PhotoView.setImageBitmap(mPhotoBitmap);
    	    	   String likes = formatNumber(mPost.mLikes, "");
    	    	   TextView LikesView = (TextView)v.findViewById(R.id.likes); 
    	    	   LikesView.setText(likes);
    	    	   if(mPost.mUserLikes)
					LikesView.setTextColor(LIKE_COLOR);
			TextView NameView = (TextView)v.findViewById(R.id.name); 
			NameView.setText(mPost.mFullName);
	    		// Root id 1000 plus position; MyViewPager.onPageScrolled and updateLike find the
	    		// frame by this id.
	    		v.setId(position + BASE_FRAME_RS);
	    		TextView commentsCount = (TextView)v.findViewById(R.id.comments_count);
	    		// The comment count is filled only when non-zero and the layout has a place for
	    		// it.
	    		if(commentsCount != null && mPost.mCommentCount != 0)
	    		{
	    			String count = formatNumber(mPost.mCommentCount, "");
	    			commentsCount.setText(count);
	    		}
			mFlipper = (RelativeLayout) v.findViewById( R.id.view_flipper );
			mComments = (ListView) v.findViewById(R.id.comments);
			mEditComment = (EditText) v.findViewById(R.id.edit_comment);
	    		mPicContainer = v.findViewById( R.id.first );
	    		FillCaption();
			// Comment handling is wired only when the layout has a comments list; such layouts
			// must also contain current_pic, which is used here without a check.
			if(mComments != null)
			{
				pic.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) 
					{
						boolean handled = false;
						if(!Post.isNetworkConnected(getApplicationContext()))
     						{
     							ShowTooltip(R.string.refresh_problem);
     						}
						else
						{
							// The comments adapter is created on the first long press only and
							// then reused on later flips.
							if(mAdapter == null)
							{
								TextView emptyView = (TextView)mFlipper.findViewById(R.id.emptyList);
								mAdapter = new CommentsManager.CommentsAdapter(MainActivity.this.getApplicationContext(), mPost);
								mComments.setAdapter(mAdapter);
								mComments.setOnScrollListener(mAdapter);
								mComments.setLongClickable(true);
								mComments.setSelector( android.R.color.transparent );
								mComments.setEmptyView(emptyView);
								emptyView.setOnLongClickListener(new View.OnLongClickListener() 
								{
									@Override
									public boolean onLongClick(View v) 
									{
										Logger.l("emptyView longClick");
										OnCommentsLongClick();
										return false;
									}
								});
								mAdapter.LoadStartComments();
							}
							ViewGroup relFlipper = (ViewGroup)mFlipper.findViewById( R.id.relFlipper );
							// Makes the flipper square before building the animator around its
							// centre.
							relFlipper.getLayoutParams().height = mFlipper.getWidth();
							mFlipAnimator = new FlipAnimator( mPicContainer, relFlipper, relFlipper.getWidth() / 2, relFlipper.getHeight() /2 );
							mFlipper.startAnimation(mFlipAnimator);
							mFlipAnimator.setAnimationListener(new Animation.AnimationListener() 
							{
								@Override
								public void onAnimationStart(Animation animation) 
								{
								}
								@Override
								public void onAnimationRepeat(Animation animation) {}
								@Override
								public void onAnimationEnd(Animation animation) 
								{
									// 100 ms after the flip ends, the keyboard is offered for the
									// comment box and the comments are loaded.
									mHandler.postDelayed(new Runnable() 
									{
										@Override
										public void run() 
										{
											if(mEditComment != null)
											{
												InputMethodManager imm = (InputMethodManager)MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
												imm.showSoftInput(mEditComment, InputMethodManager.SHOW_IMPLICIT);
											}
											if(mAdapter != null)
												mAdapter.LoadComments();					
										}
									}, 100);
								}
							});
							Logger.l(String.format("ListView width=%d flipper width = %d", mComments.getWidth(), mFlipper.getWidth()));
							handled = true;
						}
						return handled;
					}
				});
				mEditComment.setOnEditorActionListener(new EditText.OnEditorActionListener()
				{
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
					{
						// Posts the typed comment and shows it on top of the list at once.
						String text = v.getText().toString();
						// Only the send action with non-empty text posts; any other action returns
						// false for default handling.
						if(actionId != EditorInfo.IME_ACTION_SEND || text.isEmpty())
							return false;
						new CommentsManager.SendComment(mPost.mID, getApplicationContext()).send(text);
						mAdapter.addMyComment(text);
						v.setText("");
						return true;
					}
				});
				mComments.setOnLongClickListener(new View.OnLongClickListener() 
				{
					@Override
					public boolean onLongClick(View v) {
						OnCommentsLongClick();
						return false;
					}
				});
				mComments.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
				{
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view,
							int position, long id) 
					{
						OnCommentsLongClick();
						return false;
					}					
				});
			}
			((ViewPager) collection).addView(v,0);
			return v;
		}
		@Override
		public void refresh()
		{
			
			// A pinned page cannot reload, and neither can any page offline; each case shows its
			// own tooltip and leaves the pages unchanged.
			if(!Post.isNetworkConnected(getApplicationContext()) || mIsPin)
			{
				Logger.l("Gesture Refresh show the message");
				if(mIsPin)
					ShowTooltip(R.string.unpin_to_reload);
				else
					ShowTooltip(R.string.refresh_problem);				
				return;
			}
			// Replaces all pages with one RefreshPage. POSITION_NONE then makes the pager rebuild,
			// and the page starts the reload: off the first page, the pager's page change starts it.
			boolean onFirstPage = mViewPager.getCurrentItem() == 0;
			mPages.clear();
			RefreshPage page = new RefreshPage();
			mPages.add(page);
			mPageAdapter.notifyDataSetChanged();
			if(onFirstPage)
				page.onPageSelected();
		}
		/**
		 * Data pages refresh their controls by running onPageSelected again.
		 */
		public void updateUI()
		{
			onPageSelected();
		}
		@Override
		public void onPageUnselected() 
		{
			if(mEditComment != null)
			{
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mEditComment.getWindowToken(), 0);
			}

		}
		/**
		 * Refreshes the like colour and pin button, and shows the search box when the Search
		 * preference is on, which is the default. Unless the keyboard is up, focus moves to a
		 * layout so the search box does not take it and open the keyboard.
		 */
		@Override
		public void onPageSelected() 
		{
			Logger.l("DataPage.onPageSelected()");
			updateLike(mPost);
			updatePinButton();
	    	if(Pref.getPrefBoolean("Search", true))
	    	{
	    		LinearLayout ln = (LinearLayout)findViewById(R.id.linearLayout_focus);
	    		mEditText.setVisibility(View.VISIBLE);
	    		if(!mKeyboardUp)
	    		{
    				mEditText.clearFocus();
    				ln.requestFocus();
	    		}
	    	}
	    	else
	    		mEditText.setVisibility(View.INVISIBLE);
		}
		/**
		 * Pinning stores this post's file and reloads to a single pinned page; unpinning clears
		 * the pin and reloads the data set that contains the file.
		 */
		@Override
		public void pin(boolean isPin) 
		{
			if(isPin)
			{
				GoogleAnatytics.getInstance().trackPage("/lockscreen/pin");
				ShowTooltip(R.string.pin_msg);
				setPinnedGIF(mPost.mFileName);
			}
			else
			{
				GoogleAnatytics.getInstance().trackPage("/lockscreen/unpin");
				ShowTooltip(R.string.unpin_msg);
				clearPinnedGIF();
				mIsPin = false;
			}
			updatePinButton();		
		}
		@Override
		public void instagram()
		{
			runInstagram();
		}
		@Override
		public void onTimeOut()
		{
			
		}
		@Override
		public void longClick() {}
	}
	/**
	 * Page for a video post: the picture is shown until the video is prepared. mMediaPlayer is set
	 * in onPrepared and cleared on completion and on selection, so play either resumes it or loads
	 * the URL again.
	 */
	public class VideoPage extends DataPage
	{
		private VideoView mVideoView;
		private ImageView mPlay;
		private MediaPlayer mMediaPlayer;
		private Animation   mAnimation;
		VideoPage(Post post, int shake)
		{
			super(post, shake);
		}
		@Override
		public int getInflateResource(boolean isLocation)
		{
			return isLocation ? R.layout.page_video_layout_location : R.layout.page_video_layout;
		}
		@Override
		public Object instantiateItem(View collection, int position) 
		{
			View v = (View)super.instantiateItem(collection, position);
			if(mPost.mIsVideo)
			{
				if(mMediaPlayer != null)
				{
					Logger.l("media Player not null");
					mMediaPlayer = null;
				}
				// The same playPause handler is attached to the video, the picture and the play
				// icon.
				VideoView vid = (VideoView)v.findViewById(R.id.current_video);
		    		mVideoView = vid;
		    		vid.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							playPause();
						}
					});
		    		mPic.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						playPause();
					}
				});
		    		vid.setOnTouchListener(new View.OnTouchListener() 
				{
					@Override
					public boolean onTouch(View v, MotionEvent event) 
					{
						playPause();
						// Returning false leaves the event to the VideoView's own handling.
						return false;
					}
				});
				// Once prepared, the video is shown, the still picture hidden and a pause icon
				// fades out. The play icon's running animation is cancelled first, and because
				// cancelling runs its end listener, which hides the icon, the icon is made visible
				// again afterwards.
				vid.setOnPreparedListener(new MediaPlayer.OnPreparedListener() 
				{
        			@Override
        			public void onPrepared(MediaPlayer mp) 
        			{
        				mMediaPlayer = mp;
				    		Logger.l("Video  OnPrepeared");
				    		mVideoView.setAlpha(1);
					mPic.setVisibility(View.GONE);
					Animation anim = mPlay.getAnimation();
					if (anim != null)
					{
						anim.cancel();
					}
					mPlay.setVisibility(View.VISIBLE);
					mPlay.setImageResource(R.drawable.pause_big);
					Animation animationFadeOut = AnimationUtils.loadAnimation(MainActivity.this, android.R.anim.fade_out);
					mPlay.startAnimation(animationFadeOut);
				    		mp.start();
        			}
				});
		    		// On completion the still picture and play icon return; clearing the player
		    		// makes the next play set the URL again.
		    		vid.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
				{
					@Override
					public void onCompletion(MediaPlayer mp) 
					{
						Logger.l("Video OnCompletion");
				    		mVideoView.setAlpha(0);
				    		mPic.setVisibility(View.VISIBLE);
				    		mPlay.setImageResource(R.drawable.play_big);
				    		mPlay.setVisibility(View.VISIBLE);
				    		mMediaPlayer = null;
				    	}
				});
				View play = v.findViewById(R.id.play);
		    		mPlay = (ImageView)play;
		    		if(play != null)
		    		{
			    		play.setOnClickListener(new View.OnClickListener() 
				  		{
							@Override
							public void onClick(View v) {
								playPause();
							}
						});

		    		}
			  // Stops the blinking icon, shows the play icon and the connection tooltip; returning
			  // true marks the error as handled.
			  mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() 
			  {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) 
				{
					Logger.l("Video Error");
					if(mAnimation != null)
					{
						Logger.l("animation is not empty");
						mAnimation.cancel();
						mAnimation.reset();
				    	}
					mPlay.setImageResource(R.drawable.play_big);
					mPlay.setVisibility(View.VISIBLE);
					ShowTooltip(R.string.refresh_problem);
					return true;
				}
			  });
			}
			return v;
		}
		@Override
		public void onPageUnselected()
		{
		    // Pauses a playing video when the user swipes away, then hides the keyboard through
		    // the parent.
		    if(mPost.mIsVideo && mMediaPlayer != null && mMediaPlayer.isPlaying())
		    	pause();
			super.onPageUnselected();
		}
		@Override
		public void onPageSelected()
		{
			super.onPageSelected();
			// The player is forgotten on selection, so the next play loads the URL again.
			mMediaPlayer = null;
			if(mPost.mIsVideo && mVideoView != null)
			{
				// The video view is made square by setting its height to its width, posted to the
				// main thread.
				runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						ViewGroup.LayoutParams params = mVideoView.getLayoutParams();
					    	params.height = mVideoView.getWidth();
					    	mVideoView.setLayoutParams(params);
					}
				});
			}
			
		}
		/**
		 * Resumes a prepared player, or sets the URL and shows a fully transparent video view
		 * until onPrepared makes it visible. Meanwhile the play icon blinks with an endlessly
		 * reversing fade.
		 */
		public void play()
		{
			if(mMediaPlayer != null)
			{
				mMediaPlayer.start();
			}
			else
			{
			    mVideoView.setVideoURI(Uri.parse(mPost.mVideoURL));
			    mVideoView.setVisibility(View.VISIBLE);
				mVideoView.setAlpha(0);
			}
			mAnimation = AnimationUtils.loadAnimation(MainActivity.this.getApplicationContext(), android.R.anim.fade_out);
			mAnimation.setRepeatCount(Animation.INFINITE);
			mAnimation.setRepeatMode(Animation.REVERSE);
			mAnimation.setAnimationListener(new Animation.AnimationListener() 
			{
						@Override
						public void onAnimationStart(Animation animation) {}
				
						@Override
						public void onAnimationRepeat(Animation animation) {}
				
						// Runs when the blink is cancelled, hiding the icon; callers that want it
						// visible show it again after cancelling.
						@Override
					public void onAnimationEnd(Animation animation) 
					{
						mPlay.setVisibility(View.INVISIBLE);
					}
			});
			mPlay.startAnimation(mAnimation);
		}
		public void pause()
		{
		    // Cancelling runs the end listener that hides the icon, so visibility is set
		    // afterwards to keep the play icon showing.
		    if(mAnimation != null)
		        mAnimation.cancel();
			mPlay.setVisibility(View.VISIBLE);
			mPlay.setImageResource(R.drawable.play_big);
			if (mMediaPlayer != null) 
				mMediaPlayer.pause(); 
		}
	  	/**
	  	 * A playing video pauses; any other state, including no player yet, goes to play.
	  	 */
	  	public void playPause() 
	  	{
	  		if(mMediaPlayer != null && mMediaPlayer.isPlaying())
		    		pause();
		    	else
		    		play();
		 }
	}
	/**
	 * Adapter over mPages that asks each page for its view and releases its bitmaps when the pager
	 * destroys the item.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() 
		{
			return mPages.size();
		}
		@Override
		public Object instantiateItem(ViewGroup collection, int position) 
		{
			return mPages.get(position).instantiateItem(collection, position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) 
		{
			Logger.l("destroy item!");
			((ViewPager) container).removeView((View) object);
			// Release is skipped when the position no longer exists, since mPages may have been
			// replaced with a shorter list before the pager destroys old items.
			if(mPages != null && position < mPages.size())
			{
				mPages.get(position).release();
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		@Override
		public Parcelable saveState()
		{
			// No pager state is saved, so pages are always rebuilt from mPages.
			return null;
		}
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes every notifyDataSetChanged destroy and re-create all page views;
			// refresh and the list rebuilds rely on this.
			return POSITION_NONE;
	    	}
		@Override
		public void finishUpdate(ViewGroup container) {
		        super.finishUpdate(container);
		}
	}
	/**
	 * Tracks scrolling and passes selection changes to the pages.
	 */
	private class MyPageListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) 
		{
			Logger.l(String.format("onPageScrollStateChanged %d", arg0));
			mIsScroll = arg0 != 0;
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		/**
		 * Unselects the previous page before selecting the new one, resets the double-tap count so
		 * taps do not carry across pages, and repositions the overlays.
		 */
		@Override
		public void onPageSelected(int index) 
		{
			GoogleAnatytics.getInstance().trackPage("/lockscreen/slide");
			if(mCurrentPage != null)
				mCurrentPage.onPageUnselected();
			mPages.get(index).onPageSelected();
			mCurrentPage = mPages.get(index);
			mViewPager.resetClick();
			updateTopPos(findViewById(R.id.common));
		}
		
	}
	/**
	 * Pager with a half-speed parallax on page content and its own gesture handling for double-tap
	 * likes and end-of-feed blocking.
	 */
	private class MyViewPager extends ViewPager {
		private float     mFirstFingerX = 0;
		/**
		 * Position of the last first tap, used to measure how far the finger moved since it; -1
		 * until the first tap.
		 */
		private float     mFirstX = -1;
		private float     mFirstY = -1;
		private int       mClickCount = 0;
		private long      mClickTime = 0;
		private long      mLongClickTime = 0;
		public MyViewPager(Context context) {
			super(context);
		}
		public void resetClick() {mClickCount = 0;}
		/**
		 * Shifts the content of the leaving and entering pages by half the scroll offset so it
		 * lags the page edges. Example: width 720 and offsetPixels 360 scroll the current frame to
		 * -180 and the next frame to (720 - 360) / 2 = 180; a negative result is clamped to 0.
		 */
		@Override
		protected void onPageScrolled(int position, float offset, int offsetPixels) 
		{
			View v = findViewById(position + BASE_FRAME_RS);
			if(v != null)
			{
				v.scrollTo(- offsetPixels / 2, 0);
			}
			if(position + 1 < getAdapter().getCount())
			{
				View v1 = findViewById(position + 1 + BASE_FRAME_RS);
				if(v1 != null)
				{
					int scrollX = (v1.getMeasuredWidth() - offsetPixels) / 2;
					v1.scrollTo(scrollX > 0 ? scrollX : 0 , 0);
				}
			}
			super.onPageScrolled(position, offset, offsetPixels);
		}
		@Override
		protected void onLayout (boolean changed, int l, int t, int r, int b)
		{
			super.onLayout(changed, l, t, r, b);
		}
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		/**
		 * Returns whether the pager may handle the event. Two finger lifts less than a second
		 * apart count as a like; a move more than 30 px from the first tap cancels the count.
		 * Example: lifts at 0 ms and 700 ms like the post, while a second lift at 1,200 ms starts
		 * a new count.
		 */
		public boolean handleTouchEvent (MotionEvent event )
		{
			boolean result = true;
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			if(action == MotionEvent.ACTION_DOWN)
			{
				mFirstFingerX = event.getX();
				mLongClickTime = System.currentTimeMillis();
			}
			else if (action == MotionEvent.ACTION_MOVE)
			{
				float currentX = event.getX();
				double Dist = Math.sqrt((mFirstX - event.getX()) * (mFirstX - event.getX()) + (mFirstY - event.getY()) * (mFirstY - event.getY()));
				Logger.l(String.format("Gesture move dist = %f", Dist));
				if(mClickCount > 0 && Dist > 30)
				{
					Logger.l("Gesture stop count click");
					mClickCount = 0;
				}
				// During a move the current page decides if the swipe may go on, with no tooltip;
				// a leftward finger motion means the right direction.
				result =  mPages.get(getCurrentItem()).canScroll(mFirstFingerX - currentX > 0, false);
			}
			else if (action == MotionEvent.ACTION_UP)
			{
				float currentX = event.getX();	
				Logger.l("Gesture up");
				mClickCount++;
				if(mClickCount == 2 && System.currentTimeMillis() - mClickTime < 1000)
				{
					double Dist = Math.sqrt((mFirstX - event.getX()) * (mFirstX - event.getX()) + (mFirstY - event.getY()) * (mFirstY - event.getY()));
					Logger.l(String.format("Gesture double click dist=%f time=%d", Dist, System.currentTimeMillis() - mClickTime));
					mPages.get(getCurrentItem()).like();
					mClickCount = 0;
					// A like consumes the second tap so the pager does not treat it as a drag.
					result = false;
				}
				else
				{
					Logger.l("Gesture first click");
					mClickCount = 1;
					mFirstX = event.getX();
					mFirstY = event.getY();
					mClickTime = System.currentTimeMillis();
					mLongClickTime = System.currentTimeMillis();
					// On a single tap's lift the page is asked again, this time allowed to show
					// the end-of-feed tooltip.
					result =  mPages.get(getCurrentItem()).canScroll(mFirstFingerX - currentX > 0, true);
				}
			}
			return result;
		}		
		@Override
		public boolean onTouchEvent(MotionEvent ev) 
		{
			// While the like animation plays, touches are neither handled nor intercepted;
			// otherwise the pager's own handling runs only when handleTouchEvent allows it.
			boolean result = !mAnimationPlayed && handleTouchEvent(ev) ? super.onTouchEvent(ev) : false;
			return result;
		}
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) 
		{
			boolean result = !mAnimationPlayed && handleTouchEvent(ev) ? super.onInterceptTouchEvent(ev) : false;
			return result;
		}

	}
}
