/*
 * Picks which tram of the destination station's first leg to board and keeps its countdown
 * current. The base constructor calls setView, which builds the view and sound here and starts
 * polling trips for the destination station; each result arrives at onEntryListForStationAsync.
 * getEntry chooses a tram on the first poll and then locks onto that line. The UI thread then
 * refreshes the shown minutes and rebuilds the spoken message until it has played.
 */
package com.cydato.vasttrafik.sightseeing.announcement;

import android.app.Activity;
import android.content.Context;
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

public class ApproachAnnouncement extends Announcement {
	private String LOG_TAG = getClass().getSimpleName();
	
	// Constants
	private static final int STATE_UNLOCKED = 0;
	private static final int STATE_LOCKED = 1;
	
	// Member variables
	private int mState = STATE_UNLOCKED;
	/**
	 * Candidate trams: the tram ids of the route's first leg at the destination station, mapped to
	 * Tram objects from the shared tram set.
	 */
	private HashMap<Integer,Tram> mTransitSet = new HashMap<Integer,Tram>();
	private HashMap<Integer,Tram> mLockedSet  = new HashMap<Integer,Tram>();
	
	public ApproachAnnouncement(Context context,
								Station fromStation,
								Station toStation,
								int routeId,
								HashMap<Integer,Tram> tramSet,
								Tram currentTram)
	{
		super(context, TYPE_APPROACH, fromStation, toStation, routeId, tramSet);
		MyLog.d(LOG_TAG, "Creating Announcement() of type APPROACH");
		
		// Set only after the super constructor has already run setView, so createView and
		// createSound must not rely on mTram or on this class's fields.
		mTram = currentTram;
		setTransitTramSet();
	}
	
	/** Creates a set containing all tram id's which are transitable. */
	private void setTransitTramSet() {
		int[] trams = mToStation.mRouteSet.get(mRouteId).mLegList.get(0).mTrams;
		for ( int tramKey : trams ) {
			mTransitSet.put(tramKey, mTramSet.get(tramKey));
		}
	}
	
	/** Adds time to be spoken to a give sound object. */
	private void updateSound(SoundEvent event, String min) {
		MyLog.d(LOG_TAG, "updateSound()");
		
		// Once played, the event is left alone; until then it is cleared and rebuilt on each poll,
		// so the minute phrase is replaced rather than appended again.
		if ( event.isPlayed()==false ) {
			MyLog.d(LOG_TAG, "   not played yet");
			event.clearSoundResource();
			event.addSoundResource(R.raw.ga_av_vid_nasta_hplats);
			event.addSoundResource(R.raw.byt_till_vagn);
			event.addSoundResource(mTramNext.getSoundResourceId());
			
			if (mContext != null) {
				try {
					// Turns "ca 7" into "min_07" and looks up the raw resource of that name; if
					// parsing throws, the event keeps only the opening phrases and the tram sound.
					String minString = "min_" +
					                   String.format("%02d", Integer.parseInt(min.replaceAll("ca", "").trim()));
					MyLog.d(LOG_TAG, "Name:" + minString);
					event.addSoundResource(R.raw.den_avgar_om);
					event.addSoundResource(mContext.getResources()
				                 .getIdentifier(minString, "raw", mContext.getPackageName()));
					event.addSoundResource(R.raw.minuter);
				} catch (Exception e) {
					MyLog.e(LOG_TAG, e.toString());
				}
			}
			
		}
	}	
	
	@Override
	public void onEntryListForStationAsync(Station station,	final List<TripEntry> entries) {
		// Get next valid entry
		final TripEntry entry = getEntry(entries);
		
		String nextMinutes;
		
		final String timeCurrent = mVtApi.getArrivalTime(entries, mTram);
		
		// If the current tram arrives after the chosen departure leaves, the later departure is
		// shown: next in 3, arrival in 5, 3 < 5, so mTimeNextNextString is used. The string "null"
		// means there is no arrival time.
		if ( "null".equals(timeCurrent)==false && entry.mTimeNext < Integer.parseInt(timeCurrent)) {
			 nextMinutes = entry.mTimeNextNextString;
		} else {
			 nextMinutes = entry.mTimeNextString;
		} 
		
		
		// Update the time on the approach
		
		if (mContext != null) {
			final String nm = nextMinutes;
			((Activity)mContext).runOnUiThread(new Runnable() {
			     public void run() {
			    	// onDestroy clears mTramNext, so a result that arrives after it changes nothing.
			    	if ( mView!=null && mTramNext!=null ) {
			    		if ( "null".equals(nm)==false && "null".equals(timeCurrent)==false) {
					    	ImageView iv = (ImageView)mView.findViewById(R.id.line_icon);
							iv.setImageResource(mTramNext.getResourceId());
							
							TextView tvEnd = (TextView)mView.findViewById(R.id.line_end);
							tvEnd.setText(mTramNext.mDestination);
							
							TextView tvCurrent = (TextView)mView.findViewById(R.id.text_current);
							tvCurrent.setText(timeCurrent+" min");
							
							TextView tvNextDeparture = (TextView)mView.findViewById(R.id.next_departure);
							tvNextDeparture.setText(nm+" min");
							tvNextDeparture.setVisibility(View.VISIBLE);
							
							TextView tvText33 = (TextView)mView.findViewById(R.id.text_3_3);
							tvText33.setVisibility(View.VISIBLE);
							
							TextView tvText11 = (TextView)mView.findViewById(R.id.text_1_1);
							tvText11.setVisibility(View.VISIBLE);
							
							updateSound(mSound, nm);
							
			    		}
			    	}
			     }
			});
		}
	}
	
	/** Retrieves the entry for the next tram to board/show notification for. */
	private TripEntry getEntry(List<TripEntry> entries) {
		TripEntry entry = null;
		
		// The buffer is 2 minutes plus the current tram's arrival, e.g. an arrival of "5" gives 7;
		// an arrival that can't be parsed leaves it at 2.
		int transitTime = TRANSIT_TIME;

		try {
			transitTime += Integer.parseInt(mVtApi.getArrivalTime(entries, mTram));
		} catch (Exception e) {
			
		}

		// The unlocked branch picks among the candidate trams using the buffer, notifies the
		// listener and ends by switching to locked, so later polls ask only for the locked tram
		// with no buffer.
		switch (mState) {
			case STATE_LOCKED:
			{
				entry = mVtApi.getNextTrip(entries, mLockedSet, 0);
				
				if ( entry.mTimeNext==0 ) {
					MyLog.d(LOG_TAG, "Are we there yet?");
				}
				
			} break;
			case STATE_UNLOCKED:
			{
				entry = mVtApi.getNextTrip(entries, mTransitSet, transitTime);
				mTramNext = mTransitSet.get(entry.mLineNumber);
				
				if (mContext != null) {
					((Activity)mContext).runOnUiThread(new Runnable() {
					     public void run() {
					    	if (mCallback != null) {
					    		mCallback.onTramChange(ApproachAnnouncement.this,mTramNext);
					    	}
					     }
					});
				}
				

				mLockedSet.clear();
				mLockedSet.put(mTramNext.mLine, mTramNext);
				setState(STATE_LOCKED);
			} break;
		}
		return entry;
	}
	
	private void setState(int state) {
		MyLog.d(LOG_TAG, "setState(" + state + ")");
		mState = state;
	}
	
	@Override
	protected View createView() {
		
		// mTramNext here is the default tram that the base setView set just before calling this.
		View view = View.inflate(mContext, R.layout.station_approach, null);
		
		TextView tv = (TextView)view.findViewById(R.id.station_name);
		tv.setText(mToStation.mName);
		
		ImageView iv = (ImageView)view.findViewById(R.id.line_icon);
		iv.setImageResource(mTramNext.getResourceId());
		
		TextView tvEnd = (TextView)view.findViewById(R.id.line_end);
		tvEnd.setText(mTramNext.mDestination);
		
		return view;
	}

	@Override
	protected SoundEvent createSound() {
		
		SoundEvent event =new SoundEvent(SoundEvent.PRIO_HIGH);
		event.addSoundResource(R.raw.ga_av_vid_nasta_hplats);
		event.addSoundResource(R.raw.byt_till_vagn);
		event.addSoundResource(mTramNext.getSoundResourceId());
		
		return event;
	}
}
