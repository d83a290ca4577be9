/*
 * Stand-in for the analytics SDK v3 tracker (see GoogleAnalytics): stamps each hit with its
 * tracking id and queues it for dispatch.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
	private final String mTrackingId;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		hit.put("&tid", mTrackingId);
		GAServiceManager.getInstance().queue(hit);
	}
}
