/*
 * Stand-in for the analytics SDK v3 (com.google.analytics.tracking.android), which no registry
 * serves. Trackers build hits as maps, GAServiceManager queues them and dispatchLocalHits writes
 * them to the log instead of sending them anywhere.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics sInstance;
	private final Logger mLogger = new Logger();
	private boolean mDryRun;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	public Tracker getTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	public void setDryRun(boolean dryRun) {
		mDryRun = dryRun;
	}

	public Logger getLogger() {
		return mLogger;
	}
}
