/*
 * Application object that sets up the locale, the crash UUID and analytics at start-up. It loads
 * the POI, reseller, station, tram and waypoint data from raw resources the first time each getter
 * is called and caches the result. It also exposes itself as a static Context through getContext.
 * Analytics sessions are wrapped so that a stop runs only after a delay and a later start cancels
 * it.
 */
package com.cydato.vasttrafik.sightseeing;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class SightseeingApplication extends Application {

	private final String								LOG_TAG				= getClass().getSimpleName();

	/**
	 * Each cache stays null until its getter first runs.
	 */
	private List<Poi>									mPoiList;
	List<Waypoint>										mWaypointList;
	private HashMap<String, Reseller>					mResellerList;
	private HashMap<Integer, Tram>						mTramList;

	public HashMap<Integer, Station>					mStationList;

	/**
	 * Set first in onCreate, so getContext already returns this instance while the remaining
	 * start-up steps run. Before onCreate it returns null.
	 */
	private static Context								mContext;

	// Analytics
	private Analytics									mAnalytics;
	private Handler										mHandler			= new Handler();
	/**
	 * Ends the analytics session. stopTracking posts it and startTracking cancels it. Exceptions
	 * are logged rather than thrown from the Handler's thread.
	 */
	private Runnable									mStopTracking		= new Runnable() {
		@Override
		public void run() {
			try {
				mAnalytics.stopSession();
			} catch (Exception e) {
				MyLog.e(LOG_TAG, e.toString());
			}
		}
	};
	/**
	 * Milliseconds, i.e. 30 seconds.
	 */
	private static final int							STOP_TRACKING_DELAY	= 30000;

	// Feedback
	private static final String							CONTEXT				= "com.cydato.feedback";
	/**
	 * Name of the shared preferences file, inside the CONTEXT package, that holds the crash UUID.
	 */
	private static final String							PREFERENCES			= "feedback";
	/**
	 * Key for the active view.
	 */
	private static final String							KEY_ACTIVE_VIEW		= "active_view";
	/**
	 * Clean exit key.
	 */
	private static final String							KEY_CLEAN_EXIT		= "clean_exit";
	/**
	 * UUID key.
	 */
	private static final String							KEY_UUID			= "uuid";

	@Override
	public void onCreate() {
		mContext = this;

		// Load prices.
		PriceManager.loadPrices();

		// Locale and UUID are set up before the Analytics instance is created.
		setLocale();
		setUuid();

		mAnalytics = Analytics.getInstance(this);

		super.onCreate();
         Fabric.with(this, new Crashlytics());
	}

	public void setLocale() {
		setLocalePreference(getLocale());
	}

	public String getLocale() {
		String retVal = getSharedPreferences(Constant.PREFERENCES, MODE_PRIVATE).getString(
				Constant.LOCALE, "");

		// With no stored preference, the first two characters of the default locale are used. For
		// example, "sv_SE" gives "sv".
		if ("".equals(retVal)) {
			MyLog.i(LOG_TAG, "Getting default locale");
			retVal = Locale.getDefault().toString().substring(0, 2);
		}
		MyLog.d(LOG_TAG, "Returning " + retVal);
		return retVal;
	}

	public void setLocalePreference(String locale) {
		// Sets both the JVM default locale and the resources' configuration, so later resource
		// lookups use the chosen language.
		Locale loc = new Locale(locale);
		Locale.setDefault(loc);
		Configuration config = new Configuration();
		config.locale = loc;
		this.getResources().updateConfiguration(config, this.getResources().getDisplayMetrics());
	}

	public List<Poi> getPoiList() {

		// Parsed on the first call only. Later calls return the same cached list.
		if (mPoiList == null) {
			long time = System.currentTimeMillis();
			PoiFactory poiFactory = new PoiFactory();
			mPoiList = poiFactory.parse(this, R.raw.pois, null);
			MyLog.i(LOG_TAG, "Initiated mPoiList in " + (System.currentTimeMillis() - time) + " milliseconds");
		}
		return mPoiList;
	}

	public HashMap<String, Reseller> getResellerList() {
		if (mResellerList == null) {
			long time = System.currentTimeMillis();
			ResellerFactory factory = new ResellerFactory();
			// If parsing fails, factory.parse returns null and the field stays null, so the next
			// call tries loading again.
			mResellerList = factory.parse(this, R.raw.resellers);
			MyLog.i(LOG_TAG, "Initiated mResellerList in " + (System.currentTimeMillis() - time) + " milliseconds");
		}

		return mResellerList;
	}

	public HashMap<Integer, Station> getStationList() {
		if (mStationList == null) {
			long time = System.currentTimeMillis();
			StationFactory stationFactory = new StationFactory();
			mStationList = stationFactory.parse(this, R.raw.stations, null);
			MyLog.i(LOG_TAG, "Initiated mStationSet in " + (System.currentTimeMillis() - time) + " milliseconds");
		}
		return mStationList;
	}

	public HashMap<Integer, Tram> getTramList() {
		if (mTramList == null) {
			long time = System.currentTimeMillis();
			TramFactory factory = new TramFactory();
			mTramList = factory.parse(this, R.raw.traminfo);
			MyLog.i(LOG_TAG, "Initiated mTramList in " + (System.currentTimeMillis() - time) + " milliseconds");
		}
		return mTramList;
	}

	public List<Waypoint> getWaypointList() {
		if (mWaypointList == null) {
			long time = System.currentTimeMillis();
			WaypointFactory pointFactory = new WaypointFactory();
			mWaypointList = pointFactory.parse(this, R.raw.waypoints);
			MyLog.i(LOG_TAG, "Initiated mWaypointList in " + (System.currentTimeMillis() - time) + " milliseconds");
		}
		return mWaypointList;
	}

	/**
	 * Reads the crash reporting UUID from the feedback package's shared preferences, creating and saving it if missing.
	 */
	private void setUuid() {

		Context context = null;
		try {
			// If that package is not installed, context stays null and no UUID is read or created.
			context = createPackageContext(CONTEXT, Context.CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String uuid = null;
		if (context != null) {
			// Check if the uuid exist in the shared preferences.
			SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_WORLD_READABLE);

			uuid = prefs.getString(KEY_UUID, "");
			// An empty default from getString means no UUID has been stored yet. A random one is
			// generated and committed synchronously, so later starts reuse it.
			if (uuid == null || "".equals(uuid)) {
				uuid = UUID.randomUUID().toString();
				// Save the UUID.
				SharedPreferences.Editor settingsEditor = prefs.edit();
				settingsEditor.putString(KEY_UUID, uuid);
				settingsEditor.commit();
			}
		}
		if (uuid != null) {
			MyLog.d(LOG_TAG, "Setting crash uuid: " + uuid);
		}
	}

	public void setActiveView(String name) {
	}

	/**
	 * Tracks an activity with the tracking tool.
	 * 
	 * @param activity The name of the activity.
	 */
	public void trackActivity(final String activity) {
		// Each call starts a new thread so the caller does not wait on analytics. Successive calls
		// have no guaranteed order.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mAnalytics.trackPage(activity);
			}
		}).start();
	}

	/**
	 * Tracks an event with the tracking tool.
	 * 
	 * @param event The event type to track.
	 * @param label A label describing the event.
	 * @param value An integer relating to the event.
	 */
	public void trackEvent(final Analytics.Event event, final String label, final int value) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				mAnalytics.trackEvent(event, label, value);
			}
		}).start();
	}

	/**
	 * Starts the tracking session with the tracking tool.
	 */
	public void startTracking() {
		// Removes any pending delayed stop, so a stopTracking followed by startTracking within 30
		// seconds never runs stopSession.
		mHandler.removeCallbacks(mStopTracking);
		mAnalytics.startSession(this);
	}

	/**
	 * Stops the current tracking session after a delay.
	 */
	public void stopTracking() {
		// removeCallbacks in startTracking removes every pending posting of this Runnable,
		// including repeated ones.
		mHandler.postDelayed(mStopTracking, STOP_TRACKING_DELAY);
	}

	public static Context getContext() {
		return mContext;
	}
}
