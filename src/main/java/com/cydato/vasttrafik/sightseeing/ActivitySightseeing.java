/*
 * Runs a guided tram tour on screen: it reads station, route and tram ids from the launching
 * intent, builds a CurrentRoute from them, and draws the route as two horizontal strips of leg
 * views with poi bubbles, a walking man and station names. GPS and network locations pass through
 * mLocationListener into CurrentRoute, which reports back through the callbacks overridden here to
 * scroll both strips, queue poi bubbles with their sounds, swap announcement panels, recolor legs
 * and flag a lost rider. A handler timer shows a no-position dialog when no location arrives for
 * three minutes. Poi bubbles are serialized through mBubbleAnimationList, whose head is the one
 * playing. teardown runs its body at most once and must run before finish or on destroy to stop
 * updates, sound and pending runnables.
 */
package com.cydato.vasttrafik.sightseeing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydato.vasttrafik.sightseeing.announcement.Announcement;

import java.util.ArrayList;
import java.util.List;

public class ActivitySightseeing extends BaseActivity implements OnRouteListener, OnPhoneListener {
	private final String LOG_TAG = getClass().getSimpleName();
	/**
	 * Three minutes in milliseconds; mGpsTimer fires after this long without any location update.
	 */
	private static final int GPS_PROBLEM_TIMEOUT = 180000;
	/**
	 * Intent extra keys read in onCreate; a missing extra becomes -1.
	 */
	public  static final String STATION_ID = "station";
	public  static final String ROUTE_ID = "route";
	public  static final String TRAM_ID = "tram";
	/**
	 * Managed dialog ids, passed to showDialog and dismissDialog and switched on in
	 * onCreateDialog.
	 */
	private static final int DIALOG_LEAVING = 1;
	private static final int DIALOG_NO_GPS = 2;
	private static final int DIALOG_NO_POSITION = 3;
	private static final int DIALOG_LOST = 4;
	/**
	 * True while the no-position dialog is up, so the location listener and buttons only dismiss
	 * it when it is showing.
	 */
	private boolean mDialogNoPosition = false;
	private boolean mDialogNoGps = false;
	/**
	 * Created with the activity on the main thread, so every runnable posted here (timers,
	 * announcement swap, share, poi bubbles) runs on the UI thread.
	 */
	private Handler mHandler = new Handler();
	private Runnable mAnnouncementRunnable = null;
	private Runnable mShareRunnable = null;
	private PowerManager.WakeLock mWakeLock = null;
	/**
	 * Set when the rider answers the lost dialog with OK; from then on onLost never counts or
	 * shows the dialog again.
	 */
	private boolean mItsOk = false;
	/**
	 * Counts onLost calls; reset to 0 by a new announcement and by the lost dialog's OK button.
	 */
	private int mNumberOfPositionsOutside = 0;
	/**
	 * Default pixel sizes for the largest density; setScreenSize overwrites all three before any
	 * view is built.
	 */
	private int mPixelPadding = 222;
	private int mPixelBubbleOffset = 100;
	private int mPixelTopMargin = 50;
	private  int mScreenSize = Constant.SCREEN_HDPI;
	
	/**
	 * Fixed view ids that layout rules refer to; ids for the other generated views count up from
	 * ID_LEG_PADDING_LEFT.
	 */
	private static final int ID_POI_PADDING = 1000;
	private static final int ID_LEG_PADDING_LEFT = 2000;
	private static final int ID_WALKING_MAN = 3000;
	/**
	 * FIFO queue of bubble runs; only the head is running, and each finished run removes itself
	 * and hands the next head to its bubble.
	 */
	private List<BubbleRun> mBubbleAnimationList = new ArrayList<BubbleRun>();
	private CurrentRoute mCurrentRoute;
	static int id = 0;

	
	private List<ImageView> mPoiViewList = new ArrayList<ImageView>();
	private List<View> mLegViewList = new ArrayList<View>();
	private List<View> mLegMirrorViewList = new ArrayList<View>();
	private List<TextView> mStationNameList = new ArrayList<TextView>();
	private ImageView mPoiPositionView;
	private HorizontalScrollView mRouteScrollView;
	private HorizontalScrollView mRouteScrollViewMirror;
	private SoundManager mSoundMgr =  null;
	private Announcement mAnnouncement;
	private LinearLayout mAnnouncementView;
	private boolean mExited = false;
	private boolean mEmergencyBrake = false;
	private boolean mLostDialog = false;
	private boolean mReachedEndStation = false;
	/**
	 * True only while onScrollChange calls mCurrentRoute.onScrollChanged; the onPoi runnable adds
	 * pois to mYasersPoiBalls instead of queuing a bubble when it sees it set.
	 */
	private boolean mYasersSmallBalls = false;
	/**
	 * Milliseconds an announcement waits before it slides into the panel.
	 */
	private static int VT_API_TIMEOUT = 5000;
	private List<Poi> mYasersPoiBalls = new ArrayList<Poi>();
	/**
	 * Minimum milliseconds between location updates requested from each provider; the minimum
	 * distance passed is 0.
	 */
	private static final int UPDATE_INTERVAL = 2000;
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	/**
	 * Milliseconds between reaching the end of the tour and opening the share screen.
	 */
	private static final int SHARE_DELAY = 10000;
	private LocationManager locationManager;
	
	/**
	 * Watchdog: every accepted location callback removes and reposts it, so it only runs after
	 * GPS_PROBLEM_TIMEOUT with no locations at all.
	 */
	Runnable mGpsTimer = new Runnable() {
		
		@Override
		public void run() {
			MyLog.d(LOG_TAG, "run()");
			mDialogNoPosition = true;
			showDialog(DIALOG_NO_POSITION);
		}
	};
	
	private Location mMyLocation;
	/**
	 * Receives both GPS and network updates and also locations injected by the develop-mode
	 * buttons.
	 */
	LocationListener mLocationListener = new LocationListener() {
		
		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				MyLog.d(LOG_TAG, "onLocationChanged("+location.getProvider()+")");
				
				if (mDialogNoPosition) {
					dismissDialog(DIALOG_NO_POSITION);
					mDialogNoPosition = false;
				}
				
				// First remove any running timers
				mHandler.removeCallbacks(mGpsTimer);
				
				// Restart timer
				mHandler.postDelayed(mGpsTimer, GPS_PROBLEM_TIMEOUT);

				// Only readings that beat the stored one reach the route; the first reading is
				// always accepted because mMyLocation starts null.
				if (isBetterLocation(location, mMyLocation)) {
					mMyLocation = location;
					mCurrentRoute.onLocationChanged(location);
				}

				if (MyLog.isEnabled()) {
					// With logging on, a reading whose provider is "debug" is forwarded even if
					// the filter rejected it, and a second time if it was also accepted.
					if ("debug".equals(location.getProvider())) {
						mMyLocation = location;
						mCurrentRoute.onLocationChanged(location);
					}
					
					/******************************* DEBUG INFO ***************************************/
					TextView tv = (TextView) findViewById(R.id.debug_1);
					// Distances to the current from- and to-station, rounded to whole meters with
					// Math.rint.
					tv.setText("From station: " + mCurrentRoute.mFromStation.mName + " @ " + Math.rint(location.distanceTo(mCurrentRoute.mFromStation.mLocation))+" m");
					tv = (TextView) findViewById(R.id.debug_2);
					tv.setText("  To station: " + mCurrentRoute.mToStation.mName + " @ " + Math.rint(location.distanceTo(mCurrentRoute.mToStation.mLocation))+" m");
				}				
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			MyLog.d(LOG_TAG, "onStatuschanged");
		}

		@Override
		public void onProviderEnabled(String provider) {
			MyLog.d(LOG_TAG, "onProviderEnabled");
			// dismissDialog throws for a dialog that was never shown.
			if (mDialogNoGps) {
				dismissDialog(DIALOG_NO_GPS);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			MyLog.d(LOG_TAG, "onProviderDisabled");
			// Only losing a provider other than the network one, in practice GPS, asks the rider
			// to turn it back on.
			if (!provider.equals(LocationManager.NETWORK_PROVIDER)) {
				showDialog(DIALOG_NO_GPS);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyLog.d(LOG_TAG, "onCreate()");
		setContentView(R.layout.sightseeing);
		
		// Both scroll views are found as CustomHorizontalScrollView but kept as
		// HorizontalScrollView, since only scrolling methods are used.
		mRouteScrollView = (CustomHorizontalScrollView) findViewById(R.id.route_scroll);
		mRouteScrollViewMirror = (CustomHorizontalScrollView) findViewById(R.id.route_scroll_mirror);
		mRouteScrollView.setHorizontalScrollBarEnabled(false);
		mRouteScrollViewMirror.setHorizontalScrollBarEnabled(false);
		
		mAnnouncementView = (LinearLayout) findViewById(R.id.announcement_in);
		
		// Create the sound manager
		mSoundMgr = new SoundManager(this);

		Intent intent = getIntent();

		// Must run before the route is built and before buildHorizontalScrollView, which reads
		// mScreenSize and the pixel sizes it sets.
		setScreenSize();
		// The activity is passed twice, as context and as the listener that receives route
		// callbacks; absent ids arrive as -1.
		mCurrentRoute = new CurrentRoute(this, this, 
										 intent.getIntExtra(STATION_ID, -1), 
										 intent.getIntExtra(ROUTE_ID, -1), 
										 intent.getIntExtra(TRAM_ID, -1));

		// Hardware volume keys adjust the music stream the tour sounds play on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		// Depends on mCurrentRoute's leg, poi and station lists, so it must follow the route's
		// construction.
		buildHorizontalScrollView();

		// Start timer for GPS
		mHandler.removeCallbacks(mGpsTimer);
		// Arms the watchdog before any location has arrived, so a device that never reports one
		// still gets the no-position dialog.
		mHandler.postDelayed(mGpsTimer, GPS_PROBLEM_TIMEOUT);
		
		// Develop builds show a debug panel whose buttons push fake locations through the same
		// listener; this needs at least two stations on the route.
		if (Debug.DEBUG_STATE == Debug.DEBUG_STATE_DEVELOP) {
			final Debug debug  = new Debug();
			debug.setList(mCurrentRoute.mStationOnRouteList.get(0).mLocation,
						  mCurrentRoute.mStationOnRouteList.get(1).mLocation);
			
			// For debugging
	    	RelativeLayout rl = (RelativeLayout) findViewById(R.id.debug_layout);
	    	rl.setVisibility(View.VISIBLE);
	    	
			Button button = (Button) findViewById(R.id.next_station);
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Location loc = debug.getNextLocation(); 
					mLocationListener.onLocationChanged(loc);
				}
			});
			
			button = (Button) findViewById(R.id.next_poi);
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					mLocationListener.onLocationChanged(debug.getPositionOfNearestPoi(mMyLocation, mCurrentRoute.mPoiOnRouteList));
				}
			});
		}

		// Phone calls pause the tour's sound until teardown clears the callback.
		CallListener.mCallback = this;
		
		final ImageView brakeButton = (ImageView) findViewById(R.id.brake);
		final ImageView brakeButtonAnim = (ImageView) findViewById(R.id.brake_anim);
		brakeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The brake pauses sound, drops the lever with a bounce and only then opens the
				// leaving dialog; mEmergencyBrake tells the dialog's cancel button to raise it
				// again.
				mSoundMgr.pause();
				mEmergencyBrake = true;
				Animation anim = AnimationUtils.loadAnimation(ActivitySightseeing.this, R.anim.brake_down);
		    	anim.setInterpolator(new BounceInterpolator());
		    	anim.setAnimationListener(new AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation arg0) {
					}
					
					@Override
					public void onAnimationRepeat(Animation arg0) {
					}
					
					@Override
					public void onAnimationEnd(Animation arg0) {
						showDialog(DIALOG_LEAVING);						
					}
				});

				
				brakeButton.setVisibility(View.INVISIBLE);
				brakeButtonAnim.setVisibility(View.VISIBLE);
				brakeButtonAnim.startAnimation(anim);				
			}
		});
		
		// The wake lock is made once and then acquired in onResume and released in onPause,
		// keeping the screen on (dimmed) during the tour.
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, LOG_TAG);
		}
		
		// High-priority intro sound queued before any poi or announcement sound.
		SoundEvent se = new SoundEvent(SoundEvent.PRIO_HIGH);
		se.addSoundResource(R.raw.nu_borjar_din_rundtur);
		mSoundMgr.add(se);

		// Both providers report to the same listener, and isBetterLocation decides between their
		// readings.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_INTERVAL, 0, mLocationListener);
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, UPDATE_INTERVAL, 0, mLocationListener);

		// Records the starting station name in Debug; teardown stores the last from-station name
		// beside it.
		Debug.mFirstStation = mCurrentRoute.mStationSet.get(intent.getIntExtra(STATION_ID, -1)).mName;
		
	}

	/**
	 * Guarded by mExited, so the exit buttons can call it before finish and the later onDestroy
	 * call does nothing.
	 */
	private void teardown() {
		if (!mExited) {
			mExited = true;
			locationManager.removeUpdates(mLocationListener);
			
			if (mCurrentRoute != null) {
				Debug.mLastStation = mCurrentRoute.mFromStation.mName;
			}
			
			if (mSoundMgr != null) {
				mSoundMgr.release();
			}
	
			mHandler.removeCallbacks(mGpsTimer);
			// Cancels a pending jump to the share screen so it cannot start after the rider has
			// left.
			mHandler.removeCallbacks(mShareRunnable);
	
			// Clears the phone callback set in onCreate so calls no longer reach a finished
			// activity.
			CallListener.mCallback = null;
	
			if (mAnnouncement != null) {
				mAnnouncement.onDestroy();
			}
		}
	}
	
	private void setScreenSize() {
		// MDPI and LDPI pick the smaller pixel sets, and any other value gets the largest.
		// For MDPI, padding and bubble offset are two thirds of the default: 222 becomes 148 and 100
		// becomes 67.
		mScreenSize = ActivitySettings.getDpi(this);

		switch (mScreenSize) {
		case Constant.SCREEN_MDPI:
			mPixelPadding = 148;
			mPixelBubbleOffset = 67;
			mPixelTopMargin = 33;
			break;
			
		case Constant.SCREEN_LDPI:
			mPixelPadding = 100;
			mPixelBubbleOffset = 50;
			mPixelTopMargin = 25;
			break;
			
		default:
			mPixelPadding = 222;
			mPixelBubbleOffset = 100;
			mPixelTopMargin = 120;
			break;
		}
	}
	
	/**
	 * Builds the route views programmatically: legs, poi bubbles, walking man
	 * and station names.
	 */
	private void buildHorizontalScrollView() {
		// The main strip holds legs, bubbles, walking man and station names; the mirror strip
		// holds a second copy of the legs and walking man.
		RelativeLayout rlRoute = (RelativeLayout) findViewById(R.id.route);
		RelativeLayout rlRouteMirror = (RelativeLayout) findViewById(R.id.route_mirror);
		// Local counter, distinct from the static field of the same name; each generated view
		// takes the next value so RIGHT_OF rules can chain to the previous view.
		int id = ID_LEG_PADDING_LEFT;

		
	    if (Constant.SCREEN_MDPI == mScreenSize) {
			rlRoute.setPadding(0, 0, 0, 3);
	    }
	    
	    // Invisible template for the big bubble pointer: its height places the small bubbles, and
	    // each Bubble gets it as mPointerBlueprint.
	    mPoiPositionView = new ImageView(this);
	    mPoiPositionView.setImageResource(R.drawable.stor_bubbla_pil);
	    mPoiPositionView.setVisibility(View.INVISIBLE);
		mPoiPositionView.setId(ID_POI_PADDING);
	    rlRoute.addView(mPoiPositionView);
	    
		 // Add padding to the left of the first leg
		View view = new View(this);
        // Invisible spacer mPixelPadding wide and 1 pixel high, so the first station sits that far
        // in and can be scrolled to.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mPixelPadding, 1);
        params.addRule(RelativeLayout.BELOW, ID_POI_PADDING);
		view.setId(ID_LEG_PADDING_LEFT);
        rlRoute.addView(view, params);

        // Add legs
		for (Leg leg : mCurrentRoute.mRouteLegList) {
			// Each leg is drawn with the stations from getLeg and colored by the line of its first
			// tram; onLegChange can recolor it later.
			view = createLegView(mCurrentRoute.getLeg(leg), leg.mTrams[0]);
			((LegView) view).setDpi(mScreenSize);
			mLegViewList.add(view);
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Ids chain: with three legs they get 2001, 2002 and 2003, each right of the one
			// before, the first right of the padding 2000.
			params.addRule(RelativeLayout.RIGHT_OF, id);
			params.topMargin = mPixelTopMargin;
			id++;
			view.setId(id);
			rlRoute.addView(view, params);
		}

		// Add padding to the end of the last leg
        view = new View(this);
        params = new RelativeLayout.LayoutParams(mPixelPadding, 1);
        params.addRule(RelativeLayout.RIGHT_OF, id);
        id++;
		view.setId(id);
		// The extra increment skips one id, so with three legs the end padding is 2004 and the
		// first small bubble gets 2006.
		id++;
        rlRoute.addView(view, params);
        
        // Small bubbles are positioned only after layout, because centering needs their measured
        // width; offsetX adds the left padding to the poi's offset along the line.
        for (Poi poi : mCurrentRoute.mPoiOnRouteList) {
        	// Place small poi bubbles besides the line
        	ImageView view2 = new ImageView(this);
        	view2.setImageResource(R.drawable.liten_bubbla);
        	MyOnGlobalLayoutListenerImageView gll = new MyOnGlobalLayoutListenerImageView();
        	gll.view = view2;
        	gll.offsetX = mPixelPadding + poi.mOffset;
        	view2.getViewTreeObserver().addOnGlobalLayoutListener(gll);
    		id++;
    		view2.setId(id);
    		poi.mView = view2;
    		mPoiViewList.add(view2);
			rlRoute.addView(view2);
		}
		
		// Add walking man
		ImageView iv = new ImageView(this);
		iv.setImageResource(R.drawable.walk);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		iv.setId(ID_WALKING_MAN);
		// The walking man's right edge lines up with the left padding's right edge, just before
		// the first leg, with a 5 pixel gap.
		params.addRule(RelativeLayout.ALIGN_RIGHT, ID_LEG_PADDING_LEFT);
		params.addRule(RelativeLayout.ALIGN_BOTTOM, mLegViewList.get(0).getId());
		params.rightMargin = 5;
		rlRoute.addView(iv, params);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
		iv.startAnimation(anim);
		
		/* Create the mirrored route view*/
        // Add padding to the left of the first leg
        view = new View(this);
        params = new RelativeLayout.LayoutParams(mPixelPadding, 1);
        id++;
        view.setId(id);
        rlRouteMirror.addView(view, params);

        iv = new ImageView(this);
        iv.setImageResource(R.drawable.walk2);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_RIGHT, view.getId());
        params.rightMargin = 5;
        rlRouteMirror.addView(iv, params);
        anim = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
        iv.startAnimation(anim);
        
        // Add legs
		for (Leg leg : mCurrentRoute.mRouteLegList) {
			view = createLegView(mCurrentRoute.getLeg(leg), leg.mTrams[0]);
			((LegView) view).setDpi(mScreenSize);
			
			mLegMirrorViewList.add(view);
        	
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.BELOW, mLegViewList.get(0).getId());
			params.addRule(RelativeLayout.RIGHT_OF, id);
			
			id++;
			view.setId(id);
			rlRouteMirror.addView(view, params);
		}
		
        // Add padding (whitespace) to the end
        view = new View(this);
        params = new RelativeLayout.LayoutParams(mPixelPadding, 1);
        params.addRule(RelativeLayout.RIGHT_OF, id);

        id++;
        view.setId(id);
        rlRouteMirror.addView(view, params);
        
        // Station names go into the main strip and are placed after layout, centered on the
        // station offset plus padding and 10 pixels down.
        for (Station station : mCurrentRoute.mStationOnRouteList) { 
        	TextView tv = new TextView(this);
        	tv.setText(station.mName);
        	tv.setTextSize(8.0F);
        	tv.setTypeface(null, Typeface.BOLD);
        	tv.setTextColor(Color.WHITE);
    		id++;
    		tv.setId(id);
        	MyOnGlobalLayoutListenerTextView gll = new MyOnGlobalLayoutListenerTextView();
        	gll.textView = tv;
        	gll.offsetX = station.mOffset + mPixelPadding;
        	gll.offsetY = 10;
        	tv.getViewTreeObserver().addOnGlobalLayoutListener(gll);
        	mStationNameList.add(tv);
			rlRoute.addView(tv);
		}
	}

	/**
	 * Runs on the first layout pass, then removes itself so later passes leave the bubble where it
	 * is. With padding 222, a poi offset 300 and a bubble 40 wide, leftMargin is 522 - 20 = 502;
	 * topMargin aligns the bubble's bottom with the template's bottom.
	 */
	class MyOnGlobalLayoutListenerImageView implements OnGlobalLayoutListener {
		public ImageView view;
		public int offsetX;
		@Override
		public void onGlobalLayout() {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    		params.leftMargin = offsetX - (view.getMeasuredWidth() / 2);
    		params.topMargin = mPoiPositionView.getHeight() - view.getHeight();
        	view.setLayoutParams(params);
        	view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        	view = null;
        }
	}
	
	/**
	 * Same one-shot placement for a station name: with offsetX 622 and a label 80 wide, leftMargin
	 * is 582, and it sits below the first main leg.
	 */
	class MyOnGlobalLayoutListenerTextView implements OnGlobalLayoutListener {
		public TextView textView;
		public int offsetX;
		public int offsetY;

		@Override
		public void onGlobalLayout() {
    		 RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    		 params.addRule(RelativeLayout.BELOW, mLegViewList.get(0).getId());
    		 MyLog.d(LOG_TAG, "Calculating leftMargin based on offsetX " + offsetX + " and width" + textView.getMeasuredWidth());
        	 params.leftMargin = offsetX - (textView.getMeasuredWidth() / 2);
        	 params.topMargin = offsetY;
        	 MyLog.d(LOG_TAG, "Setting leftMargin to " + params.leftMargin + " for text " + textView.getText().toString());
        	 textView.setLayoutParams(params);
        	 textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        	 textView = null;
        }
	}
	
	/**
	 * One queued bubble: run raises it and queues the poi's low-priority sound; the sound's
	 * completion pops this run and lowers the bubble, passing it the next queued run or null.
	 */
	class BubbleRun implements Runnable{

		Bubble bubble;
		Poi poi;
		Activity context;
		
		public BubbleRun(Activity aContext, Bubble aBubble, Poi aPoi) {
			bubble = aBubble;
			poi = aPoi;
			context = aContext;
		}
		
		@Override
		public void run() {
			bubble.animateUp(poi.mView, poi);
			MyLog.d(LOG_TAG, "   playing sound at index " + poi.getSoundResourceId(ActivitySightseeing.this));
			SoundEvent se = new SoundEvent(SoundEvent.PRIO_LOW);
			se.addSoundResource(poi.getSoundResourceId(ActivitySightseeing.this));
			se.setOnSoundEventListener(new OnSoundEventListener() {
				
				@Override
				public void onCompletion(SoundEvent se) {
					// remove(0) drops this run, which holds because a run is only started when it
					// is alone in the queue or handed on as the new head.
					if (!mBubbleAnimationList.isEmpty()) {
						mBubbleAnimationList.remove(0); // Remove 'me'
						Runnable nextRunnable = null;
						
						if (!mBubbleAnimationList.isEmpty()) {
							nextRunnable = mBubbleAnimationList.get(0); // Take peek at next
						} else if (mReachedEndStation) {
							goToShare();
						}

						bubble.animateDown(poi.mView, nextRunnable);
					}
				}
			});
			
			mSoundMgr.add(se);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MyLog.d(LOG_TAG, "onPause()");
		((SightseeingApplication) getApplication()).stopTracking();
		// Pairs with acquire in onResume; the check avoids releasing a lock that is not held.
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		teardown();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MyLog.d(LOG_TAG, "onResume()");
		((SightseeingApplication) getApplication()).startTracking();
		((SightseeingApplication) getApplication()).trackActivity(Analytics.Page.IN_TOUR.getPage());
		mWakeLock.acquire();
	}

	/****************************** ANNOUNCMENT **********************************/

	private LegView createLegView(List<Station> stationList, int line) {
		LegView view = new LegView(this);
		view.setLineColor(line);
		view.addStationList(stationList);
		return view;
	}
	
	@Override
	public void onNewAnnouncement(final Announcement announcement) {
		MyLog.d(LOG_TAG, "onNewAnnouncement()");

		mNumberOfPositionsOutside = 0; // We have a new announcement, i guess we are synced again
		mHandler.removeCallbacks(mAnnouncementRunnable);
		mAnnouncementRunnable = new Runnable() { // Create new runnable with new announcement

			@Override
			public void run() {
	    		Animation animOut = AnimationUtils.loadAnimation(ActivitySightseeing.this, R.anim.announcement_push_up_out);
	    		mAnnouncementView.setAnimation(animOut);
	    		mAnnouncementView.getAnimation().setAnimationListener(new AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation anim) {
					}
					
					@Override
					public void onAnimationRepeat(Animation anim) {
					}
					
					@Override
					public void onAnimationEnd(Animation anim) {
						mAnnouncementView.removeAllViews();
						
						View view = announcement.getView();
						if (view != null) {
							mAnnouncementView.addView(view);
				    		Animation animIn = AnimationUtils.loadAnimation(ActivitySightseeing.this, R.anim.announcement_push_up_in);
				    		mAnnouncementView.setAnimation(animIn);
			    			mAnnouncementView.startAnimation(animIn);
			    			mSoundMgr.add(announcement.getSound());
						} else {
							MyLog.e(LOG_TAG, "Annoucement.onDestroy() already called!");
						}
					}
				});

				if (mAnnouncementRunnable != null) {
					mHandler.removeCallbacks(mAnnouncementRunnable);
				}
				mAnnouncementView.startAnimation(animOut);
			}
			
		};
		
		mHandler.postDelayed(mAnnouncementRunnable, VT_API_TIMEOUT);
		
		// Remove the old announcement
		if (mAnnouncement != null) {
			mAnnouncement.onDestroy();
		}
		
		mAnnouncement = announcement;
	}

	@Override
	public void onToastAnnouncement(String message) {
	    if (MyLog.isEnabled()) {
			TextView tv = (TextView) findViewById(R.id.debug_3);
			tv.setText(message);
	    }
	}

	@Override
	public void onScrollChange(int x) {
		MyLog.d(LOG_TAG, "onScrollChange("+x+")");
		mRouteScrollView.smoothScrollTo(x, 1);
		mRouteScrollViewMirror.smoothScrollTo(x, 1);

		mYasersSmallBalls = true;
		mCurrentRoute.onScrollChanged(x);

		if (mYasersPoiBalls.size() != 0) {
			// Find the most interesting poi
			Poi poiAlwinner = mYasersPoiBalls.get(0);
			for (Poi tmp : mYasersPoiBalls) {
				if (tmp.mOffset > poiAlwinner.mOffset) {
					poiAlwinner = tmp;
				}
			}

			// Lets add them sound events!
			Bubble bubble = new Bubble(this);
			bubble.mPointerBlueprint = mPoiPositionView;
			BubbleRun run = new BubbleRun(this, bubble, poiAlwinner);
			if (mBubbleAnimationList.isEmpty()) {
				mBubbleAnimationList.add(run);
				run.run();
			} else {
				mBubbleAnimationList.add(run);
			}

			mYasersPoiBalls.clear();
		}
		
		mYasersSmallBalls = false;
		
		if (!mBubbleAnimationList.isEmpty() ) {
			BubbleRun run = mBubbleAnimationList.get(0);
			// An active bubble with x + mPixelBubbleOffset past the bubble offset means the scroll has
			// passed the bubble. At the default offset 100, x = 500 and a bubble at 550 give 600 >
			// 550. Passing null starts no next run.
			if ((Bubble.STATE_ACTIVE == run.bubble.getState()) && (x + mPixelBubbleOffset) > run.bubble.getOffset()) {
				MyLog.w(LOG_TAG, "Bubble out of frame!");
				
				run.bubble.animateDown(run.poi.mView, null);
			}
		}
	}
	
	@Override
	public int getScreenSize() {
		return mScreenSize;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = true;
		MyLog.d(LOG_TAG, "onKeyDown(" + keyCode + ")");
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			MyLog.d(LOG_TAG, "   KeyEvent.KEYCODE_BACK");
			mSoundMgr.pause();
			showDialog(DIALOG_LEAVING);
		} else {
			res = super.onKeyDown(keyCode, event);
		}

		return res;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		
		case DIALOG_LEAVING: {
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialog_leave);
			dialog.setTitle(getString(R.string.end_sightseeing));

			// Not cancelable, so the rider must pick exit or cancel and the sound is always
			// restarted or torn down.
			dialog.setCancelable(false);
			
			Button button = (Button) dialog.findViewById(R.id.exit);
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Tears down before finish so location updates, sound and timers stop at once,
					// then logs an abort at the current from-station.
					teardown();
					((SightseeingApplication)getApplication()).trackEvent(Analytics.Event.ABORT, 
																		  mCurrentRoute.mFromStation.mName, 
																		  0);
					finish();					
				}
			});
			
			button = (Button) dialog.findViewById(R.id.cancel);
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismissDialog(DIALOG_LEAVING);
					// Resumes the sound paused by back or the brake; the lever is raised again
					// only if the brake opened this dialog.
					mSoundMgr.start();
					
					if (mEmergencyBrake) {
						mEmergencyBrake = false;
						final ImageView brakeButton = (ImageView) findViewById(R.id.brake);
						final ImageView brakeButtonAnim = (ImageView) findViewById(R.id.brake_anim);
				    	

				    	Animation anim = AnimationUtils.loadAnimation(ActivitySightseeing.this, R.anim.brake_up);
				    	anim.setAnimationListener(new AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation arg0) {
							}
							
							@Override
							public void onAnimationRepeat(Animation arg0) {
							}
							
							@Override
							public void onAnimationEnd(Animation arg0) {
								brakeButtonAnim.setVisibility(View.INVISIBLE);
								brakeButton.setVisibility(View.VISIBLE);								
							}
						});
				    	brakeButtonAnim.startAnimation(anim);
					}
				}
			});
			
			break;
		}
		
		case DIALOG_NO_GPS: {
			mDialogNoGps = true;
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialog_gps);
			dialog.setTitle(getString(R.string.missing_gps));
			
			// Outside develop builds the rider must choose settings or exit.
			if (Debug.DEBUG_STATE != Debug.DEBUG_STATE_DEVELOP) {
				dialog.setCancelable(false);
			}
			
			Button settingsButton = (Button) dialog.findViewById(R.id.settings);			
			settingsButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
					dismissDialog(DIALOG_NO_GPS);
				}
			});
			
			Button exitButton = (Button) dialog.findViewById(R.id.cancel);
			exitButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					teardown();
					((SightseeingApplication)getApplication()).trackEvent(Analytics.Event.ABORT, 
																		  mCurrentRoute.mFromStation.mName, 
																		  0);
					finish();
				}
			});

			break;
		}
		
		case DIALOG_NO_POSITION: {
			mDialogNoPosition = true;
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialog_no_position);
			dialog.setTitle(getString(R.string.missing_gps));

			if (Debug.DEBUG_STATE != Debug.DEBUG_STATE_DEVELOP) {
				dialog.setCancelable(false);
			}
			
			Button settingsButton = (Button) dialog.findViewById(R.id.settings);			
			settingsButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opens the location settings and clears the flag so the listener won't
					// dismiss this dialog again.
					startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
					dismissDialog(DIALOG_NO_POSITION);
					mDialogNoPosition = false;
				}
			});
			
			Button exitButton = (Button) dialog.findViewById(R.id.cancel);
			exitButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mDialogNoPosition = false;
					teardown();
					((SightseeingApplication)getApplication()).trackEvent(Analytics.Event.ABORT, 
																		  mCurrentRoute.mFromStation.mName, 
																		  0);
					finish();
				}
			});

			break;
		}
		
		case DIALOG_LOST: {
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialog_lost);
			dialog.setTitle(getString(R.string.it_seems_you_are_lost));

			if (Debug.DEBUG_STATE != Debug.DEBUG_STATE_DEVELOP) {
				dialog.setCancelable(false);
			}
			
			
			// Add announcement stating that we are lost
			final SoundEvent se = new SoundEvent(SoundEvent.PRIO_HIGH);
			se.addSoundResource(R.raw.ett_problem_har_uppstatt);
			se.addSoundResource(R.raw.se_display);
			mSoundMgr.add(se);
			
			Button okButton = (Button) dialog.findViewById(R.id.no_problem);
			okButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismissDialog(DIALOG_LOST);
					se.clearSoundResource(); // Perhaps we are back....
					mLostDialog = false;
					// Stops onLost from counting or showing the dialog for the rest of this
					// activity.
					mItsOk = true;
					mNumberOfPositionsOutside = 0;
				}
			});

			Button findNextStationButton = (Button) dialog.findViewById(R.id.find_station);
			findNextStationButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Sends the rider to station search, then tears down and finishes this tour.
					Intent intent = new Intent();
					intent.setClass(ActivitySightseeing.this, ActivityFindStation.class);
					startActivity(intent);
					teardown();
					((SightseeingApplication)getApplication()).trackEvent(Analytics.Event.ABORT, 
																		  mCurrentRoute.mFromStation.mName, 
																		  0);
					finish();
				}
			});

			break;
		}
		}
		
		return dialog;
	}
	
	/**
	 * 
	 * On new points of interest!
	 */
	@Override
	public void onPoi(final Poi poi) {
		MyLog.d(LOG_TAG, "onPoi(" + poi.mName + ")");
		
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if (!mLostDialog) {
					if (!mYasersSmallBalls) {
						Bubble bubble = new Bubble(ActivitySightseeing.this);
						bubble.mPointerBlueprint = mPoiPositionView;
				    	BubbleRun run = new BubbleRun(ActivitySightseeing.this, bubble, poi);
						if (mBubbleAnimationList.isEmpty()) {
							mBubbleAnimationList.add(run);
							run.run();
						} else {
							mBubbleAnimationList.add(run);
						}			    	
					} else {
						mYasersPoiBalls.add(poi);
					}
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_trip, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu actions that fail are only printed; every item reports handled, and ride also ends
		// this tour.
		try {
			Intent intent = new Intent();

			switch (item.getItemId()) {
			case R.id.settings:
				  intent.setClass(this, ActivitySettings.class);
				  startActivity(intent);
				break;
				
			case R.id.ticket:
				  intent.setClass(this, ActivityTicketInformation.class);
				  startActivity(intent);
				break;
				
			case R.id.ride:
		        intent.setClass(this, ActivityFindStation.class);
		        startActivity(intent);
				finish();
				break;

			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}
	
	/**
	 * Stored in mShareRunnable so teardown can cancel it; after SHARE_DELAY it opens the share
	 * screen, logs completion at the to-station and finishes.
	 */
	private void goToShare() {
		// Go to the share view, unless teardown cancels it first
		mHandler.postDelayed(mShareRunnable = new Runnable() {
			
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setClass(ActivitySightseeing.this, ActivityShare.class);
				startActivity(intent);
				((SightseeingApplication)getApplication()).trackEvent(Analytics.Event.COMPLETE, 
																	  mCurrentRoute.mToStation.mName, 
																	  0);
				finish();
			}
		}, SHARE_DELAY);
	}
	
	@Override
	public void atRouteEnd() {
		mReachedEndStation = true;

		// Go to the share view
		if (mBubbleAnimationList.isEmpty()) {
			goToShare();
		}
	}

	/** Determines whether one Location reading is better than the current Location fix
	  * @param location  The new Location that you want to evaluate
	  * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	  */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
	    boolean ret = false;
		if (currentBestLocation == null) {
	        ret = true;
	    } else {
			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;

			// If it's been more than two minutes since the current location, use the new location
			if (isSignificantlyNewer) {
	            ret = true;
	        // If the new location is more than two minutes older, it must be worse
			} else if (isSignificantlyOlder) {
	            ret = false;
	        } else {
				// Check whether the new location fix is more or less accurate
	 	        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		        boolean isLessAccurate = accuracyDelta > 0;
		        boolean isMoreAccurate = accuracyDelta < 0;
		        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
				
		        // Check if the old and new location are from the same provider
		        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
				
		        // Determine location quality using a combination of timeliness and accuracy
		        if (isMoreAccurate) {
		            ret = true;
		        } else if (isNewer && !isLessAccurate) {
		            ret = true;
		        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
		            ret = true;
		        }
	        }
	    }
		
		return ret;
	}

	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    
	    return provider1.equals(provider2);
	}

	@Override
	public void onDebugInformation(String message) {
	    if (MyLog.isEnabled()) {
			TextView tv = (TextView) findViewById(R.id.debug_4);
			tv.setText(message);
	    }
	}
	
	@Override
	public void onPhoneActive() {
		MyLog.d(LOG_TAG, "onPhoneActive()");
		// A phone call in progress pauses tour sound; onPhoneInactive restarts it.
		mSoundMgr.pause();
	}

	@Override
	public void onPhoneInactive() {
		MyLog.d(LOG_TAG, "onPhoneInactive()");
		mSoundMgr.start();
	}

	/**
	 * Called when a route leg changes color (tram changes etc.)
	 */
	@Override
	public void onLegChange(int leg, int line) {
			MyLog.d(LOG_TAG, "onLegChange(" + leg + ","+line+")");
			LegView lv = (LegView) mLegViewList.get(leg);
			lv.setLineColor(line);
			
			lv = (LegView) mLegMirrorViewList.get(leg);
			lv.setLineColor(line);
		}
	

	@Override
	public void onLost() {
		// Post-increment: calls see 0 through 11, so the 12th call since the last reset opens the
		// dialog; once mItsOk is true the counter stops moving, and mLostDialog keeps the dialog
		// from reopening while up.
		if (!mItsOk && mNumberOfPositionsOutside++ > 10) {
			if (!mLostDialog) {
				mLostDialog = true;			
				showDialog(DIALOG_LOST);
			}
		}
	}
}
