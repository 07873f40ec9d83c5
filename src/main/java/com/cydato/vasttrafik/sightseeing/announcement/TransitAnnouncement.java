/*
 * Announces a tram transfer at a station by choosing a tram on the route's first leg, showing its
 * line icon and destination, and playing a spoken prompt. Each departure list arrives at
 * onEntryListForStationAsync, which asks getEntry for the relevant trip and then refreshes the
 * text and sound on the UI thread. getEntry runs a state machine: the unlocked state chooses a
 * tram and locks onto it, and later states track only that tram's departures. mTramNext, set when
 * a tram is chosen, is read by the view, sound and refresh code. A timeout posted once the tram
 * has left clears the lock so the next list chooses a tram again.
 */
package com.cydato.vasttrafik.sightseeing.announcement;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydato.vasttrafik.sightseeing.MyLog;
import com.cydato.vasttrafik.sightseeing.R;
import com.cydato.vasttrafik.sightseeing.SoundEvent;
import com.cydato.vasttrafik.sightseeing.Station;
import com.cydato.vasttrafik.sightseeing.Tram;
import com.cydato.vasttrafik.sightseeing.TripEntry;

import java.util.HashMap;
import java.util.List;

public class TransitAnnouncement extends Announcement {
	private String LOG_TAG = this.getClass().getSimpleName();
	
	// States
	private static final int STATE_UNLOCKED = 0;
	private static final int STATE_LOCKED = 1;
	private static final int STATE_BOARDING = 2;
	private static final int STATE_ON_BOARD = 3;
	
	/**
	 * Starting unlocked makes the first departure list choose a tram.
	 */
	private int mState = STATE_UNLOCKED;
	/**
	 * Trams of the route's first leg, keyed by line number. mLockedSet below holds just the tram
	 * that was chosen.
	 */
	private HashMap<Integer, Tram> mTransitSet = new HashMap<Integer, Tram>();
	private HashMap<Integer, Tram> mLockedSet = new HashMap<Integer, Tram>();
	
	/**
	 * 1000*60*2 = 120000 ms, so the lock is cleared two minutes after the tram is seen leaving.
	 */
	private static final int BOARDING_TIMEOUT = 1000*60*2;
	private Handler mHandler = new Handler();
	/**
	 * Clearing both the state and mLockedSet makes the next getEntry call start over in the
	 * unlocked branch.
	 */
	private Runnable mBoardingTimeout = new Runnable() {		
		@Override
		public void run() {
			setState(STATE_UNLOCKED);
			mLockedSet.clear();
		}
	};
	
	public TransitAnnouncement(Context context, Station fromStation,
			Station toStation, int routeId, HashMap<Integer, Tram> tramSet, Tram currentTram) {
		super(context, TYPE_TRANSIT, fromStation, toStation, routeId, tramSet);

		mTram = currentTram;
		MyLog.d(LOG_TAG, "Creating Announcement() of type TRANSIT");
		
		// This runs after super so that mToStation, mRouteId and mTramSet are already set.
		setTransitTramSet();
	}
	
	// Get the tram set belonging to this route
	private void setTransitTramSet() {
		// Only leg 0 of the route to mToStation is used. A line number that is missing from
		// mTramSet is stored with a null Tram.
		int[] trams = mToStation.mRouteSet.get(mRouteId).mLegList.get(0).mTrams;
		for (Integer tram : trams) {
			mTransitSet.put(tram, mTramSet.get(tram));
		}		
	}

	@Override
	protected View createView() {
		View view = View.inflate(mContext, R.layout.station_transit, null);

		TextView textView = (TextView) view.findViewById(R.id.station_name);
		textView.setText(mToStation.mName);

		ImageView imageView = (ImageView) view.findViewById(R.id.line_icon);
		imageView.setImageResource(mTramNext.getResourceId());

		String below = mContext.getResources().getString(R.string.towards) + " ";
		below += mTramNext.mDestination;
		textView = (TextView) view.findViewById(R.id.below);
		textView.setText(below, TextView.BufferType.SPANNABLE);
		Spannable spannable = (Spannable) textView.getText();
		// The destination's offset in the combined text, so the colour and bold spans cover just
		// the destination name.
		int start = below.indexOf(mTramNext.mDestination);
		int color = mContext.getResources().getColor(R.color.highlighted_text);
		spannable.setSpan(new ForegroundColorSpan(color), start,
				start + mTramNext.mDestination.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new StyleSpan(Typeface.BOLD), start,
				start + mTramNext.mDestination.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return view;
	}

	@Override
	protected SoundEvent createSound() {
		SoundEvent sound = new SoundEvent(SoundEvent.PRIO_HIGH);
		sound.addSoundResource(R.raw.ga_pa_sparvagn);
		sound.addSoundResource(mTramNext.getSoundResourceId());	
		return sound;
	}

	/**
	 * The sound is rebuilt only while it has not played. It becomes base prompt, line clip, then
	 * optionally a countdown. For example, "ca 5" is trimmed to "5", formatted as "min_05", and
	 * looked up as a raw resource by name. If parsing throws, the exception is logged and only the
	 * first two clips remain.
	 */
	private void updateSound(SoundEvent sound, String time) {
		MyLog.d(LOG_TAG, "updateSound()");
		if (!sound.isPlayed()) {
			MyLog.d(LOG_TAG, "   not played yet");

			sound.clearSoundResource();
			sound.addSoundResource(R.raw.ga_pa_sparvagn);
			sound.addSoundResource(mTramNext.getSoundResourceId());

			if (mContext != null) {
				try {
					time = time.replaceAll("ca", "").trim();
					int minutes = Integer.parseInt(time);
					String soundName = String.format("min_%02d", minutes);
					MyLog.d(LOG_TAG, "Name:" + soundName);
					// Zero minutes gives "min_00", so no countdown clip is added.
					if ("min_00".equals(soundName)) {
						MyLog.e(LOG_TAG, "Unknown sound " + soundName);
					} else {
						sound.addSoundResource(R.raw.den_avgar_om);
						int id = mContext.getResources().getIdentifier(soundName,
								"raw", mContext.getPackageName());
						sound.addSoundResource(id);					
						sound.addSoundResource(R.raw.minuter);
					}
				} catch (Exception e) {
					MyLog.e(LOG_TAG, e.toString());
				}
			}
		}
	}

	@Override
	public void onEntryListForStationAsync(Station station,
			List<TripEntry> entryList) {
		MyLog.d(LOG_TAG, "onEntryListForStationAsync()");

		final TripEntry entry = getEntry(entryList);
		
		if (entry != null && mContext != null) {
			((Activity) mContext).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					MyLog.e(LOG_TAG, "   run()");
					if (mView != null && mTramNext != null) {
						String below = mContext.getResources().getString(R.string.towards);
						below += " ";
						
						String towards = mTramNext.mDestination;
						below += towards + " ";
						below += "(" + mContext.getResources().getString(R.string.position) + " " + entry.mIsland + ")";
						// Destinations longer than 10 characters move the "leaves in" part onto
						// its own line.
						if (10 < towards.length()) { // Long destinations push the rest onto a new line
							below += "\n";
						} else {
							below += " ";
						}
						below += mContext.getResources().getString(R.string.which_leaves_in);
						// The leading space belongs to the highlighted span found by indexOf
						// below.
						String minutes = " " + entry.mTimeNextString + " min";
						below += minutes;
						TextView view = (TextView) mView.findViewById(R.id.below);
						view.setText(below, TextView.BufferType.SPANNABLE);
						Spannable spannable = (Spannable) view.getText();
						int start = below.indexOf(towards);
						int color = mContext.getResources().getColor(R.color.highlighted_text);
						spannable.setSpan(new ForegroundColorSpan(color), start,
								start + towards.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						spannable.setSpan(new StyleSpan(Typeface.BOLD), start,
								start + towards.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						
						start = below.indexOf(minutes);
						spannable.setSpan(new ForegroundColorSpan(color), start,
								start + minutes.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						spannable.setSpan(new StyleSpan(Typeface.BOLD), start,
								start + minutes.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

						
						ImageView imageView = (ImageView) mView.findViewById(R.id.line_icon);
						imageView.setImageResource(mTramNext.getResourceId());

						// The sound is updated with the raw departure text so the spoken countdown
						// matches the displayed minutes.
						updateSound(mSound, entry.mTimeNextString);
					}
				}
			});
		} else {
			MyLog.e(LOG_TAG, "   View or entry was null!");
		}
	}

	/**
	 * This returns the trip to display and advances the state. Only the unlocked branch searches
	 * mTransitSet, and it passes TRANSIT_TIME. The other branches search mLockedSet and pass 0.
	 */
	private TripEntry getEntry(List<TripEntry> entryList) {
		TripEntry entry = null;
		switch (mState) {
			case STATE_UNLOCKED:
				entry = mVtApi.getNextTrip(entryList, mTransitSet, TRANSIT_TIME);
				// The chosen trip's line number selects the Tram that the view, sound and lock use
				// from now on.
				mTramNext = mTransitSet.get(entry.mLineNumber);
				// Notify the callback about the new tram
				if (mContext != null) {
					((Activity) mContext).runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (mCallback != null) {
								// The callback is posted to the UI thread and reads mTramNext when
								// it runs.
								mCallback.onTramChange(TransitAnnouncement.this, mTramNext);
							}
						}
					});
				}
				setState(STATE_LOCKED);
				// Locking must follow the choice above, because every later state searches only
				// this set.
				mLockedSet.put(mTramNext.mLine, mTramNext);
				break;
			case STATE_LOCKED:
				entry = mVtApi.getNextTrip(entryList, mLockedSet, 0);
				// A departure time of 0 minutes is taken to mean the locked tram is at the stop,
				// so the state moves to boarding.
				if (entry.mTimeNext == 0) {
					setState(STATE_BOARDING);
				}
				break;
			case STATE_BOARDING:
				entry = mVtApi.getNextTrip(entryList, mLockedSet, 0);
				// 0 or 1 minute still counts as the same tram waiting. Any other value means it
				// has left. For example, if the next departure of that line is 10 minutes away,
				// the state becomes on board and the timeout starts.
				if ( (entry.mTimeNext == 0) || (1 == entry.mTimeNext)) {
					// Doesnt matter, the tram hasnt left yet.					
				} else {
					// Removing the callback before posting leaves at most one pending timeout.
					mHandler.removeCallbacks(mBoardingTimeout);
					mHandler.postDelayed(mBoardingTimeout, BOARDING_TIMEOUT);
					setState(STATE_ON_BOARD);
				}
				break;	
			case STATE_ON_BOARD:
				// The state stays on board until mBoardingTimeout unlocks it.
				entry = mVtApi.getNextTrip(entryList, mLockedSet, 0);
				break;				
			default:
				break;
		}
		return entry;
	}
	
	private void setState(int state) {
		MyLog.d(LOG_TAG, "setState("+state+")");
		mState = state;
	}

}
