/*
 * Shows the start screen, plays an intro animation one second after creation, and then checks GPS,
 * the time of day and the network, raising a dialog for each problem it finds. From there the user
 * goes to ticket information or to station finding. mGps and mAnimating are shared between the
 * location listener and the animation's end handler. While the animation runs, a disabled provider
 * only clears mGps, and the GPS dialog appears when the animation ends. onResume requests location
 * updates, and onPause removes them 100 ms later unless a new resume cancels that removal.
 */
package com.cydato.vasttrafik.sightseeing;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.TransitionDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Date;

public class ActivityIntro extends BaseActivity implements Runnable {
	
	/**
	 * Minimum time in milliseconds between location updates. It is passed with a minimum distance
	 * of 0 for both providers.
	 */
	private static final int UPDATE_INTERVAL = 10000;
	/**
	 * Delay in milliseconds between onCreate and the run() that starts the intro animation.
	 */
	private static final int DURATION = 1000;
	
	/**
	 * Dialog ids passed to showDialog and dismissDialog, and switched on in onCreateDialog.
	 */
	private static final int DIALOG_NO_GPS  = 1;
	private static final int DIALOG_TIME    = 2;
	private static final int DIALOG_NO_DATA = 3;
	
	/* Hours outside which the time dialog is shown */
	private static final int TIME_AFTER  = 6;
	/**
	 * checkTime shows the time dialog when hour < 6 or hour >= 22. For example, 05:59 (hour 5) and
	 * 22:00 (hour 22) show it, while 21:59 (hour 21) does not.
	 */
	private static final int TIME_BEFORE = 22;
	
	/* Activity return code */
	private static final int RESULT_CODE     = 1;
	// =================================================
	// Private Variables
	// =================================================	
	
	private final String LOG_TAG = getClass().getSimpleName();
	
	// LocationManager
	private LocationManager  mLocationManager;	
	/**
	 * Created with the activity on the main thread. It runs the intro animation, the data
	 * prefetch, the delayed menu opening and the delayed GPS removal.
	 */
	private Handler          mHandler        = new Handler();
	/**
	 * Released in onPause only when non-null.
	 */
	private MediaPlayer      mPlayer			 = null;
	/**
	 * Locale captured at creation. onResume compares it with the application's current locale to
	 * decide whether to restart.
	 */
	private String           mLocale         = "";
	
	/**
	 * The listener is registered for both GPS and network, so a disable or enable of either
	 * provider changes this flag.
	 */
	private boolean          mGps;
	/** Stops GPS tracking; onPause posts it and onResume cancels it. */
	private Runnable         mStopGps        = null;
	/**
	 * True from onCreate until the intro animation ends. While it is true, onProviderDisabled does
	 * not show the GPS dialog.
	 */
	private boolean          mAnimating      = true;
	/**
	 * Set each time the GPS dialog is shown and cleared on dismiss. It guards dismissDialog, which
	 * throws for an id whose dialog was never created.
	 */
	private boolean          mGpsMissingDialog = false;
	
    /* Location listener */
    LocationListener mLocationListener = new LocationListener() {
        // Location values are not used here; the updates only keep the provider callbacks below
        // coming.
        public void onLocationChanged(Location location) {
        	MyLog.d(LOG_TAG, "onLocationChanged");
        }
        public void onStatusChanged(String provider, int status, Bundle extras) {
            MyLog.d(LOG_TAG, "onStatuschanged");
        }
        public void onProviderEnabled(String provider) {
        	MyLog.d(LOG_TAG, "onProviderEnabled");        	
        	// Acts only on a change from false to true, and closes the GPS dialog only if the flag
        	// says it is showing.
        	if (true != mGps) {
        		if (true == mGpsMissingDialog) {
        			dismissDialog(DIALOG_NO_GPS);
        			mGpsMissingDialog = false;
        		}
        		mGps = true;
        	}
        }
        public void onProviderDisabled(String provider) {
            MyLog.e(LOG_TAG, "onProviderDisabled");
            mGps = false;
            // During the animation the dialog is deferred. onAnimationEnd checks mGps and shows it
            // then.
            if (!mAnimating) {
            	mGpsMissingDialog = true;
            	showDialog(DIALOG_NO_GPS);
            }
        }
    }; 
	
	/* (non-Javadoc)
	 * @see com.cydato.vasttrafik.sightseeing.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MyLog.d(LOG_TAG, "onCreate()");
		// Must come before setupButtons, because checkDpi calls setContentView and findViewById
		// needs the inflated layout.
		checkDpi();

		setupButtons();

		/* Set the correct locale when launched */
		((SightseeingApplication)getApplication()).setLocale();
		// Read after setLocale so the stored value is the one the screen was built with.
		mLocale = ((SightseeingApplication)getApplication()).getLocale();
	
		// GPS is assumed available until the listener reports a disabled provider.
		mGps = true;
		
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        
		mAnimating = true;
		// Drops any intro run still pending before posting a new one.
		mHandler.removeCallbacks(this);
		mHandler.postDelayed(this, DURATION);
		
		/* Ta data redan nu */
		mHandler.post(new Runnable() {
			// Runs on the main thread after onCreate returns. The returned lists are discarded
			// here; only the calls are wanted.
			@Override
			public void run() {
		    	((SightseeingApplication)getApplication()).getPoiList();
		    	((SightseeingApplication)getApplication()).getStationList();
		    	((SightseeingApplication)getApplication()).getTramList();
		    	((SightseeingApplication)getApplication()).getResellerList();
		    	((SightseeingApplication)getApplication()).getWaypointList();
			}
			
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * button1 opens ticket information for a result handled in onActivityResult. button2 opens
	 * station finding and finishes this activity.
	 */
	private void setupButtons() {
		Button button = (Button) findViewById(R.id.button1);
		button.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent();
					intent.setClass(ActivityIntro.this, ActivityTicketInformation.class);
					startActivityForResult(intent, RESULT_CODE);					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		button = (Button) findViewById(R.id.button2);
		button.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent();
					intent.setClass(ActivityIntro.this, ActivityFindStation.class);
					startActivity(intent);
					// Finishing removes the intro screen from the back stack.
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Date.getHours gives the hour from 0 to 23 in the device's local time zone.
	 */
	private void checkTime() {
		Date date = new Date();
		if (TIME_AFTER > date.getHours() ||
			TIME_BEFORE <= date.getHours()) {
			showDialog(DIALOG_TIME);
		}
	}
	
	/**
	 * Chooses a layout and a density constant from the display height in pixels, as reported for
	 * the current orientation, then stores the constant through ActivitySettings.setDpi. For
	 * example, a height of 800 falls to the default and gives HDPI with start_wvga.
	 */
	private void checkDpi() {
		int dpi;
		/* Get display info */
		Display display = getWindowManager().getDefaultDisplay();
		int width  = display.getWidth();
		int height = display.getHeight();
		MyLog.d(LOG_TAG, "Display dimensions are " + width + "x" + height);
		// The layout is chosen by display height alone. A height of 320 gives LDPI, 480 gives MDPI,
		// and any other height gives HDPI with the wvga layout.
		switch (height) {
		case 320:
			dpi = Constant.SCREEN_LDPI;
			setContentView(R.layout.start);
			break;
		case 480:
			dpi = Constant.SCREEN_MDPI;
			setContentView(R.layout.start);
			break;
		default:
			dpi = Constant.SCREEN_HDPI;
			setContentView(R.layout.start_wvga);
			break;
		}
		
		ActivitySettings.setDpi(ActivityIntro.this, dpi);		
	}
	
	/**
	 * Shows the no-data dialog when there is no active network, or when the active network reports
	 * it is not available.
	 */
	private void checkConnectivity() {
	    ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

	    if (null != conMan.getActiveNetworkInfo()) {
	    	if (false == conMan.getActiveNetworkInfo().isAvailable()) {
	    		showDialog(DIALOG_NO_DATA);
	    	}
	    } else {
	    	showDialog(DIALOG_NO_DATA);
	    }
	}
		
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		MyLog.d(LOG_TAG, "onActivityResult("+requestCode+","+resultCode+",)");
		// Only results from the ticket information screen are handled. The settings screens are
		// started with request code 0 and so are ignored.
		if (requestCode == RESULT_CODE) 
		{
			// Result code 1 goes on to station finding, result code 6 raises the GPS dialog, and
			// any other code leaves the intro screen as it is.
			if (1 == resultCode) {
				try {
					Intent intent = new Intent();
					intent.setClass(ActivityIntro.this, ActivityFindStation.class);
					startActivity(intent);
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
				finish();
			} else if (6 == resultCode) {
				mGpsMissingDialog = true;
				showDialog(DIALOG_NO_GPS);
			}
		}		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Fills the options menu from the menu resource; run() also opens this menu automatically
		// on newer API levels.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			Intent intent = new Intent();
			
			// The three items mirror the buttons: settings, ticket information for a result, and
			// station finding, which finishes this activity. Because true is returned for any
			// item, the selection counts as handled even for an unknown id.
			switch (item.getItemId()) {
			case R.id.settings:
				intent.setClass(this, ActivitySettings.class);
				startActivity(intent);
				break;
			case R.id.ticket:
				intent.setClass(this, ActivityTicketInformation.class);
				startActivityForResult(intent, RESULT_CODE);
				break;
			case R.id.ride:
				intent.setClass(this, ActivityFindStation.class);
				startActivity(intent);
				finish();
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/** Runnable, used in handler */
	@Override
	public void run() {
		// Started by the handler DURATION ms after onCreate. It slides the intro layers away,
		// slides layer4 in and starts the background crossfades.
		MyLog.d(LOG_TAG, "run()");
		
		final ImageView layer_logo = (ImageView) findViewById(R.id.layer_logo);
		final ImageView layer1     = (ImageView) findViewById(R.id.layer1);
		Animation animation  = AnimationUtils.loadAnimation(this, R.anim.push_up_out);
		// When this animation ends, layer1 and the logo are hidden and the deferred GPS, time and
		// network checks run. mAnimating is cleared last, so later provider changes show the GPS
		// dialog at once.
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				layer1.setVisibility(View.GONE);
				layer_logo.setVisibility(View.GONE);
				if (!mGps) {
					mGpsMissingDialog = true;
					showDialog(DIALOG_NO_GPS);
				}
				checkTime();
				checkConnectivity();
				mAnimating = false;
			}
		});
		final ImageView layer2     = (ImageView) findViewById(R.id.layer2);
		Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.push_up);
		// Fill-after keeps layer2 at the animation's end position instead of snapping back.
		animation2.setFillEnabled(true);
		animation2.setFillAfter(true);
		
		final ImageView layer3 = (ImageView) findViewById(R.id.layer3);
		Animation animation3 = AnimationUtils.loadAnimation(this, R.anim.push_up_text);
		animation3.setFillEnabled(true);
		animation3.setFillAfter(true);
		
		final LinearLayout layer4 = (LinearLayout) findViewById(R.id.layer4);
		// layer4 must be visible before its slide-in animation can be seen.
		layer4.setVisibility(View.VISIBLE);
		Animation animation4 = AnimationUtils.loadAnimation(this, R.anim.push_up_in);
		
		layer1.startAnimation(animation);
		layer2.startAnimation(animation2);
		layer3.startAnimation(animation3);
		layer_logo.startAnimation(animation);
		layer4.startAnimation(animation4);
				
		// The background and layer3 drawables are cast to TransitionDrawable and crossfade over
		// 2000 ms.
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.background);
		((TransitionDrawable)rl.getBackground()).startTransition(2000);
		((TransitionDrawable)layer3.getDrawable()).startTransition(2000);
		
		// Two seconds after the intro starts, the options menu opens by itself, but only on API
		// level 14 and above.
		mHandler.postDelayed(new Runnable() {
			
			@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			@SuppressLint("NewApi")
			@Override
			public void run() {
				try {
				    if (Build.VERSION.SDK_INT > 13) {
						openOptionsMenu();
				    }
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
		}, 2000);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		// Tracking stops at once, but the listener removal is delayed so a quick pause and resume
		// keeps the location requests.
		super.onPause();
		MyLog.d(LOG_TAG, "onPause()");
		((SightseeingApplication)(getApplication())).stopTracking();
		// Removal runs 100 ms after the pause, unless onResume comes first. It pairs with the
		// requests made in onResume.
		mHandler.postDelayed(mStopGps = new Runnable() {
			@Override
			public void run() {
				/* Stop tracking GPS */
		        mLocationManager.removeUpdates(mLocationListener);				
			}
		}, 100);
		
		if (null != mPlayer) {
			mPlayer.release();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MyLog.d(LOG_TAG, "onResume()");
		
		((SightseeingApplication)(getApplication())).startTracking();
		mHandler.removeCallbacks(mStopGps);
        
        // Both providers feed the same listener at the same interval.
        mLocationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, UPDATE_INTERVAL, 0, mLocationListener );
        mLocationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, UPDATE_INTERVAL, 0, mLocationListener );
		
		// If the locale changed while the screen was away, the activity finishes and restarts with
		// its own intent so resources load in the new locale.
		if (!mLocale.equals(((SightseeingApplication)getApplication()).getLocale())) {
			MyLog.w(LOG_TAG, "Changed locale");
			finish();
			startActivity(getIntent());
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		MyLog.d(LOG_TAG, "onConfigurationChanged()");
		// Only logs and defers to the superclass.
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Builds each dialog the first time its id is shown; Activity's managed dialogs reuse the
	 * built instance on later showDialog calls.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_NO_GPS:
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialog_gps);
			// Except in the develop debug state, the dialog cannot be dismissed with back, so the
			// user must choose settings or cancel.
			if (Debug.DEBUG_STATE_DEVELOP != Debug.DEBUG_STATE) {
				dialog.setCancelable(false);
			}
			
			dialog.setTitle(getString(R.string.missing_gps));
			
			Button button = (Button) dialog.findViewById(R.id.settings);
			button.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the system location settings, then closes this dialog only if the flag
					// says it is showing.
					startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
					if (true == mGpsMissingDialog) {
						dismissDialog(DIALOG_NO_GPS);
						mGpsMissingDialog = false;
					}
				}
			});
			
			button = (Button) dialog.findViewById(R.id.cancel);
			button.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancel ends the intro activity.
					finish();
				}
			});
			
			// Set when the GPS dialog is built, in addition to each place that calls showDialog
			// for it.
			mGpsMissingDialog = true;
			break;
		case DIALOG_TIME:
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialog_time);
			dialog.setTitle(getString(R.string.dialog_time_header));
			if (Debug.DEBUG_STATE_DEVELOP != Debug.DEBUG_STATE) {
				dialog.setCancelable(false);
			}
			
			// The time dialog offers only an exit button, which finishes the activity.
			button = (Button) dialog.findViewById(R.id.exit);
			button.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}				
			});
			break;
		case DIALOG_NO_DATA:
			// Unlike the other two, this dialog is left cancelable in every debug state.
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialog_network);
			dialog.setTitle(getString(R.string.no_data_header));
			
			button = (Button) dialog.findViewById(R.id.settings);
			button.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the system wireless settings and dismisses the dialog; the result
					// comes back with request code 0.
					startActivityForResult(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS), 0);
					dismissDialog(DIALOG_NO_DATA);
				}
			});
			
			button = (Button) dialog.findViewById(R.id.ok);
			button.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					// OK only dismisses the dialog and lets the user continue without data.
					dismissDialog(DIALOG_NO_DATA);
				}
			});
			
			break;
		}
		return dialog;
	}
}
