package com.cydato.vasttrafik.sightseeing;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * A singleton that wraps the Google Analytics tracker, for tracking page
 * views and events.
 */
public class Analytics {

	private final String LOG_TAG = getClass().getSimpleName();

	private static final String WEB_PROPERTY_ID = "UA-XXXXXXXX-1";
	private static final String WEB_PROPERTY_ID2 = "UA-XXXXXXXX-2";

	/**
	 * This defines the category and action for each Google Analytics event.
	 */
	public enum Event implements ProvidesEnumCategoryAction {
		START("Tour", "Start tour"),
		ABORT("Tour", "Tour aborted by user"),
		COMPLETE("Tour", "Tour ended"),
		COMPLETED_LEG("Tour", "Completed Legs");

		private String mCategory, mAction;

		private Event(final String category, final String action) {
			mCategory = category;
			mAction = action;
		}

		public String getCategory() {
			return mCategory;
		}

		public String getAction() {
			return mAction;
		}

	}

	/*
	 * Main variable for tracking user engagement and clicks.
	 */
	private GoogleAnalyticsTracker mTracker;

	/*
	 * While false, no page views or events are sent.
	 */
	private boolean mEnabled = true;

	/**
	 * True from startNewSession until stopSession. This stops a second session from starting and a
	 * stop from running when no session exists.
	 */
	private boolean mTracking = false;

	private static Analytics mInstance;

	private String mBacklogPage;

	/**
	 * The context is used only on the first call, and later calls ignore theirs. If that first
	 * context is null, no session starts until startSession is called with a non-null one.
	 */
	public static synchronized Analytics getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new Analytics(ctx);
		}
		return mInstance;
	}

	/**
	 * Creates the tracker and starts a session.
	 * 
	 * @param context
	 *            used for initializing GA tracking singleton
	 */
	private Analytics(final Context context) {

		mTracker = GoogleAnalyticsTracker.getInstance();
		startSession(context);
	}

	/**
	 * Must be called before sending tracks.
	 * 
	 * @param context
	 *            the Activity that is tracking (usually 'this' when in the
	 *            Activity)
	 */
	public void startSession(final Context context) {
		// Does nothing if a session is already running or the context is null.
		if (!mTracking && context != null) {
			// Dispatch every 30 seconds
			mTracker.startNewSession(WEB_PROPERTY_ID, 30, context);
			mTracking = true;
			MyLog.d(LOG_TAG, "Started session");
		}
	}

	/**
	 * Stops the tracking session, if one is running.
	 */
	public void stopSession() {
		if (mTracking) {
			mTracker.stopSession();
			mTracking = false;
			MyLog.d(LOG_TAG, "Stopped session");
		}
	}

	/**
	 * Page paths tracked by the application.
	 */
	public enum Page implements ProvidesEnumPage {
		NEW_TOUR("/newtourview"),
		IN_TOUR("/intourview"),
		TOUR_END("/tourendedview");

		private String mPage;

		Page(final String page) {
			mPage = page;
		}

		@Override
		public String getPage() {
			return mPage;
		}
	}

	/**
	 * Add a pageview called location. If tracking is not possible, the page
	 * is kept and sent with the next tracked page.
	 * 
	 * @param location
	 *            something more descriptive than "tracking page"
	 */
	public synchronized void trackPage(String location) {
		if (mEnabled && mTracker != null) {
			MyLog.i(LOG_TAG, "trackPage("+location+")");
			// Only one page is kept in the backlog. It is sent before the current page so the
			// order is preserved.
			if (mBacklogPage!=null) {
				MyLog.i(LOG_TAG, "trackPage("+location+")");
				mTracker.trackPageView(mBacklogPage);
				mBacklogPage = null;
			}
			mTracker.trackPageView(location);
		} else {
			// A later untracked page overwrites an earlier one, so at most the most recent missed
			// page is sent.
			mBacklogPage = location;
			MyLog.w(LOG_TAG, "trackPage("+location+") not sent!");
		}
	}

	/**
	 * Add a event  
	 * 
	 * @param action
	 *            what actually happened (Event.START, Event.ABORT,  etc )
	 * @param label
	 *            labels can be used to describe the action further, if labels
	 *            are not applicable enter NULL.
	 * @param value
	 *            value is not always necessary, it is usually a numerical value
	 *            associated with the labeled events.			
	 */
	public synchronized void trackEvent(Event action, String label, int value) {
		// Events are dropped, not kept, while disabled. action must not be null because it is
		// dereferenced for the log and the call.
		if (mEnabled && mTracker != null) {
			MyLog.d(LOG_TAG, "trackEvent("+action.getCategory()+", "+action.getAction()+", "+label+", "+value+")");
			mTracker.trackEvent(action.getCategory(), action.getAction(), label, value);
		}
	}

	/**
	 * Used to enable/disable the class, in case the app should not send
	 * updates.
	 * 
	 * @param enable
	 *            enable this if you want to run sessions with this class.
	 */
	public synchronized void setEnabled(boolean enable) {
		// Only sending is gated here. A running session is not stopped.
		mEnabled = enable;
	}

	private interface ProvidesEnumCategoryAction {
		String getCategory();

		String getAction();

	}

	private interface ProvidesEnumPage {
		String getPage();
	}

}
