// Stand-in for Google Analytics v1: logs page views; sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() { return instance; }

	public void startNewSession(String accountId, Context context) {}

	public void trackPageView(String path) { Log.i("GoogleAnalyticsTracker", "pageview " + path); }

	/**
	 * Returns true although nothing is queued or sent, unlike the SDK.
	 */
	public boolean dispatch() { return true; }

	public void stopSession() {}
}
