/*
 * Stand-in for the analytics SDK v3 dispatcher (see GoogleAnalytics): hits wait in a queue until
 * dispatchLocalHits writes each one to the log under the tag GAV3.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.LinkedList;
import java.util.Map;

public class GAServiceManager {
	private static GAServiceManager sInstance;
	private final LinkedList<Map<String, String>> mQueue = new LinkedList<Map<String, String>>();

	public static synchronized GAServiceManager getInstance() {
		if (sInstance == null) {
			sInstance = new GAServiceManager();
		}
		return sInstance;
	}

	synchronized void queue(Map<String, String> hit) {
		mQueue.add(hit);
	}

	public synchronized void dispatchLocalHits() {
		while (!mQueue.isEmpty()) {
			Log.i("GAV3", "dispatch hit " + mQueue.removeFirst());
		}
	}
}
