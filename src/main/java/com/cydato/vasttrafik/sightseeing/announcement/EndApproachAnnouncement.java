/*
 * Shown before the last stop: inflates its own layout with the destination station's name and
 * queues a high-priority two-part sound. Like the end announcement, it ignores polled trip lists,
 * though the base keeps fetching them until onDestroy.
 */
package com.cydato.vasttrafik.sightseeing.announcement;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.cydato.vasttrafik.sightseeing.MyLog;
import com.cydato.vasttrafik.sightseeing.R;
import com.cydato.vasttrafik.sightseeing.SoundEvent;
import com.cydato.vasttrafik.sightseeing.Station;
import com.cydato.vasttrafik.sightseeing.Tram;
import com.cydato.vasttrafik.sightseeing.TripEntry;

import java.util.HashMap;
import java.util.List;

public class EndApproachAnnouncement extends Announcement {
	private String LOG_TAG = getClass().getSimpleName();

	
	public EndApproachAnnouncement(Context context,
				Station fromStation,
				Station toStation,
				int routeId,
				HashMap<Integer,Tram> tramSet,
				Tram currentTram)
	{
		super(context, TYPE_END_APPROACH, fromStation, toStation, routeId, tramSet);
		// Assigned after the super constructor, so mTram is still null while createView and
		// createSound run from setView.
		mTram = currentTram;
		MyLog.d(LOG_TAG, "Creating Announcement() of type END_APPROACH");
	}
	
	@Override
	protected View createView() {
		View view = View.inflate(mContext, R.layout.station_end_approach, null);
		
		TextView tv = (TextView)view.findViewById(R.id.station_name);
		tv.setText(mToStation.mName);
		
		return view;
	}

	@Override
	protected SoundEvent createSound() {
		
		SoundEvent event =new SoundEvent(SoundEvent.PRIO_HIGH);
		event.addSoundResource(R.raw.nu_ar_du_strax_framme_vid_sluthplatsen);
		event.addSoundResource(R.raw.ga_av_vid_nasta_hplats);
		
		return event;
	}

	/**
	 * Results from the base's periodic trip polling are discarded.
	 */
	@Override
	public void onEntryListForStationAsync(Station station,
			List<TripEntry> entries) {
		// NO-OP		
	}
}
