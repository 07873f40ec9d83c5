/*
 * Shows a map, follows the device location from the GPS and network providers, and picks the
 * nearest station from the application's station list, leaving out stations served only by route 2
 * outside set hours. A Handler runnable repeats every 10 seconds: it finds the nearest station,
 * picks the least-traveled route from counts kept in SharedPreferences, and asks VtApi for trips
 * asynchronously, and the callback picks a tram. State changes are posted to the same Handler and
 * restyle the start button or show the out-of-range dialog. Start, when on a station, launches
 * ActivitySightseeing with station, route and tram, and raises that route's count.
 */
package com.cydato.vasttrafik.sightseeing;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ActivityFindStation extends MapActivity implements VtApiListener
{
	private String LOG_TAG = getClass().getSimpleName();
	/**
	 * Values of mState. They are assigned only in ChangeState.run, which runs on mHandler.
	 */
	private static final int STATE_NO_POSITION = 0;
	private static final int STATE_GOT_POSITION = 1;
	private static final int STATE_ON_STATION = 2;
	private static final int STATE_OUT_OF_RANGE = 3;
	
	/**
	 * Ids passed to showDialog, onCreateDialog and dismissDialog.
	 */
	private static final int DIALOG_NO_GPS = 1;
	private static final int DIALOG_OUT_OF_RANGE = 2;
	
	/**
	 * updateState compares this with Station.mDistance, which Location.distanceTo gives in meters.
	 */
	private static final int OUT_OF_RANGE = 2000; //in meters
	
	private static final int HYSTERESIS_RANGE = 10; //in meters
	
	/**
	 * Minimum movement, in meters, for the location updates requested in onResume.
	 */
	private static final int UPDATE_RANGE = 10; //in meters
	
	/**
	 * Upper bound applied after zoomToSpan, so a position very close to the station cannot zoom
	 * the map in past level 17.
	 */
	private static final int LOWEST_ZOOM_LEVEL = 17;
	
	/**
	 * Each side of the bounding box grows by this fraction of its span, so a span is doubled in
	 * total.
	 */
	private static final float HORIZONTAL_PADDING = 0.5f;
	private static final float VERTICAL_PADDING = 0.5f;

	private static final int THIRTY_SECONDS = 30000;

	/**
	 * Hour bounds for setupStations. On weekdays route 2 stations are kept from 7:00 until before
	 * 18:00, and on weekends from 7:00 until before 11:00.
	 */
	private static final int TIME_BEFORE_VARDAG = 18;

	private static final int TIME_AFTER_VARDAG = 7;

	private static final int TIME_BEFORE_END_OF_WEEK = 11;

	private static final int TIME_AFTER_END_OF_WEEK = 7;
	
	private MapController mMapController;
	private MapView mMap;
	/**
	 * Stays STATE_NO_POSITION until updateState posts a ChangeState.
	 */
	private int mState = STATE_NO_POSITION;
	
    private LocationManager mLocationManager;

    private LocationListener mLocationListener;
    
	/**
	 * Last fix passed to updateMyLocation. findNearestStation returns null while it is null.
	 */
	private Location mMyLocation = null;
	private Station mNearestStation = null;
	private Route mBestRoute = null;
	/**
	 * -1 means no tram is chosen yet, and the start button refuses to launch until it is set.
	 */
	private int mBestTram = -1;
	/**
	 * The single station marker now in itemizedOverlay. It is removed before a new one is added.
	 */
	private OverlayItem mNearestLocation = null;
	private List<Overlay> mapOverlays;
	private Drawable drawable;
	private StationItemizedOverlay itemizedOverlay;
	private MyLocationOverlay myLocOverlay;
	/**
	 * Minimum time, in milliseconds, between the location updates requested in onResume.
	 */
	private static final int UPDATE_INTERVAL = 10000;
	private static final int VT_UPDATE_INTERVAL = 10000;
	
	/**
	 * Set by getNextRoute to the count of the chosen route. The start button stores this value
	 * plus one.
	 */
	private int mMinTravels = Integer.MAX_VALUE;
	private static final String FILENAME = "TramSightseeing";
	/**
	 * Key prefix for travel counts, so route 3 is stored under "route_3".
	 */
	private static final String ROUTE = "route_";

	/**
	 * Either the application's map or a filtered copy from removeRouteTwo.
	 */
	private HashMap<Integer, Station> mStationSet;
	
	private HashMap<Integer, Tram> mTramSet;
	
	/**
	 * Runs mUpdate and every ChangeState, so mState and the views are changed on one thread.
	 */
	private Handler mHandler = new Handler();
	

	
	private VtApi mVtApi = new VtApi();
	
	/**
	 * True from onPause until onResume. It stops mUpdate from rescheduling and makes late trip
	 * results be ignored.
	 */
	private boolean mExiting = false;
	
	Button mStartButton;
	/**
	 * Set by setupStations. getNextRoute then skips any route named "2", even at stations that
	 * also serve other routes.
	 */
	private boolean mNoRouteTwo = false;
	
	/**
	 * Locale captured in onCreate. onResume restarts the activity if the application locale has
	 * changed since then.
	 */
	private String mLocale =  "";
	/**
	 * Alternates in updateMyLocation between zooming to fit position and station, and centering on
	 * the position.
	 */
	private boolean mToggle = true;
	
	/**
	 * Dialogs are shown only while this is true, between onResume and onPause.
	 */
	private boolean mVisible = false;
	/**
	 * Set once the GPS dialog has been created and never cleared, so dismissDialog is not called
	 * for a dialog id that was never created.
	 */
	private boolean mGpsDialog = false;
	
	private ImageView mViewMenu;
	/**
	 * Highlights one substring of each of two texts through setColor. Each substring must occur in
	 * its full text.
	 */
	private void setupText()
	{
		{
			TextView text = (TextView)findViewById(R.id.text);
			String fulltext = getString(R.string.the_tour_is_forty_minutes_long);
			String subText = getString(R.string.forty);
			setColor(text, fulltext, subText, Color.WHITE);
		}

		{
			TextView text = (TextView)findViewById(R.id.go_to_the_stop);
			String fulltext = getString(R.string.go_to_the_stop);
			String subText = getString(R.string.start);
			setColor(text, fulltext, subText, Color.WHITE);
		}			
	}

	private void setupButtons()
	{
		// Its click handler does nothing but show toasts unless mState is STATE_ON_STATION or the
		// develop debug state is set.
		mStartButton = (Button)findViewById(R.id.button1);
		mStartButton.setEnabled(true);
		mStartButton.setOnClickListener( new OnClickListener()
		{
			public void onClick(View view)
			{
				if(STATE_NO_POSITION == mState)
				{
					Toast.makeText(ActivityFindStation.this, getString(R.string.must_have_location), Toast.LENGTH_SHORT).show();
				}
				else if(STATE_GOT_POSITION == mState)
				{
					Toast.makeText(ActivityFindStation.this, getString(R.string.you_must_be_closer), Toast.LENGTH_SHORT).show();
				}
				
				// In the develop debug state, start is allowed whatever mState is. The toasts above
				// still show, and the else branch logs for those states.
				if((STATE_ON_STATION == mState) || (Debug.DEBUG_STATE_DEVELOP == Debug.DEBUG_STATE))
				{
					try
					{
						Intent intent = new Intent();
						intent.setClass(ActivityFindStation.this, ActivitySightseeing.class);
						// All three must be known. mBestTram is set by mUpdate or by the trip
						// callback.
						if((null != mNearestStation) && (null != mBestRoute) && (-1 != mBestTram))
						{
							intent.putExtra("station", mNearestStation.mId);
							// The route name must parse as an integer. Otherwise the exception is
							// caught below and nothing starts.
							intent.putExtra("route", Integer.parseInt(mBestRoute.mName));
							intent.putExtra("tram", mBestTram);
							// Stops the periodic update before leaving, because finish follows.
							mHandler.removeCallbacks(mUpdate);
							MyLog.d(LOG_TAG, "Sending intent with station id " + mNearestStation.mId + " route " + mBestRoute.mName + " and tram " + mBestTram);
							startActivity(intent);
							// Stores the chosen route's count plus one. If route 3 had been
							// traveled 2 times, "route_3" becomes 3, so a less-traveled route wins
							// next time.
							setNextRoute(ActivityFindStation.this, Integer.parseInt(mBestRoute.mName), mMinTravels + 1);
							finish();
							((SightseeingApplication)getApplication()).trackEvent(Analytics.Event.START, mNearestStation.mName, 0);
						}
						else
						{
							MyLog.e(LOG_TAG, "Not enough information to start sightseeing!");
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					MyLog.e(LOG_TAG, "Unknown state!");
				}
			}
		});
		
		//If we are in debug state, create some debug buttons!
		if(Debug.DEBUG_STATE_DEVELOP == Debug.DEBUG_STATE)
		{
			// Feeds the location of station key 5 straight to the listener, so the app acts as if
			// it were standing on that station.
			Button button = (Button)findViewById(R.id.debug_button1);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view)
				{
					mLocationListener.onLocationChanged(mStationSet.get(5).mLocation);
				}
			});

			button = (Button)findViewById(R.id.debug_button2);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view)
				{
					// Offsets the fix from station 5 by 0.002 degrees of latitude and 0.001
					// degrees of longitude. That is a few hundred meters north-east, so the start
					// button should not become active.
					Location loc = new Location("Debug");
					loc.setLongitude(mStationSet.get(5).mLocation.getLongitude() + 0.001f);
					loc.setLatitude(mStationSet.get(5).mLocation.getLatitude() + 0.002f);
					mLocationListener.onLocationChanged(loc);
				}
			});
		}
	}
	
	/**
	 * Centers the map on fixed coordinates at zoom 17 before any fix. GeoPoint takes microdegrees,
	 * hence the multiplication by 1E6.
	 */
	private void setupMap()
	{
		mMap = (MapView)findViewById(R.id.map);
		mMap.setBuiltInZoomControls(true);
		mMap.setSatellite(false);
		
		mMapController = mMap.getController();
		double lat = 57.70677;
		double lng = 11.96948;
		GeoPoint point = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
					
		mMapController.animateTo(point);
		mMapController.setZoom(17);
		mMap.invalidate();
		
	    // Add the MyLocationOverlay
	    myLocOverlay = new MyLocationOverlay(this, mMap);
	    // The overlay draws the device position and compass on the map. onResume and onPause
	    // enable and disable it again.
	    myLocOverlay.enableMyLocation();
	    myLocOverlay.enableCompass();
	    mMap.getOverlays().add(myLocOverlay);
	    
	  //Setup overlays
		mapOverlays = mMap.getOverlays();
		// itemizedOverlay is added to the map only once a nearest station is found in
		// updateMyLocation.
		drawable = this.getResources().getDrawable(R.drawable.pin);
		itemizedOverlay = new StationItemizedOverlay(drawable);
	}

	@Override
	protected boolean isRouteDisplayed()
	{
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// The setup calls fill the fields that the location callback, mUpdate and the buttons
		// later use: map overlays, location listener, station set and start button.
		super.onCreate(savedInstanceState);
		MyLog.d(LOG_TAG, "onCreate()");
		((SightseeingApplication)getApplication()).setLocale();
		mLocale = ((SightseeingApplication)getApplication()).getLocale();
		
		mHandler.removeCallbacks(mUpdate);
		
		setContentView(R.layout.find_start);

		setupMap();
		setupLocation();
		setupStations();
		setupButtons();
		setupText();
		
		// Trams used by onEntryListForStationAsync to resolve the current route's trams.
		mTramSet = ((SightseeingApplication)getApplicationContext()).getTramList();
		
		// Routes results of getTripsForStationAsync back to onEntryListForStationAsync.
		mVtApi.setVtApiListener(this);
		
		mViewMenu = (ImageView)findViewById(R.id.menu_overflow);
		mViewMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityFindStation.this.openOptionsMenu();
				
			}
		});
	}

	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		MyLog.d(LOG_TAG, "onResume()");
		mVisible = true;
		// onPause removed all updates, so they are requested again here, throttled to 10 s and 10
		// m.
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_INTERVAL, UPDATE_RANGE, mLocationListener); 
		mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, UPDATE_INTERVAL, UPDATE_RANGE, mLocationListener);
		myLocOverlay.enableMyLocation();
		myLocOverlay.enableCompass();
		mExiting = false;
		// Runs the first update at once. mUpdate then reschedules itself until mExiting is set.
		mHandler.post( mUpdate );
		((SightseeingApplication)getApplication()).startTracking();
		((SightseeingApplication)getApplication()).trackActivity(Analytics.Page.NEW_TOUR.getPage());
		// If the locale changed while the activity was paused, the activity restarts so its
		// strings load in the new language.
		if(!mLocale.equals(((SightseeingApplication)getApplication()).getLocale()))
		{
			MyLog.w(LOG_TAG, "Changed locale");
			finish();
			startActivity(getIntent());
		}
		BaseActivity.showClosedDialog(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		MyLog.d(LOG_TAG, "onPause()");
		mVisible = false;
		((SightseeingApplication)getApplication()).stopTracking();
		// Stops location updates, overlay tracking and the periodic update while the activity is
		// not visible.
		mLocationManager.removeUpdates(mLocationListener);
		myLocOverlay.disableMyLocation();
		myLocOverlay.disableCompass();
		mExiting = true;
		mHandler.removeCallbacks(mUpdate);
	}

	/**
	 * Forwards fixes to updateMyLocation, and shows or dismisses the no-GPS dialog as providers
	 * are turned off and on.
	 */
	private class PrivateLocationListener implements LocationListener
	{
		public void onLocationChanged(Location location)
		{
			if(location != null)
			{
				MyLog.d(LOG_TAG, "onLocationChanged(" + location.getProvider() + ")");
				updateMyLocation(location);
			}
		}

		public void onProviderDisabled(String provider)
		{
			if(provider != null)
			{
		    	MyLog.d(LOG_TAG, "onProviderDisabled(" + provider + ")");
				// Only a disabled GPS provider, not the network provider, triggers the dialog, and
				// only while visible.
				if(!provider.equals(LocationManager.NETWORK_PROVIDER))
				{
					if(mVisible)
					{
		                showDialog(DIALOG_NO_GPS);
					}
				}
			}
		}

		//From GPS or network
		public void onProviderEnabled(String provider)
		{
			if(provider != null)
			{
				MyLog.d(LOG_TAG, "onProviderEnabled(" + provider + ")");
				// dismissDialog throws for a dialog that was never shown.
				if(mGpsDialog)
					dismissDialog(DIALOG_NO_GPS);
			}
        }

		//From GPS or network
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}
	}
	
	public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu_trip, menu);
	    return true;
	}
	
    
    /**
     * Opens settings or ticket information. It returns true for every item, even unknown ones.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            Intent intent = new Intent();
	        switch (item.getItemId()) 
	        {
	        case R.id.settings:
				intent.setClass(this, ActivitySettings.class);
	            startActivity(intent);
				break;
	        case R.id.ticket:
				intent.setClass(this, ActivityTicketInformation.class);
	            startActivity(intent);
				break;
			default:
				break;
            }
        }
        catch(Exception e)
        {
			e.printStackTrace();
		}
		return true;
	}
	
    /**
     * A time and distance of 0 ask for every update from both providers until onResume registers
     * them again with limits.
     */
    private void setupLocation()
    {
        mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        
        mLocationListener = new PrivateLocationListener();
        
        //Register for updates from gps provider
        mLocationManager.requestLocationUpdates
    	(
			LocationManager.GPS_PROVIDER, 
			0,
			0, 
			mLocationListener
    	);
        
        //Register for updates from network provider
        mLocationManager.requestLocationUpdates
    	(
			LocationManager.NETWORK_PROVIDER, 
			0,
			0, 
			mLocationListener
    	);
    }
    
	//Create a list of stations to search through
	private void setupStations()
	{
		// The weekday check below uses getDay, where 0 is Sunday, so 1 to 5 are Monday to Friday.
		mStationSet = ((SightseeingApplication)getApplication()).getStationList();
		//Check the date and time, if in weekends or before/after working hours on 
		//weekdays then removeRouteTwo(mStationSet) from the list of stations to check
		Date date = new Date();
		
		mNoRouteTwo = false;
		if(1 <= date.getDay() && 6 > date.getDay())
		{
			// Example: Tuesday at 18:30 gives hour 18, which is not below 18, so route 2 is
			// dropped. Saturday at 10:00 gives hour 10, which is at least 7 and below 11, so it is
			// kept.
			if(TIME_AFTER_VARDAG > date.getHours() || TIME_BEFORE_VARDAG <= date.getHours())
			{
				mNoRouteTwo = true;
				mStationSet = removeRouteTwo(mStationSet);
			}
		}
		else
		{
			if(TIME_AFTER_END_OF_WEEK > date.getHours() || TIME_BEFORE_END_OF_WEEK <= date.getHours())
			{
				mNoRouteTwo = true;
				mStationSet = removeRouteTwo(mStationSet);
			}
		}
	}

	/**
	 * Builds a new map and leaves the input untouched. A station is left out only when route key 2
	 * is its single route. Entries are keyed by station.mId, not by the input key.
	 */
	protected HashMap<Integer, Station> removeRouteTwo(HashMap<Integer, Station> stationSet)
	{
		HashMap<Integer, Station> retVal = new HashMap<Integer, Station>();
		for(Integer key : stationSet.keySet())
		{
			Station station = stationSet.get(key);
			if(1 == station.mRouteSet.size() && station.mRouteSet.containsKey(2))
				MyLog.d(LOG_TAG, "Not adding station " + station.mName);
			else
			{
				retVal.put(station.mId, station);
			}
		}
		return retVal;
	}

	/**
	 * Stores the fix, finds the nearest station, and updates the label and marker only when that
	 * station's name changes. Then it moves the map.
	 */
	private void updateMyLocation(Location location)
	{
		mMyLocation = location;
		Station station = findNearestStation();
		if(null != station)
		{
			if(null != mNearestStation)
			{
				MyLog.d(LOG_TAG, "    nearest station: " + station.mName);
				MyLog.d(LOG_TAG, "    old nearest station: " + mNearestStation.mName);
				// Stations are compared by name, so a new object with the same name changes
				// nothing on screen.
				if(!station.mName.equals(mNearestStation.mName))
				{
					//Use new station
					TextView tv = (TextView)findViewById(R.id.station_text);
					tv.setText(station.mName);

				    //Add the stations location as marker on the map
				    if(null != mNearestLocation)
				    	itemizedOverlay.removeOverlay(mNearestLocation);
				    mNearestLocation = new OverlayItem(new GeoPoint((int)(station.mLocation.getLatitude()*1E6), (int)(station.mLocation.getLongitude()*1E6)), "", "");
				    itemizedOverlay.addOverlay(mNearestLocation);
				    // The overlay is added to the map list only if it is not already there.
				    if(!mapOverlays.contains(itemizedOverlay))
				    	mapOverlays.add(itemizedOverlay);
				}
			}
			else
			{
				//First station
				TextView tv = (TextView)findViewById(R.id.station_text);
				tv.setText(station.mName);
				// On the first station, the progress view is hidden, the flipper starts, the
				// marker is placed, and an immediate update is posted to choose a route.
				ViewFlipper flipper = (ViewFlipper)findViewById(R.id.flipper);
				flipper.setVisibility(View.VISIBLE);
				flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.flipper_push_up_in));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.flipper_push_up_out));
				flipper.startFlipping();
				
				LinearLayout layout = (LinearLayout)findViewById(R.id.progress);
				layout.setVisibility(View.GONE);
				 if(null != mNearestLocation)
				    	itemizedOverlay.removeOverlay(mNearestLocation);
				    mNearestLocation = new OverlayItem(new GeoPoint((int)(station.mLocation.getLatitude()*1E6), (int)(station.mLocation.getLongitude()*1E6)), "test", "");
				    itemizedOverlay.addOverlay(mNearestLocation);
				    mapOverlays.add(itemizedOverlay);
				   
				   mHandler.post(mUpdate);
			}
		}

		//Might be null if no location or stations are set
		mNearestStation = station;
		// Odd-numbered fixes zoom to fit, and even-numbered ones center the map on the position.
		if(mToggle)
		{
			mToggle = !mToggle;
			MyLog.d(LOG_TAG, "Zoom");
			if(null != station)
			{		
				// Example: position at latitude 57.7000 and station at 57.7010 give 57700000 and
				// 57701000. The span is 1000, hpad is 500, and the span after padding is 2000.
				int myMaxLat = (int)Math.max(mMyLocation.getLatitude() * 1E6, station.mLocation.getLatitude() * 1E6);
				int myMinLat = (int)Math.min(mMyLocation.getLatitude() * 1E6, station.mLocation.getLatitude() * 1E6);
				int myMaxLon = (int)Math.max(mMyLocation.getLongitude() * 1E6, station.mLocation.getLongitude() * 1E6);
				int myMinLon = (int)Math.min(mMyLocation.getLongitude() * 1E6, station.mLocation.getLongitude() * 1E6);
				
				int hpad = (int)((myMaxLat - myMinLat) * HORIZONTAL_PADDING);
				int vpad = (int)((myMaxLon - myMinLon) * VERTICAL_PADDING);
				
				myMaxLat = myMaxLat + hpad;
				myMinLat = myMinLat - hpad;
				myMaxLon = myMaxLon + vpad;
				myMinLon = myMinLon - vpad;
				
								
				mMapController.zoomToSpan(myMaxLat - myMinLat, myMaxLon - myMinLon);
				// A larger zoom level is closer, so anything past 17 is pulled back.
				if (LOWEST_ZOOM_LEVEL < mMap.getZoomLevel())
				{
					mMapController.setZoom(LOWEST_ZOOM_LEVEL);
				}
			}
		}
		else
		{
			mToggle = !mToggle;
   			MyLog.d(LOG_TAG, "animating to center position");
			// make a GeoPoint from your latitude and longitude
		GeoPoint myGeoPoint = new GeoPoint((int)(mMyLocation.getLatitude()*1E6),(int)(mMyLocation.getLongitude()*1E6));
			// Centers on the current fix without changing the zoom level.
			mMapController.animateTo(myGeoPoint);  
		}
	}
 
	/**
	 * Sets mDistance on every station as a side effect. updateState later reads it for the chosen
	 * station.
	 */
	private Station findNearestStation()
	{
		//measures distance between my location and all stations
		
		Station nearestStation = null;
		if((null != mStationSet) && (null != mMyLocation))
		{
			nearestStation = mStationSet.get(0);
			// Starts far above any realistic distance, so the first station always becomes the
			// candidate.
			float nearest = Integer.MAX_VALUE;
			for(Integer key : mStationSet.keySet())
			{
				Station station = mStationSet.get(key);
				station.mDistance = station.mLocation.distanceTo(mMyLocation);	
				if(nearest > station.mDistance)
				{
					nearestStation = station;
					nearest = station.mDistance;
				}
			}
			// Hysteresis: another station replaces the previous choice only if it is more than 10
			// m closer. With the previous choice at 100 m, a station at 95 m gives 95 + 10 = 105,
			// which is not below 100, so the previous choice stays.
			if((null != mNearestStation) && (mNearestStation.mDistance <= nearest + HYSTERESIS_RANGE))
				nearestStation = mNearestStation;
		}
		if(null == nearestStation)
			MyLog.w(LOG_TAG, "findNearestStation() returned null!");
		return nearestStation;
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		// Builds the no-GPS or out-of-range dialog. Any other id gives null.
		Dialog dialog = null;
		//Setup correct dialogs
	    switch(id)
	    {
	    case DIALOG_NO_GPS:
	    	// Records that the GPS dialog exists, so onProviderEnabled may dismiss it.
	    	mGpsDialog = true;
	    	dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialog_gps);
	    	dialog.setTitle(getString(R.string.missing_gps));
	    	// Outside the develop debug state, the dialog can be left only through its buttons.
	    	if(Debug.DEBUG_STATE_DEVELOP != Debug.DEBUG_STATE)
	    		dialog.setCancelable(false);
	    	
	    	Button settingsButton = (Button)dialog.findViewById(R.id.settings);
	    	settingsButton.setOnClickListener(new OnClickListener() 
	    	{
				@Override
				public void onClick(View v)
				{
					// Opens the system location settings and closes the dialog, so it can be shown
					// again if GPS stays off.
					startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
					dismissDialog(DIALOG_NO_GPS);
				}
			});
	    	Button exitButton = (Button)dialog.findViewById(R.id.cancel);
	    	exitButton.setOnClickListener(new OnClickListener() 
	    	{
				public void onClick(View v)
				{
					finish();
				}
			});
	    	break;
			
	    case DIALOG_OUT_OF_RANGE:
	    	dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialog_out_of_range);
	    	dialog.setTitle(getString(R.string.travel_to_the_city_center));
	    	if(Debug.DEBUG_STATE_DEVELOP != Debug.DEBUG_STATE)
	    		dialog.setCancelable(false);
	    	
	    	Button exitButton2 = (Button)dialog.findViewById(R.id.exit);
	    	exitButton2.setOnClickListener(new OnClickListener() 
	    	{
				public void onClick(View v)
				{
					finish();
				}
			});
	    	break;
	    }
		return dialog;
	}

	/**
	 * Called by VtApi with the trips for a station. It needs mBestRoute, which mUpdate sets before
	 * it makes the request.
	 */
	public void onEntryListForStationAsync(Station station, List<TripEntry> entries)
	{
		MyLog.d(LOG_TAG, "onEntryListForStationAsync()");
		
			// Results that arrive after onPause are dropped, so no state change is posted then.
			if(!mExiting)
			{	
				HashMap<Integer, Tram> trams = mBestRoute.getTrams(0, mTramSet); //Always current route!
				TripEntry entry = mVtApi.getNextTrip(entries, trams, 2); 
				if(null != entry)
				{
					MyLog.i(LOG_TAG, "   Best tram to currently take from " + station.mName + " is " + entry.mLineNumber);
					mBestTram = entry.mLineNumber;
					updateState();
				}
				else
				{
					MyLog.e(LOG_TAG, "   Got null pointer argument for entry");
				}		
			}
			else
			{
				MyLog.w(LOG_TAG, "   activity exited, skipping this");
			}
	}

	private void updateState()
	{
		// The checks run in order. Example with mProximityDistance 50: a distance of 30 is on
		// station, 1500 is got position, and 2500 is out of range.
		if(mNearestStation.mProximityDistance > mNearestStation.mDistance)
		{
			setState(STATE_ON_STATION);
		}
		else if(OUT_OF_RANGE < mNearestStation.mDistance)
		{
			setState(STATE_OUT_OF_RANGE);
		}	
		else
		{
			setState(STATE_GOT_POSITION);
		}
	}
	
	//The runnable
	private Runnable mUpdate = new Runnable()
	{
		// Each run recomputes the nearest station and route, sets the first tram of the route's
		// first leg, posts a state, and asks for live trips.
		public void run() 
		{
			//Called every 10 seconds to get the update for the next tram
			MyLog.d(LOG_TAG, "mUpdate.run()");
			try
			{
				mNearestStation = findNearestStation();
				if(null != mNearestStation)
					mBestRoute = getNextRoute(ActivityFindStation.this, mNearestStation);
				if(null != mBestRoute)
				{
					//Take first tram (only one for now)
					mBestTram = mBestRoute.mLegList.get(0).mTrams[0]; //Always current route!
					updateState();
					mVtApi.getTripsForStationAsync(mNearestStation);
				}
			}
			catch(Exception e)
			{
				MyLog.e(LOG_TAG, e.toString());
			}
			finally
			{
				// Reschedules in finally, so an exception in one run does not end the updates.
				if(!mExiting)
					mHandler.postDelayed(this, VT_UPDATE_INTERVAL);
			}
	   }
	};
	
	  /**
	   * Picks the route with the fewest stored travels, using strict less-than, so among ties the
	   * first in HashMap iteration order is kept. Example: route 1 with count 2 and route 3 with
	   * count 1 gives route 3 and sets mMinTravels to 1.
	   */
	  private synchronized Route getNextRoute(Context context, Station station) 
	  {
		    SharedPreferences settings = context.getSharedPreferences(FILENAME, 0);
		    Route retVal = null;
		    mMinTravels = Integer.MAX_VALUE;
		    if(null != station)
		    {
		    	//Loop over all routes at this station
		    	for(Integer key : station.mRouteSet.keySet())
		    	{
		    		Route route = station.mRouteSet.get(key);
		    		int travels = settings.getInt(ROUTE + route.mName, 0);
		    		MyLog.d(LOG_TAG, "   Route " + route.mName + " has been traveled " + travels + " times");
		    		if(travels < mMinTravels && (true != mNoRouteTwo || !"2".equals(route.mName)))
		    		{
		    			mMinTravels = travels;
		    			retVal = route;
		    		}
		    	}
		    	MyLog.d(LOG_TAG, "Found that route " + retVal.mName + " was least traveled.");
		    }
		    return retVal;
	  }

		/**
		 * commit writes the count synchronously before the activity finishes.
		 */
		private synchronized void setNextRoute(Context context, int number, int travels)
		{
	    	SharedPreferences settings = context.getSharedPreferences(FILENAME, 0);
	    	SharedPreferences.Editor editor = settings.edit();
	    	editor.putInt(ROUTE + number, travels);
	    	editor.commit();
		}

	
	/**
	 * Posting, rather than assigning, makes state changes happen on mHandler's thread in the order
	 * they were requested.
	 */
	private void setState(int state)
	{
		ChangeState runnable = new ChangeState(state);
		mHandler.post(runnable);		
	}
	
	/**
	 * Carries one requested state, applies it to mState, and restyles the start button or shows
	 * the out-of-range dialog.
	 */
	class ChangeState implements Runnable
	{
		int state = 0;
		public ChangeState(int newState)
		{
			this.state = newState;
		}

		public void run()
		{
			mState = state;
			//In the develop debug state, the state is always forced to on-station
			if(Debug.DEBUG_STATE_DEVELOP == Debug.DEBUG_STATE)
				mState = STATE_ON_STATION;
			MyLog.i(LOG_TAG, "Changing state to " + mState);
			switch(mState)
			{
			case STATE_NO_POSITION:
				break;
				
			case STATE_GOT_POSITION:
				// The pressed drawable and disabled text color make the button look inactive while
				// the user is near but not on the station.
				mStartButton.setBackgroundResource(R.drawable.button_startaturen_pressed);
				mStartButton.setTextColor(getResources().getColor(R.color.disabled_text));
				break;
				
			case STATE_ON_STATION:
				mStartButton.setBackgroundResource(R.drawable.startaturen_button);
				mStartButton.setTextColor(getResources().getColor(R.color.highlighted_text));
				break;
				
			case STATE_OUT_OF_RANGE:
				if(mVisible)
				{
					// showDialog shows the same out-of-range dialog again each time this state is
					// posted while visible.
					showDialog(DIALOG_OUT_OF_RANGE);
				}
				break;
			}
		}
	}
	
	/**
	 * Styles only the first occurrence of subtext. If subtext is absent, indexOf gives -1 and
	 * setSpan gets an invalid range.
	 */
	private void setColor(TextView view, String fulltext, String subtext, int color)
	{
		view.setText(fulltext, BufferType.SPANNABLE);
		Spannable str = (Spannable)view.getText();
		int i = fulltext.indexOf(subtext);
		str.setSpan(new ForegroundColorSpan(color), i, i + subtext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		str.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), i, i + subtext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
}
