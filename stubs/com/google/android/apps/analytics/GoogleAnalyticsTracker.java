// Stand-in for the old Google Analytics tracker, which no registry serves: it sends nothing and only logs
// each call.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
	private static final String LOG_TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	/**
	 * Ignores context and schedules no dispatch, unlike the real tracker's periodic dispatch.
	 */
	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
		Log.i(LOG_TAG, "startNewSession(" + accountId + ", " + dispatchPeriod + ")");
	}

	public void stopSession() {
		Log.i(LOG_TAG, "stopSession()");
	}

	public void trackPageView(String page) {
		Log.i(LOG_TAG, "trackPageView(" + page + ")");
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.i(LOG_TAG, "trackEvent(" + category + ", " + action + ", " + label + ", " + value + ")");
	}
}
