package com.cydato.vasttrafik.sightseeing.announcement;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.cydato.vasttrafik.sightseeing.Leg;
import com.cydato.vasttrafik.sightseeing.MyLog;
import com.cydato.vasttrafik.sightseeing.OnAnnouncementListener;
import com.cydato.vasttrafik.sightseeing.SoundEvent;
import com.cydato.vasttrafik.sightseeing.SoundManager;
import com.cydato.vasttrafik.sightseeing.Station;
import com.cydato.vasttrafik.sightseeing.Tram;
import com.cydato.vasttrafik.sightseeing.TripEntry;
import com.cydato.vasttrafik.sightseeing.VtApi;
import com.cydato.vasttrafik.sightseeing.VtApiListener;

import java.util.HashMap;
import java.util.List;

/**
 * Base for one announcement step. While alive it holds a view and a sound, and polls departures
 * for mToStation through mUpdate.
 */
public abstract class Announcement implements VtApiListener {
	private String LOG_TAG = getClass().getSimpleName();
	
	
	/**
	 * 30*1000 ms = 30 s between polls.
	 */
	protected static final int UPDATE_INTERVAL = 30*1000; // time between station updates in [ms]
	
	public static final int TYPE_APPROACH = 1;
	/**
	 * A time in minutes. It shares the value 2 with TYPE_TRANSIT, so it must not be compared
	 * against mType.
	 */
	public static final int TRANSIT_TIME  = 2; // 2 minutes buffer for transit
	public static final int TYPE_TRANSIT = 2;

	public static final int TYPE_END_APPROACH = 3;
	public static final int TYPE_END = 4;
	public static final int TYPE_EMPTY = 5;
	
	protected View mView = null;
	protected Context mContext;
	protected SoundManager mSoundManager;
	
	protected Station mFromStation;
	protected Station mToStation;
	protected int mRouteId;
	
	protected Tram mTram;
	protected Tram mTramNext;
	protected HashMap<Integer,Tram> mTramSet;
	
	protected VtApi mVtApi = new VtApi();
	protected Handler mHandler = new Handler();
	protected SoundEvent mSound = null;
	
	protected int mType;
	
	protected OnAnnouncementListener mCallback = null;
	
	/** Constructor used when announcement view is kept alive & updated. */
	public Announcement(Context context, int type, Station fromStation, Station toStation, int routeId, HashMap<Integer,Tram> tramSet) {
		MyLog.d(LOG_TAG, "Creating Announcement() of type " + type);
		
		mType = type;
		mContext = context;
		mFromStation = fromStation;
		mToStation = toStation;
		mRouteId = routeId;
		mTramSet = tramSet;
		mVtApi.setVtApiListener(this);
		setView();
	}

	/**
	 * Constructor used when announcement is only announced by voice.
	 * In this case:
	 *   * A View is created, to avoid null pointers when checking the flow.
	 *   * No listener is set on mVtApi, thereby not getting any updates.
	 */
	public Announcement(Context context, int type) {
		mView = new View(context);
		mType = type;
	}	
	
	public int getType() {
		return mType;
	}
	
	/** Creates a new view for the given announcement */
	public void setView() {
		MyLog.d(LOG_TAG, "setView()");

		if ( mView==null ) {
			// Clears any pending poll so that only one mUpdate loop is ever queued.
			mHandler.removeCallbacks(mUpdate);
			
			mTramNext = getDefaultTram(mToStation, mRouteId);
			
			// With no default tram, no view, sound or polling is set up, and mView stays null.
			if (mTramNext != null) { // Instance may not be fully initialized.
				if (mCallback != null) {
					// When reached from the constructor, mCallback is still null, so no change is
					// reported then.
					mCallback.onTramChange(this,mTramNext);
				}
				mView = createView();
				mSound = createSound();
				mHandler.post(mUpdate);
			} else {
				MyLog.e(LOG_TAG, "   getDefaultTram returned null!");
			}
				
		} else {
			MyLog.e(LOG_TAG, "Trying to reinitialize a live object");
		}
	}
	
	/** Must be called prior to moving to the next announcement, thus releasing resources. */
	public void onDestroy() {
		MyLog.d(LOG_TAG, "onDestroy()");
		// Remove any pending entity updates
		mHandler.removeCallbacks(mUpdate);
		
		// Drops async results that arrive after destruction.
		mVtApi.setVtApiListener(null);
		
		mType = -1;
		mContext = null;
		mFromStation = null;
		mToStation = null;
		mRouteId = -1;
		mTramSet = null;
		mTram = null;
		mTramNext = null;
	}
	
	/** Default behaviour for retrieving the relevant tram is to take the first one in the list of available trams. */
	protected Tram getDefaultTram( Station station, int routeId) {
		MyLog.d(LOG_TAG, "getDefaultTram(" + station.mName + ", " + routeId + ")");
		Tram tram = null;
		
		List<Leg> legList = station.getLegList(routeId);
		
		if ( mTramSet != null ) {			
			MyLog.d(LOG_TAG, "   returning tram with key " + legList.get(0).mTrams[0]);
			tram = mTramSet.get( legList.get(0).mTrams[0] );
		} else {
			MyLog.e(LOG_TAG, "mTramSet is null!");
		}
		
		return tram;
	}
	
	public View getView() {
		return mView;
	}
	
	public SoundEvent getSound() {
		return mSound;
	}
	
	public void setOnAnnouncementListener(OnAnnouncementListener callback) {
		mCallback = callback;
	}
	
	protected abstract View createView();
	protected abstract SoundEvent createSound();
	
	@Override
	public abstract void onEntryListForStationAsync(Station station, List<TripEntry> entries);
	
	
	/**
	 * Re-posts itself after each request, so polling continues until onDestroy clears mToStation.
	 */
	protected Runnable mUpdate = new Runnable() {
		@Override
		public void run() {
			MyLog.d(LOG_TAG, "mUpdate.run()");

			if ( mVtApi!=null && mToStation!=null ) {
				mVtApi.getTripsForStationAsync(mToStation);
				mHandler.postDelayed(this, UPDATE_INTERVAL);
			} else {
				MyLog.i(LOG_TAG, "Object destroyed, exiting");
			}
		}
	};

}
