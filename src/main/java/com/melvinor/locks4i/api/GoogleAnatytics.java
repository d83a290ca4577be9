/*
 * Holds one lazily created analytics tracker and sends screen views and events through it,
 * dispatching each hit at once. onCreate must run before tracking; until then, and after
 * onDestroy, both track methods send nothing.
 */
package com.melvinor.locks4i.api;

import android.content.Context;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.melvinor.locks4i.Logger;
import com.melvinor.locks4i.R;

public class GoogleAnatytics 
{
	static GoogleAnatytics ga = null;
	private Tracker mTracker;
	
	private GoogleAnatytics()
	{
		
	}
	
	public static GoogleAnatytics getInstance()
	{
		if (null == ga) {
			ga = new GoogleAnatytics();
		} 
		return ga;
	}
	
	public void onCreate(Context ctx)
	{
		try
		{
			Logger.l("google analytics start tracking");
			String account = ctx.getResources().getString(R.string.google_account);
			// The tracker id comes from the google_account string resource. Live sending and
			// verbose library logging are switched on only when a tracker is returned.
			mTracker = GoogleAnalytics.getInstance(ctx).getTracker(account);
			if(mTracker != null)
			{
				GoogleAnalytics.getInstance(ctx).setDryRun(false);
				GoogleAnalytics.getInstance(ctx).getLogger().setLogLevel(com.google.analytics.tracking.android.Logger.LogLevel.VERBOSE);
				Logger.l("google analytics account ="+account);
			}
		}
		catch(Exception e)
		{
			Logger.l(e);
		}
	}
	
	public void onDestroy()
	{
		try
		{
			Logger.l("stop tracking");
			if(mTracker != null)
			{
				mTracker = null;
			}
		}
		catch(Exception e)
		{
			Logger.l(e);
		}
	}
	
	public void trackPage(String name)
	{
		try
		{
			if(mTracker != null)
			{
				Logger.l("track: " + name);
				// "&cd" is the screen name parameter
				mTracker.send(MapBuilder.createAppView().set("&cd",name).build());
				GAServiceManager.getInstance().dispatchLocalHits();
			}
		}
		catch(Exception e)
		{
			Logger.l(e);
		}
	}
	
	/**
	 * Unlike trackPage, this method does not catch errors thrown while sending, so they reach the
	 * caller.
	 */
	public void trackEvent(String category, String action, String label,long value)
	{
		Logger.l("track: " + category);
		if(mTracker == null)
		{
			return;
		}
		mTracker.send(MapBuilder.createEvent(category, action, label,value).build());      
		GAServiceManager.getInstance().dispatchLocalHits();
	}
}
