/*
 * Shows the signed-in user's follows as a checkbox list in which each unchecked user goes into a
 * blacklist of IDs, which is saved to preferences when the screen closes. A background thread
 * pages through the follows endpoint with the stored access token and parses each page into Follow
 * records. It then downloads the current user's and referrer's pictures, and after that posts to
 * the main thread to build the preference rows. Row building prepends the current user and any
 * referrer to that same list, so list indexes, row indexes and photo cache keys all match. Row
 * photos are fetched lazily for the visible range through a thread pool, kept in an LRU cache and
 * handed to the main thread through a Handler.
 */
package com.melvinor.locks4i;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvinor.locks4i.api.GetGIFList;
import com.melvinor.locks4i.api.Post;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedSettingsActivity extends PreferenceActivity 
{
	/**
	 * IDs of users whose rows are unchecked. It stays null until the saved list is loaded or a row
	 * is first unchecked, so writers create it when needed and readers check for null.
	 */
	private Set<String> mBlackList = null;
	UpdateContentThread mUpdateThread = null;
	/**
	 * Filled on the content thread by parse, then read and extended on the main thread once the
	 * screen is built. Position i here is preference row i and photo cache key i.
	 */
	ArrayList<Follow> mFollowers = new ArrayList<FeedSettingsActivity.Follow>();    
    /**
     * Placeholder icon for any row without a cached photo.
     */
    BitmapDrawable mDefaultUser = null;
	/**
	 * Created on the first photo request and cancelled in finish.
	 */
	UpdateBitmapsManager mPhotoThread = null;
	PhotoCache mPhotoCache = null;
	MyHandler mHandler = null;
	/**
	 * True while the select-all button is showing, which is when every row is unchecked.
	 * onSelectAllClick checks every row when this is true and unchecks every row when it is false.
	 */
	boolean mSelect;
	/**
	 * True when the stored referrer was among the fetched follows. When it is false, checking the
	 * referrer row and checking any other row exclude each other.
	 */
	boolean mIsReferalFolow = false;
	/**
	 * True when the saved single user is the referrer. In that case every row but the referrer
	 * starts unchecked.
	 */
	boolean mIsReferralOnTop = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{ 
		Logger.l("FeedSettings onCreate");
		getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.settings_actionbar_bg));
		getActionBar().setIcon(R.drawable.settings_home);
		mSelect = false;
		mBlackList = null;
		
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.pref_screen);
	    
	    //set loading screen
	    View v = ((LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loading, null);
	    ImageView waitView = (ImageView) v.findViewById(R.id.animationView);
	    AnimationDrawable dr = (AnimationDrawable)waitView.getBackground();
	    dr.start();
	    getListView().setEmptyView(v);
	    ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
	    root.addView(v);
	    mDefaultUser = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.defaultuser));
	    // Holds up to 40 row photos. LruCache counts entries here because sizeOf is not
	    // overridden.
	    mPhotoCache = new PhotoCache(40);
	    // Created on the main thread, so its messages are handled there.
	    mHandler = new MyHandler();
	    
	    setupActionBar();
		// Loading starts at once. With no network, the dialog from checkInternet closes the screen
		// instead.
		GetFollows();
	}

	public void GetFollows()
	{
		if (checkInternet())
		{	
			mUpdateThread = new UpdateContentThread();
			mUpdateThread.start();
		}
	}
	
	/**
	 * Returns whether a network is connected. When none is, it shows a dialog that back cannot
	 * dismiss and whose only button calls finish.
	 */
	public boolean checkInternet()
	{
		boolean network = Post.isNetworkConnected(this.getApplicationContext());
		
		if (!network)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.connection_text)
			       .setTitle(R.string.connection_title)
			       .setIcon(R.drawable.ic_launcher);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   finish();
			           }
			       });
			
			AlertDialog dlg = builder.create(); 
			dlg.setCancelable(false);
			dlg.show();		
		}
		
		return network;
	}
	
	@Override
	protected void onResume()
	{
		Logger.l("FeedSettings OnResume");
		super.onResume();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = true;
		switch (item.getItemId())
		{
			case android.R.id.home:
			{
				// Goes through the finish override, so leaving is refused while every row is
				// unchecked.
				finish();
				break;
			}
			
			default:
			{	
				ret = super.onOptionsItemSelected(item);
				break;
			}
		}
		
		return ret;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() 
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	/**
	 * Checkbox row that remembers the user ID it stands for. The change listener and the
	 * select-all code use that ID to edit the blacklist.
	 */
	public class CustomCheckBoxPreference extends CheckBoxPreference
	{
		private String mID;
		private boolean mDivider = false;

		public CustomCheckBoxPreference(Context context, String id) 
		{
			super(context);
			mID = id;
		}

		@Override
        protected View onCreateView(ViewGroup parent) 
		{
			View v = super.onCreateView(parent);
			ImageView view = (ImageView) v.findViewById(android.R.id.icon);
	        if( null != view) {
	            view.setScaleType(ImageView.ScaleType.FIT_XY);
	        }	        
	        
	        // SetDivider must be called before the row's view is created, or the divider does not
	        // appear. The divider marks where the unchecked rows begin.
	        if (mDivider)
	        {
	        	View div = v.findViewById(R.id.divider);
	        	if (div != null)
	        		div.setVisibility(View.VISIBLE);
	        }
	        
	        return v;
		} 
		
		public String GetID()
		{
			return mID;
		}
		
		public void SetDivider()
		{
			mDivider = true;
		}
	}

	/**
	 * Sets icons for rows first-1 through first+count, clamped to the list, using cached photos
	 * and sending the rest to the download manager. For example, first=5 and count=10 with 100
	 * users covers rows 4 to 15; first=0 with 3 users covers rows 0 to 2.
	 */
	private void updatePhotos(int first, int count)
	{
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		
		for (int i = Math.max(0, first - 1); i < Math.min(first + count + 1, mFollowers.size()); i++)
        {
        	// A hit sets the icon right away. A miss queues the row index with its photo URL, and
        	// the download task later uses that index as the cache key.
        	if (mPhotoCache.get(i) == null)
        		map.put(i, mFollowers.get(i).mPhotoURL);
        	else
        		getPreferenceScreen().getPreference(i).setIcon(mPhotoCache.get(i));
        }
        
        if (map.size() != 0)
        {
        	if (mPhotoThread == null)
        		mPhotoThread = new UpdateBitmapsManager();
        		
        	mPhotoThread.SetPhotoList(map);
        }
	}
	
	/**
	 * Builds one checkbox row per user from the follows list, which is mFollowers itself. The
	 * current user and referrer added here therefore stay in it for later size checks and saves.
	 * It also attaches the blacklist edits to each row and the photo loading to scrolling.
	 */
	private PreferenceScreen createPreferenceHierarchy(ArrayList<Follow> follows) 
	{
		Logger.l(String.format("Feed createPreferenceHierarchy() size=%d", follows.size()));
	    PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
	    SharedPreferences pref = this.getSharedPreferences(getPackageName(), MODE_PRIVATE);
	    root.removeAll();
	    
	    getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_settings));
	    
	    // The saved blacklist is reloaded each time. Without a saved list the current set is kept
	    // as it is.
	    if (pref.contains("BlackList"))
	    	mBlackList = new HashSet<String>(Pref.getStringList("BlackList"));
	   
	    final Follow current_user = new Follow();
	    current_user.mFullName = Pref.getPrefString("user_fullname");
	    current_user.mUserName = Pref.getPrefString("user");
	    current_user.mID = Pref.getPrefString("user_id");
	    current_user.mPhotoURL = Pref.getPrefString("user_profile");
	    
	    // The current user is added before sorting, so it is placed like any other user.
	    follows.add(0, current_user);
	    Collections.sort(follows, new Comparator<Follow>() 
	    {
			@Override
			public int compare(Follow f1, Follow f2) 
			{
				String s1 = f1.mFullName.isEmpty() ? f1.mUserName : f1.mFullName;
				String s2 = f2.mFullName.isEmpty() ? f2.mUserName : f2.mFullName;
				
				int w1 = (mBlackList != null && mBlackList.contains(f1.mID)) ? 0 : 100;
				int w2 = (mBlackList != null && mBlackList.contains(f2.mID)) ? 0 : 100;
	
				// Blacklisted rows get weight 0 and others 100, so unchecked rows sort after
				// checked ones, whatever their names. For example, blacklisted "Ann" against
				// unblacklisted "Bob" gives 100, so Ann goes after Bob.
				return w1 != w2 ? w2 - w1 : s1.compareToIgnoreCase(s2);
			}
		});
	    
	    if (pref.contains("referrer_id"))
	    {
	    	final Follow ref_user = new Follow();
		    ref_user.mFullName = Pref.getPrefString("referrer_fullname");
		    ref_user.mUserName = Pref.getPrefString("referrer");
		    ref_user.mID = Pref.getPrefString("referrer_id");
		    ref_user.mPhotoURL = Pref.getPrefString("referrer_profile");
		    
		    // The referrer replaces any fetched entry with the same ID and always goes to row 0,
		    // outside the sorted order.
		    mIsReferalFolow = false;
		    for (int i = 0; i < follows.size(); i++)
		    {
		    	if (ref_user.mID.compareTo(follows.get(i).mID) == 0)
		    	{
		    		mIsReferalFolow = true;
		    		follows.remove(i);
		    		break;
		    	}
		    }
		    follows.add(0, ref_user);
		    
		    if (pref.contains("one_user"))
	    	{
		    	String one = pref.getString("one_user", null);
	    		mIsReferralOnTop = (one.compareTo(ref_user.mID) == 0);
	    	}
	    }
	    
	    // Ids of users no longer followed are dropped, so the blacklist counts only rows.
	    if (mBlackList != null)
	    {
	    	Set<String> ids = new HashSet<String>();
	    	for (Follow f : follows)
	    		ids.add(f.mID);
	    	mBlackList.retainAll(ids);
	    }
	    
	    // When the saved single user is the referrer, every other row is blacklisted, so only row
	    // 0 starts checked.
	    if (mIsReferralOnTop)
	    {
	    	mBlackList = new HashSet<String>();
	    	for (int i = 1; i < follows.size(); i++)
		    {
	    		mBlackList.add(follows.get(i).mID);
		    }
	    }
	    
	    // Set once the divider is placed, so only the first unchecked row gets it. The referrer
	    // row is passed over unless it is the saved single user.
	    boolean firstUnchexked = false;
	    for (Follow f : follows) 
	    {	
	    	CustomCheckBoxPreference checkPref = new CustomCheckBoxPreference(this, f.mID);
	    	checkPref.setTitle(f.mFullName.isEmpty() ? f.mUserName : f.mFullName);
	        checkPref.setIcon(mDefaultUser);
	        
	        boolean check = true;
	        String referrer = Pref.getPrefString("referrer_id");
	        boolean isReferrer = ((referrer != null) && (mIsReferralOnTop == false) && (f.mID.compareTo(referrer) == 0));
	        
	        if ((mBlackList != null) && (mBlackList.contains(f.mID)))
	        	check = false;
	        checkPref.setDefaultValue(check);
	        checkPref.setWidgetLayoutResource(R.layout.checkbox_layout);
	        checkPref.setLayoutResource(R.layout.preferences_row_view);
	        
	        if (!firstUnchexked && (!check) && (!isReferrer))
	        {
	        	checkPref.SetDivider();
	        	firstUnchexked = true;
	        }
	        
	        // Runs when the user taps the row, and returning true lets the new checked state
	        // stand. setChecked calls made from code do not run this listener, so those paths edit
	        // the blacklist themselves.
	        checkPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
	        	@Override
				public boolean onPreferenceChange(Preference arg0, Object arg1)
				{
					String key = ((CustomCheckBoxPreference)arg0).GetID();
					boolean value = ((Boolean) arg1).booleanValue();
					
					if (value)
					{
						Logger.l("Feed remove from black list key = " + key);
						if (mBlackList != null && mBlackList.contains(key))
						{
							mBlackList.remove(key);
						}
						
						findViewById(R.id.select_all).setVisibility(View.GONE);
						findViewById(R.id.deselect_all).setVisibility(View.VISIBLE);
						mSelect = false;
						
						// When the referrer is not a followed user, checking anyone else unchecks
						// and blacklists the referrer row at index 0. Checking the referrer
						// unchecks and blacklists every other row, so the two never stay checked
						// together.
						if (!mIsReferalFolow && (referrer != null) && (key.compareTo(referrer) != 0))
						{
							CustomCheckBoxPreference check = (CustomCheckBoxPreference) getPreferenceScreen().getPreference(0);
							check.setChecked(false);
							mBlackList.add(check.GetID());
						}
						else if (!mIsReferalFolow && (referrer != null) && (key.compareTo(referrer) == 0))
						{
							for (int i = 1; i < getPreferenceScreen().getPreferenceCount(); i++)
							{
								CustomCheckBoxPreference check = (CustomCheckBoxPreference) getPreferenceScreen().getPreference(i);
								check.setChecked(false);
								if (mBlackList == null)
									mBlackList = new HashSet<String>();
								
								mBlackList.add(check.GetID());
							}
						}
					}
					else
					{
						Logger.l("Feed add to black list key = " + key);
						if (mBlackList == null)
							mBlackList = new HashSet<String>();
										
						mBlackList.add(key);
						// Once the blacklist holds as many IDs as the list has users, every row is
						// unchecked, so the button switches to select-all.
						if (mBlackList.size() >= mFollowers.size())
						{
							findViewById(R.id.select_all).setVisibility(View.VISIBLE);
							findViewById(R.id.deselect_all).setVisibility(View.GONE);
							mSelect = true;
						}
					}
						
					
					return true;
				}
			});
	        root.addPreference(checkPref);
	    }
	    
	    // Shows select-all from the start when every row begins unchecked.
	    int size = (mBlackList != null) ? mBlackList.size() : 0;
	    if (size >= follows.size())
	    {
	    	findViewById(R.id.select_all).setVisibility(View.VISIBLE);
	    	findViewById(R.id.deselect_all).setVisibility(View.GONE);
	    	mSelect = true;
	    }
	    
	    // Loads photos for the first rows at once, before any scroll event arrives.
	    updatePhotos(0, 20);
	    
	    getListView().setOnScrollListener(new AbsListView.OnScrollListener() 
	    {
	    	private int mScrollState = 0;
	    	private int mFirst = -1;
	    	private int mCount = 0;
	    	
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) 
			{
				mScrollState = scrollState;
			
				// Photos are fetched only when scrolling stops, for the last visible range that
				// onScroll reported, not for every row that scrolls past.
				if (mScrollState == SCROLL_STATE_IDLE)
				{
					if (mFirst != -1 && mCount > 0)
						updatePhotos(mFirst, mCount);
				}					
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
			{
				Logger.l(String.format("OnScroll firstVisibleItem = %d visibleItemCount = %d totalItemCount %d",
						firstVisibleItem, visibleItemCount, totalItemCount));
		
				mFirst = firstVisibleItem;
				mCount = visibleItemCount;
				
			}
		});
	    
	    return root;
	}
	
	//Sets a downloaded photo as the icon of its list row
	public class MyHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) 
		{
			Logger.l("handle message updating bitmap");
			UpdateBitmapsManager.DownloadPhotoThread thread = (UpdateBitmapsManager.DownloadPhotoThread) msg.obj;
			
			// This runs on the main thread, because the handler was created in onCreate. The
			// message carries the finished task only to identify its row index.
			// A photo that failed to come leaves the default one.
			BitmapDrawable icon = mPhotoCache.get(thread.getIndex());
			getPreferenceScreen().getPreference(thread.getIndex()).setIcon(icon != null ? icon : mDefaultUser);
			getListView().invalidateViews();
		}		
	}
	
	/**
	 * Row photos keyed by row index; an evicted entry also resets its row's icon.
	 */
	private class PhotoCache extends LruCache<Integer, BitmapDrawable>
	{

		public PhotoCache(int maxSize) 
		{
			super(maxSize);
		}
		
		@Override
	    protected void entryRemoved (boolean evicted, Integer key, BitmapDrawable oldValue, BitmapDrawable newValue)
		{
			// Only evictions reach this branch. Removing a key or replacing it with put leaves the
			// old bitmap alone.
			if (evicted)
			{
				Logger.l("cache remove item=" + key.toString());
				// The evicted bitmap is recycled once its row has the default icon again, on the
				// main thread, so the row never draws a recycled bitmap.
				Bitmap bm = oldValue.getBitmap();
				
				//reset default image before remove from cache
				runOnUiThread(new Updater(key, bm));
			}
		}
		
		private class Updater implements Runnable
		{
			private int mKey;
			private Bitmap mBitmap;
			
			Updater(int key, Bitmap bm)
			{
				mKey = key;
				mBitmap = bm;
			}
			
			@Override
			public void run() 
			{
				// The icon is swapped before recycle so the row stops pointing at the bitmap
				// first.
				getPreferenceScreen().getPreference(mKey).setIcon(mDefaultUser);
				mBitmap.recycle();
				System.gc();
			}
			
		}
	}
	
	/**
	 * Turns a map of row index to photo URL into one download task per entry on a thread pool.
	 * Unless cancelled, it reports each finished task to mHandler.
	 */
	private class UpdateBitmapsManager
	{
		private HashMap <Integer, String> mPhotoList;
	    private final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
	    private final static int KEEP_ALIVE_TIME = 1;
	    private int NUMBER_OF_CORES =  Runtime.getRuntime().availableProcessors();
	    private BlockingQueue<Runnable> mDecodeWorkQueue;
	    DownloadExecuter mDecodeThreadPool;
	    private boolean mCancelled;
	    
	    UpdateBitmapsManager()
	    {   	
	    	mDecodeWorkQueue = new LinkedBlockingQueue<Runnable>();
	    
	    	// With an unbounded queue, ThreadPoolExecutor adds threads beyond the core size only
	    	// when the queue is full. So at most NUMBER_OF_CORES downloads run at once and the
	    	// rest wait in the queue.
	    	mDecodeThreadPool = new DownloadExecuter(NUMBER_OF_CORES, NUMBER_OF_CORES * 2, 
					    			0L, KEEP_ALIVE_TIME_UNIT, 
					    			mDecodeWorkQueue); 
	    }
	    
	    /**
	     * Sets mCancelled first, so running downloads skip decoding and caching and finished ones
	     * send no message. It then interrupts the queued tasks and shuts the pool down.
	     */
	    public synchronized void cancel()
	    {	
	    	mCancelled = true;
	    	if (mDecodeWorkQueue != null)
	    	{
	    		Logger.l("cancel threads");
	    		Runnable [] runnableArray = new Runnable[mDecodeWorkQueue.size()];
		        mDecodeWorkQueue.toArray(runnableArray);
		        int len = runnableArray.length;
		       
		        for(int i = 0; i < len; i++) 
		        {
		        	// Queued tasks are DownloadPhotoThread objects, which extend Thread, so the
		        	// cast holds for every task this manager queues.
		        	Thread thread = (Thread) runnableArray[i];
		            if (null != thread) 
		            {
		            	thread.interrupt();
		            }
		        }
	    	}
	    	// Drops the queued downloads and ends the pool's threads.
	    	mDecodeThreadPool.shutdownNow();
	    }
	    
	    /**
	     * Not a thread body: SetPhotoList calls it directly on the caller's thread. A failing
	     * execute, such as a rejection after shutdown, is logged and the remaining entries are
	     * still tried.
	     */
	    public void run()
	    {
	    	Logger.l("start runnig thread");
	    	if (!mCancelled)
	    	{
		    	for (Map.Entry<Integer, String> entry : mPhotoList.entrySet())
		    	{	
		    		try
		    		{
		    			Integer key = entry.getKey();
		    			String value = entry.getValue();
		    			mDecodeThreadPool.execute( new DownloadPhotoThread(value, key.intValue()));
		    		}
		    		catch (Exception ex)
		    		{
		    			Logger.l(ex);
		    		}
		    	}
	    	}
	    }
	    
	    public void SetPhotoList(HashMap<Integer, String> photos)
	    {
	    	// Replaces the previous map and submits the new batch at once.
	    	mPhotoList = photos;
	    	run();
	    }


	    
	    /**
	     * A subclass of ThreadPoolExecutor that notifies the handler
	     * after each photo download has finished
	     *
	     */
	    private class DownloadExecuter extends ThreadPoolExecutor
	    {
			public DownloadExecuter(int corePoolSize, int maximumPoolSize, long keepAliveTime, 
											TimeUnit unit,BlockingQueue<Runnable> workQueue) 
			{
				super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
			}
	    	
			@Override
			protected void afterExecute(Runnable r, Throwable t)
			{
				// Called on the pool thread after each task. The task is cast back to read its row
				// index, and the message moves the icon update to the main thread.
				if (!mCancelled)
				{
					Logger.l("after execute");
					DownloadPhotoThread thread = (DownloadPhotoThread) r;
					
					Logger.l("sending message");
					Message completeMessage = mHandler.obtainMessage(0, thread);
					mHandler.sendMessage(completeMessage);
				}
			}
	    }
	    
	    /**
	     * Run by the pool as a plain Runnable rather than started as its own thread.
	     */
	    private class DownloadPhotoThread extends Thread
	    {
	    	private String mURL;
	        private int mIndex;
	        
	        public DownloadPhotoThread(String URL, int index)
	        {
	        	mURL = URL;
	        	mIndex = index;
	        }
	           
	        public int getIndex()
	        {	
	            return mIndex;
	        }
	    	
	        private GetGIFList mGetGIFList = new GetGIFList();
	        
			@Override
			public void run() 
			{
				try
				{
					// The file is downloaded first and then read back under the name derived from
					// the same URL.
					mGetGIFList.downloadGIF(mURL,getApplicationContext());
					
					// mCancelled is checked again after each slow step, so a cancelled manager
					// puts no new bitmaps into the cache.
					if (!mCancelled)
					{
						String fileName = Post.GetFileNameFromURL(mURL, getApplicationContext());
						Bitmap pic = CommentsManager.decodeFile(fileName);
						Bitmap bm = Post.getRoundedCornerBitmap(pic);
					
						if (!mCancelled)
						{
							Integer key = new Integer(mIndex);
							mPhotoCache.put(key, new BitmapDrawable(bm));
							// Only the plain decode is recycled. The rounded copy stays in use by
							// the cache until it is evicted.
							pic.recycle();
							System.gc();
						}
					}
				}
				catch (Exception ex)
				{
					// Any failure leaves this row out of the cache, so the handler gives it the
					// default icon.
					ex.printStackTrace();
				}
			}
	    }
	}
	   
	
	/**
	 * Fetches every page of follows into mFollowers and then downloads the current user's and
	 * referrer's pictures. Once those downloads finish, it builds the screen on the main thread.
	 */
	private class UpdateContentThread extends Thread
	{
		private final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
		private final static int KEEP_ALIVE_TIME = 1;
		private int NUMBER_OF_CORES =  Runtime.getRuntime().availableProcessors();
		private GetGIFList mGetGIFList;
		
		DownloadExecuter mDecodeThreadPool;
		private BlockingQueue<Runnable>mDecodeWorkQueue;
		private boolean mCancelled;
		
		/**
		 * Asks any running request to stop and marks this thread cancelled.
		 */
		public void cancel()
		{
			if (mGetGIFList != null)
				mGetGIFList.cancel();
			
			mCancelled = true;
		}

		@Override
		public void run()
		{
			Logger.l("run get follows thread");

			SharedPreferences pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
			
			// Without a saved token nothing is fetched, and the loading view stays up.
			if (!pref.contains("access_token"))
				return;
 			
 			String access_token = pref.getString("access_token", null);
 			String url;
 			String response = new String();
 			url = GetGIFList.API_URL + "/users/self/follows?access_token=" + access_token;
 			
 			// Earlier results are cleared because parse only appends.
 			mFollowers.clear();
 			while (true)
 			{	
 				mGetGIFList = new GetGIFList();
 				
 				// Each page is tried up to three times, 300 ms apart, while the response is null
 				// or empty. An error or a response that is still null ends the thread before the
 				// screen is built.
 				for (int i=0; i<3; i++)
 	 			{
 					mGetGIFList.call(url);
 					if ((mGetGIFList.GetResponse() == null) || (mGetGIFList.GetResponse().isEmpty()))
 					{
 						try
						{
 							Logger.l("Try again");
 							Thread.sleep(300);
 						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
 					}
 					else
 						break;
 	 			}
 				
 				if (mGetGIFList.IsError() || mGetGIFList.GetResponse() == null)
				{
					Logger.l("follow error");
					return;
				}
				
 				response = mGetGIFList.GetResponse();
 				parse(response);
 				
 				// The next page URL comes from the response, and a null or empty one ends paging.
 				url = Post.getNextUrl(response);
 				Logger.l("followers: get next url=" + url);
 				if ((url == null) || url.isEmpty())
 					break;
 			}
			
 			// With no followers the screen is still built, with the current user.
 			if (mFollowers != null)
 			{
 				int size = mFollowers.size();
 				
 				ArrayList<Runnable> tasks = new ArrayList<Runnable>();
 				
				if (!mGetGIFList.isCancelled())
				{
					mDecodeWorkQueue = new LinkedBlockingQueue<Runnable>();
        			mDecodeThreadPool = new DownloadExecuter(NUMBER_OF_CORES, NUMBER_OF_CORES * 2, 
										0L, KEEP_ALIVE_TIME_UNIT, mDecodeWorkQueue);
        			Logger.l("download gifs(" + size + ")");
				}
				
				String user_profile = Pref.getPrefString("user_profile");
				if (user_profile != null)
					tasks.add(new DownloadFileThread(user_profile)); 
				
				String referrer_profile = Pref.getPrefString("referrer_profile");
				if (referrer_profile != null)
					tasks.add(new DownloadFileThread(referrer_profile)); 
				
				// The task count must be set before any task runs, because afterExecute decrements
				// it and calls send at zero. With no picture to fetch, send runs at once. For
				// example, two pictures give a count of 2, and the screen is built after the
				// second download finishes.
				mDecodeThreadPool.SetTaskNumber(tasks.size());
				for (int i=0; i < tasks.size(); i++)
					mDecodeThreadPool.execute(tasks.get(i));
				// The queued tasks still run; the pool's threads end after the last.
				mDecodeThreadPool.shutdown();
 			}			
		}
		
	    private class DownloadExecuter extends ThreadPoolExecutor
	    {
	    	private String mResponse;
	    	private AtomicInteger mTaskNumber;
	    	
	    	/**
	    	 * Builds the rows on the main thread and wires both buttons to onSelectAllClick, which
	    	 * tells them apart by the clicked view.
	    	 */
	    	protected void send()
	    	{
	    		Logger.l("update UI");
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						findViewById(R.id.top).setVisibility(View.VISIBLE);
					    setPreferenceScreen(createPreferenceHierarchy(mFollowers));
					    	    
					    findViewById(R.id.deselect_all).setOnClickListener(new View.OnClickListener()
					    {
							@Override
							public void onClick(View arg0) 
							{
								onSelectAllClick(arg0);
							}
						});
					    
					    findViewById(R.id.select_all).setOnClickListener(new View.OnClickListener() 
					    {
							@Override
							public void onClick(View arg0)
							{
								onSelectAllClick(arg0);
							}
						});
					}
				});
	    	}
	    	
			public DownloadExecuter(int corePoolSize, int maximumPoolSize, long keepAliveTime, 
											TimeUnit unit,BlockingQueue<Runnable> workQueue) 
			{
				super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
			}
			
			@Override
			protected void afterExecute(Runnable r, Throwable t)
			{
				super.afterExecute(r, t);
				
				// The atomic decrement lets only the last task to finish build the screen. Because
				// DownloadFileThread catches its own exceptions, a failed download still counts as
				// finished.
				int res = mTaskNumber.decrementAndGet();
				if (res == 0)
				{	
					send();
				}
			}
			
			public void SetTaskNumber(int TaskNumber)
			{
				if (TaskNumber == 0)
					send();
					
				mTaskNumber = new AtomicInteger(TaskNumber);
			}
	    }
	    
		/**
		 * Downloads one profile picture with the thread's shared GetGIFList. A failure is printed,
		 * and the picture is simply not stored.
		 */
		private class DownloadFileThread implements Runnable
	    {
	        private String mURL;
	        
	        public DownloadFileThread(String URL)
	        {
	        	mURL = URL;
	        }
	           
			@Override
			public void run() 
			{
				try
				{
					mGetGIFList.downloadGIF(mURL, getApplicationContext());
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
	    }
		
		/**
		 * Appends one Follow per entry of the data array when meta.code is 200, and any other code
		 * only logs the reply. A missing field throws, which stops the page at that entry but
		 * keeps the users already added before it.
		 */
		private void parse(String reply)
		{
			try 
			{
				
				JSONObject json = new JSONObject(reply);
				JSONObject meta = json.getJSONObject("meta");
				int code = meta.getInt("code");
				
				if (code != 200)
					Logger.l("error occurs = " + reply);
				else
				{
					JSONArray posts = json.getJSONArray("data");
					for (int i = 0; i < posts.length(); i++)
					{
						JSONObject post = posts.getJSONObject(i);
						Follow follow = new Follow();
						follow.mUserName = post.getString("username");
						follow.mFullName = post.getString("full_name");
						follow.mPhotoURL = post.getString("profile_picture");
						follow.mID = post.getString("id");
						
						mFollowers.add(follow);
					}	
				}
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * One user's row data: mID keys the blacklist, and mPhotoURL feeds the photo downloads.
	 */
	private class Follow
	{
		String mUserName;
		String mFullName;
		String mPhotoFileName;
		String mPhotoURL;
		String mID;
	}
	
	
	/**
	 * Saves the blacklist, and when exactly one user is left checked, saves that ID as one_user
	 * and clears DataManager data. For example, 6 users with 5 blacklisted leave 1, so one_user is
	 * set. With 4 blacklisted, one_user is removed, and data is cleared only if one_user was
	 * there.
	 */
	private void saveData()
	{
		if (mBlackList != null)
    	{	
    		Pref.setStringList("BlackList", mBlackList);
    		
    		// The blacklist holds only IDs from this list, so the difference is the number of
    		// checked rows.
    		if (mFollowers.size() - mBlackList.size() == 1)
    		{
    			Iterator<Follow> postIt = mFollowers.iterator();
    			while (postIt.hasNext())
    		    {
    				Follow p = postIt.next();
    				if (mBlackList.contains(p.mID) == false)
    				{
    					Pref.setPrefString("one_user", p.mID);
    		    		Logger.l("Feed Settings switch from feed to one user - clear data");
    		    		DataManager dm = new DataManager();
    		    		dm.clear();
    				}
    		    }
    		}
    		else
    		{
    			if (Pref.contains("one_user"))
    			{
    				Logger.l("Feed Settings switch from one user to feed - clear data");
	    			DataManager dm = new DataManager();
	    			dm.clear();
    			}
    			
    			Pref.remove("one_user");
    		}
    	}
	}
	
	/**
	 * Toggles every row by mSelect: true checks all rows and empties the blacklist, false unchecks
	 * all rows and blacklists every user. It then hides the clicked button, shows the other one
	 * and flips mSelect.
	 */
	private void onSelectAllClick(View v)
	{
		int id = R.id.select_all;
		
	    PreferenceScreen root = getPreferenceScreen();
	    for (int i=0; i<root.getPreferenceCount(); i++)
	    {
	    	CustomCheckBoxPreference check = (CustomCheckBoxPreference) root.getPreference(i);
	    	check.setChecked(mSelect);
	    }
	    
	    if (mSelect == false)
	    {
	    	if (mBlackList == null)
	    		mBlackList = new HashSet<String>();
	    	
	    	for (int i = 0; i < mFollowers.size(); i++)
	    		mBlackList.add(mFollowers.get(i).mID);
	    }
	    else
	    {
	    	if (mBlackList != null)
	    		mBlackList.clear();
	    }

	    TextView tv = (TextView) v;
	    tv.setVisibility(View.GONE);
	    if (tv.getId() == R.id.select_all)
	    	id = R.id.deselect_all;
	    
	    findViewById(id).setVisibility(View.VISIBLE);
	    
	    mSelect = !mSelect;
	}
	
    @Override
    public void finish() 
    {
    	// Refuses to close while every user is blacklisted, so at least one user stays selected.
    	// mBlackList is still null when nothing has loaded, which lets the no-network dialog close
    	// the screen.
    	if (mBlackList != null && mBlackList.size() >= mFollowers.size())
    	{	
    		Toast.makeText(this, R.string.select_one, Toast.LENGTH_SHORT ).show();
    	}
    	else
    	{
    		// Saving happens before the photo work is cancelled and before the activity ends.
    		saveData();
    		if (mPhotoThread != null)
    		{
    			mPhotoThread.cancel();
    			mPhotoThread = null;
    		}
        	
    		super.finish();
    	}
    }
}
