/*
 * Tracks a tram trip along one route. The constructor builds the route's ordered stations,
 * waypoints and points of interest from the application's shared lists, and gives each station and
 * POI a scroll offset along the line. Location fixes go to every on-route station and to a Guide.
 * Stations and POIs hold this object as their listener, so arrivingAtStation and departingStation
 * run here: they advance mFromStation, mToStation and mRouteIndex, add up mStationOffset, and push
 * announcements, scroll positions and the route end to the OnRouteListener. mAtStation, switched
 * by those two callbacks, decides whether onLocationChanged reports a live scroll position.
 */
package com.cydato.vasttrafik.sightseeing;

import android.content.Context;
import android.location.Location;

import com.cydato.vasttrafik.sightseeing.announcement.Announcement;
import com.cydato.vasttrafik.sightseeing.announcement.ApproachAnnouncement;
import com.cydato.vasttrafik.sightseeing.announcement.EmptyAnnouncement;
import com.cydato.vasttrafik.sightseeing.announcement.EndAnnouncement;
import com.cydato.vasttrafik.sightseeing.announcement.EndApproachAnnouncement;
import com.cydato.vasttrafik.sightseeing.announcement.TransitAnnouncement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The current route consist of stations, legs and points of interest
 */

public class CurrentRoute implements
        OnStationListener,
        VtApiListener,
        OnAnnouncementListener,
        OnGuideListener{

    private final String LOG_TAG = this.getClass().getSimpleName();
    private int mLegIndex = 0;
    private boolean mUpdatedScroll = false;
    /**
     * Extra offset added for transfers and for the start. setupScreenSize replaces this initial
     * value in the constructor.
     */
    public int mStationPadding = LegView.mOuterRadius;
    private OnRouteListener mRouteListener;
    /**
     * True from construction until departingStation. While it is true, onLocationChanged reports
     * no scroll position.
     */
    private boolean mAtStation = true;
    Debug debug = null;
    private Context mContext;

    /**
     * Needs a route from stationId with at least two differently named stations, because index 1
     * of the station list is read. The steps must keep their order: getStationOnRoute sets the
     * transit and end flags that are reset first, and getPoiOnRoute then reads them.
     */
    public CurrentRoute(Context context, OnRouteListener routeListener, int stationId, int routeId,
                        int tramId) {

        MyLog.i(LOG_TAG, "CurrentRoute()");
        MyLog.d(LOG_TAG, "   stationId: " + stationId);
        MyLog.d(LOG_TAG, "   routeId: " + routeId);
        MyLog.d(LOG_TAG, "   tramId: " + tramId);

        mContext = context;
        mRouteListener = routeListener;
        mStationId = stationId;
        mRouteId = routeId;
        debug = new Debug();

        // Must run after mRouteListener is assigned, since it asks the listener for the screen
        // size.
        setupScreenSize();

        long time = System.currentTimeMillis();
        // Get static lists from application
        mStationSet = ((SightseeingApplication) context.getApplicationContext())
                .getStationList();
        // The stations come from the application object, so their end and transit flags are
        // cleared here. Afterwards only the flags getStationOnRoute sets are in effect.
        for(Integer key : mStationSet.keySet()) {
            Station item = mStationSet.get(key);
            item.mEndStation = false;
            item.mTransit = false;
            item.setOnStationListener(this);
        }

        mPoiList = ((SightseeingApplication) context.getApplicationContext())
                .getPoiList();
        // Points of interest also come from the application; each is reset to not passed and
        // reports to this route.
        for (Poi item: mPoiList) {
            item.mHasPassed = false;
            item.setOnStationListener(this);
        }

        mTramSet = ((SightseeingApplication) context.getApplicationContext())
                .getTramList();

        mWpList = ((SightseeingApplication) context.getApplicationContext())
                .getWaypointList();

        MyLog.i(LOG_TAG, "Took ownership over shared data in " + (System.currentTimeMillis() - time)
                + " milliseconds");

        // This lookup only serves to reach the route set and leg list; the first entry of the
        // station list replaces it a few lines down.
        mFromStation = mStationSet.get(mStationId);
        // mRouteIndex is the position of mToStation in mStationOnRouteList. Starting at 1 puts the
        // first station behind and the second ahead.
        mRouteIndex = 1;
        mTram = mTramSet.get(tramId);
        mLegTramSet = mFromStation.mRouteSet.get(mRouteId).getTrams(0, mTramSet);

        MyLog.d(LOG_TAG, "Starting from station with id " + mStationId + " and route " + mRouteId);

        mRouteLegList = mFromStation.getLegList(mRouteId);
        mStationOnRouteList = getStationOnRoute(mRouteLegList);
        // Overwrite with list station
        mFromStation = mStationOnRouteList.get(0);
        mToStation = mStationOnRouteList.get(1);

        MyLog.d(LOG_TAG, "Going from " + mFromStation.mName
                + " to station " + mToStation.mName);

        time = System.currentTimeMillis();


        new Thread() {

            @Override
            public void run() {
                // Waypoints are matched against the finished station list, so this must follow
                // getStationOnRoute; Guide receives them in route order.
                mWpOnRouteList = getWpOnRoute(mStationOnRouteList, mWpList);
                mGuide = new Guide(context, mWpOnRouteList, CurrentRoute.this);

            }

        }.run();

        // Runs after getStationOnRoute, whose transit flags on the shared stations feed the
        // offsets computed here.
        mPoiOnRouteList = getPoiOnRoute(mPoiList, mRouteId, mRouteLegList);

        MyLog.d(LOG_TAG, "Got " + mPoiOnRouteList.size() + " points of interest");

        // Notify to update notification
        Announcement a = new TransitAnnouncement(
                mContext,
                mFromStation,
                mFromStation,
                mRouteId,
                mTramSet,
                mTram);
        // The first announcement uses the start station as both from and to and offers the full
        // tram set. With this route as listener, the tram chosen there reaches onTramChange.
        a.setOnAnnouncementListener(this);
        mRouteListener.onNewAnnouncement(a);

    }

    /**
     * Turns the listener's density code into mStationPadding: SCREEN_LDPI gives 9, SCREEN_MDPI
     * gives 12, and any other value, SCREEN_HDPI or unknown, gives 18.
     */
    private void setupScreenSize() {
        final int screenSize = mRouteListener.getScreenSize();

        switch (screenSize) {
            case Constant.SCREEN_LDPI:
                mStationPadding = 9;
                break;
            case Constant.SCREEN_MDPI:
                mStationPadding = 12;
                break;
            default:
                mStationPadding = 18;
                break;
        }
    }

    /**
     * Walks consecutive station pairs in route order and keeps each waypoint whose from and to ids
     * match the pair. The result follows the route, and within one pair it follows the order of
     * wpList. A list of n stations gives n-1 pairs, so fewer than two stations give an empty
     * result, and a waypoint matching several pairs appears once per pair.
     */
    private List<Waypoint> getWpOnRoute(List<Station> stationList, List<Waypoint> wpList) {
        List<Waypoint> wpOnRouteList = new ArrayList<Waypoint>();

        for (int i = 0 ; i < stationList.size() - 1 ; i++) {
            for (Waypoint wp : wpList) {
                if (wp.mFrom == stationList.get(i).mId && wp.mTo == stationList.get(i+1).mId) {
                    wpOnRouteList.add(wp);
                }
            }
        }

        return wpOnRouteList;
    }

    /**
     * Flattens the legs into one station list and gives each entry an offset: metres divided by
     * DPI. Consecutive stations with the same name, as at a leg boundary, collapse into one entry
     * marked mTransit, which adds mStationPadding before the next distance. Example with padding
     * 18: the offset starts at -18; the first id matches the start entry, so the start turns
     * transit and the offset becomes 0; a station 400 m on then gets 18 + 400 = 418. At the end
     * the start's offset is set to 18.
     */
    private List<Station> getStationOnRoute(List<Leg> legList) {
        List<Station> stationOnRouteList = new ArrayList<Station>();

        int offset = - mStationPadding;
        Station station;
        Station newStation;

        // Add first station to list
        station = mStationSet.get(legList.get(0).mStations[0]);
        // The start entry comes from clone(); later entries are the objects held in mStationSet.
        newStation = station.clone();
        stationOnRouteList.add(newStation);

        MyLog.d(LOG_TAG, "The route is:");
        // Loop legs
        for (Leg leg : legList) {
            // Loop stations in leg
            for (int id : leg.mStations) {

                // Get station from static set
                station = mStationSet.get(id);

                // Check if same station
                if (station.mName.equals(stationOnRouteList.get(stationOnRouteList.size() - 1).mName)) {
                    // Names are compared rather than ids, so a station repeated under another id
                    // at a leg boundary merges into the previous entry.
                    stationOnRouteList.get(stationOnRouteList.size() - 1).mTransit = true;
                    offset +=  mStationPadding;
                    stationOnRouteList.get(stationOnRouteList.size() - 1).mOffset = offset;
                }
                // Add station
                else {
                    // Add distance to previous station
                    if (true == stationOnRouteList.get(stationOnRouteList.size() - 1).mTransit) {
                        // After a transit entry, one padding is added on top of the distance.
                        offset += mStationPadding + (station.mLocation.distanceTo(
                                stationOnRouteList.get(stationOnRouteList.size() - 1).mLocation) / DPI);
                    }
                    else {
                        offset += (station.mLocation.distanceTo(
                                stationOnRouteList.get(stationOnRouteList.size() - 1).mLocation) / DPI);
                    }

                    // Each new entry starts as non-transit; only a same-named follower sets the
                    // flag.
                    station.mTransit = false;
                    stationOnRouteList.add(station);
                    stationOnRouteList.get(stationOnRouteList.size() - 1).mOffset = offset;
                }

            }
        }

        // Mark first and last station
        stationOnRouteList.get(0).mOffset = mStationPadding;
        // The start gets one padding as its offset. The last entry is flagged as end station,
        // which arrivingAtStation and departingStation test to finish the route.
        stationOnRouteList.get(0).setState(Station.STATE_AT_STATION);
        stationOnRouteList.get(stationOnRouteList.size() - 1).mEndStation = true;
        stationOnRouteList.get(stationOnRouteList.size() - 1).setState(Station.STATE_PASSED);

        return stationOnRouteList;
    }

    /**
     * Repeats the station walk of getStationOnRoute to track each station's offset. A POI
     * qualifies when its from and to ids equal the previous and current station and its route list
     * contains routeId. It then gets that offset plus its distance from the previous station.
     * Example: a previous station at offset 418 and a POI 150 m past it give mOffset 568. A POI
     * listing routeId twice is added twice.
     */
    private List<Poi> getPoiOnRoute(List<Poi> poiList, int routeId, List<Leg> legList) {
        int offset = - mStationPadding;

        List<Poi> poiOnRouteList = new ArrayList<Poi>();

        MyLog.d(LOG_TAG, "Points of interest on the route " + routeId + " are:");

        MyLog.d(LOG_TAG, "Total number of POI: " + poiList.size());

        Station prevStation = null;
        Station station;

        // Loop legs
        for (Leg leg : legList) {
            // Loop stations in leg
            for (int id : leg.mStations) {

                station = mStationSet.get(id);

                // Check for points of interest
                for (Poi poi : poiList) {
                    if (prevStation != null && poi.mFromStation == prevStation.mId && poi.mToStation == station.mId) {
                        for (int rid : poi.mRoutes) {
                            if (rid == routeId) {
                                poiOnRouteList.add(poi);
                                poi.mOffset = (int) (prevStation.mLocation.distanceTo(poi.mLocation) / DPI) + offset;
                            }
                        }
                    }
                }

                // Set offset
                // Check if same station
                if (prevStation != null && !prevStation.mName.equals(station.mName)) {

                    // Add distance to previous station
                    if (prevStation != null && prevStation.mTransit) {
                        // Reads mTransit on the station objects from mStationSet, as
                        // getStationOnRoute left it.
                        offset += mStationPadding + (station.mLocation.distanceTo(prevStation.mLocation) / DPI);
                    }
                    else {
                        offset += (station.mLocation.distanceTo(prevStation.mLocation) / DPI);
                    }
                }
                // Add station
                else {
                    // Reached for the first station, where prevStation is null, and for a
                    // same-named repeat. Starting from minus the padding, the first station lands
                    // at 0.
                    offset += mStationPadding;
                }

                prevStation = station;
            }
        }

        return poiOnRouteList;
    }

    // Timer variables
    static long total = 0, calls = 0;

    private List<Waypoint> mWpList;
    private List<Waypoint> mWpOnRouteList;
    /**
     * Assigned while the constructor runs; onLocationChanged checks it for null before use.
     */
    private Guide mGuide;

    private List<Poi> mPoiList;
    public List<Poi> mPoiOnRouteList;
    /**
     * Station objects by id, from the application. Every entry of mStationOnRouteList except the
     * first is one of these same objects.
     */
    public HashMap<Integer, Station> mStationSet;
    /**
     * Ordered, distinctly named stops of the route. Index 0 is the start, and the last entry has
     * mEndStation set.
     */
    public List<Station> mStationOnRouteList;

    public List<Leg> mRouteLegList;

    public Tram mTram;
    private HashMap<Integer, Tram>  mTramSet;
    private HashMap<Integer, Tram>  mLegTramSet;
    public Station mFromStation;
    public Station mToStation;
    private int mRouteIndex;
    private int mStationId;
    private int mRouteId;



    /**
     * Divisor turning Location.distanceTo metres into offset units; at 1, every offset is in
     * metres.
     */
    static final int DPI = 1;
    /**
     * Offset of mFromStation along the route, accumulated by arrivingAtStation. onLocationChanged
     * adds the live distance to it.
     */
    private int mStationOffset;

    /**
     * Feeds the fix to every station on the route. Only between stations does it report
     * mStationOffset plus the straight-line distance from mFromStation: with offset 418 and 75 m
     * travelled, the scroll is 493. The guide then checks the fix against the route's waypoints.
     */
    public void onLocationChanged(final Location location) {
        MyLog.i(LOG_TAG, "onLocationChanged()");
        long time = System.currentTimeMillis();

        mUpdatedScroll = false;
        if(mStationOnRouteList != null) {
            for (Station station : mStationOnRouteList) {
                station.onLocationChanged(location);
            }
        }

        if (!mAtStation) {
            mRouteListener.onScrollChange(mStationOffset + (int)(mFromStation.mLocation.distanceTo(location) / DPI));
        }

        // Find closest waypoint
        new Thread() {

            @Override
            public void run() {
                if(mGuide != null)
                    mGuide.onLocationChange(location);
            }

        }.run();

        // total and calls are static, so the logged average covers every instance.
        total += (System.currentTimeMillis() - time);
        calls++;

        MyLog.i(LOG_TAG, "   onLocationChanged returned in  "
                + (System.currentTimeMillis() - time)
                + " milliseconds, average " + total/calls);

    }

    /**
     * The leg's stations in order, as the shared station objects.
     */
    public List<Station> getLeg(Leg leg) {
        // An id missing from mStationSet yields a null entry, because HashMap.get returns null.
        List<Station> stationList = new ArrayList<Station>();
        for (int id : leg.mStations) {
            stationList.add(mStationSet.get(id));
        }
        return stationList;
    }

    /**
     * Adds LegView.mOuterRadius back to the reported scroll, then passes the result to every
     * on-route POI.
     */
    public void onScrollChanged(int scrollOffset) {
        // Get rid of offset
        scrollOffset += LegView.mOuterRadius;

        // Uncover poi
        if (mPoiList != null) {
            // Check if point of interest is found nearby
            for (Poi poi : mPoiOnRouteList) {
                poi.onScrollChanged(scrollOffset);
            }
        }
    }

    @Override
    public void arrivingAtStation(Station station) {
        MyLog.d(LOG_TAG, "arrivingAtStation(" + station.mName + ")");
        MyLog.d(LOG_TAG, "   mFromStation.mName " + mFromStation.mName);
        MyLog.d(LOG_TAG, "   mToStation.mName " + mToStation.mName);
        MyLog.d(LOG_TAG, "   mRouteIndex " + mRouteIndex);
        MyLog.d(LOG_TAG, "   mToStation.mEndStation " + mToStation.mEndStation);
        MyLog.d(LOG_TAG, "   mToStation.mTransit " + mToStation.mTransit);
        MyLog.d(LOG_TAG, "   mFromStation.mTransit " + mFromStation.mTransit);
        MyLog.d(LOG_TAG, "   mLegIndex " + mLegIndex);

        // Set before the branches so that, whatever matches, live scroll reporting stops until
        // departingStation.
        mAtStation = true;

        if (station.mName.equals(mToStation.mName)) {

            if (mToStation.mEndStation) {
                mRouteListener.onToastAnnouncement("End station " + station.mName);

                Announcement a = new EndAnnouncement(mContext, mFromStation, mToStation, mRouteId, mTramSet);
                mRouteListener.onNewAnnouncement(a);

                // Stop
                mStationOffset = (int) (mStationOffset + mFromStation.mLocation.distanceTo(
                        mToStation.mLocation) / DPI);
                // mRouteIndex and mToStation are left as they are, so mToStation stays the end
                // station.
                mFromStation = mToStation;

                mRouteListener.onScrollChange(mStationOffset);
                mRouteListener.atRouteEnd();
            } else {
                if (mToStation.mTransit) {
                    mRouteListener.onToastAnnouncement("Transfer at station " + station.mName);

                    // The new leg's trams come from the transfer station's route set, looked up by
                    // the current route id.
                    mLegTramSet = mToStation.mRouteSet.get(mRouteId).getTrams(0, mTramSet);

                    // Counts completed legs; onTramChange reports trams against this index.
                    mLegIndex++;

                    // Tracking for completed legs
                    ((SightseeingApplication)SightseeingApplication.getContext())
                            .trackEvent(Analytics.Event.COMPLETED_LEG, "Route: All Legs: "
                                    + Integer.toString(mLegIndex), 0);

                    ((SightseeingApplication)SightseeingApplication.getContext())
                            .trackEvent(Analytics.Event.COMPLETED_LEG, "Route: "
                                    + Integer.toString(mRouteId) + " Legs: "
                                    + Integer.toString(mLegIndex), 0);

                    MyLog.d(LOG_TAG,"   mLegIndex is " + mLegIndex);
                    MyLog.d(LOG_TAG,"   mLegTramSet size is " + mLegTramSet.size());
                    for (Integer i : mLegTramSet.keySet()) {
                        Tram t = mLegTramSet.get(i);
                        MyLog.d(LOG_TAG,"   " + t.mLine);
                    }

                    // Offset, add for each leg
                    mStationOffset = (int) (mStationOffset + (mFromStation.mLocation.distanceTo(
                            mToStation.mLocation) / DPI + mStationPadding));

                    // The offset just added includes one padding for the transfer. With this route
                    // as listener, the tram picked from the new leg's set reaches onTramChange.
                    Announcement a = new TransitAnnouncement(
                            mContext,
                            mFromStation,
                            mToStation,
                            mRouteId,
                            mLegTramSet,
                            mTram);
                    a.setOnAnnouncementListener(this);
                    mRouteListener.onNewAnnouncement(a);
                }
                // Intermediate station
                else {
                    mRouteListener.onToastAnnouncement("At station " + station.mName);
                    mRouteListener.onNewAnnouncement(new EmptyAnnouncement(mContext));

                    // Add offset depending if previous was a transit or not
                    if(mFromStation.mTransit && (mRouteIndex != 1))
                    {
                        // The padding is added after a transfer, but not on the first segment,
                        // where mRouteIndex is 1. Example: offset 418, a 300 m segment and padding
                        // 18 give 736 after a transfer and 718 otherwise.
                        mStationOffset = (int) (mStationOffset + (mFromStation.mLocation.distanceTo(
                                mToStation.mLocation) / DPI + mStationPadding));
                    }
                    else{
                        // Normal offset
                        mStationOffset = (int) (mStationOffset + mFromStation.mLocation.distanceTo(
                                mToStation.mLocation) / DPI);
                    }

                }

                // Set location for new station
                mRouteListener.onScrollChange(mStationOffset);

                // Move to next station
                mFromStation = mToStation;
                // This advance stays in range: the last entry is the end station, which takes the
                // other branch, so mRouteIndex here never goes past the last index.
                mRouteIndex++;
                mToStation = mStationOnRouteList.get(mRouteIndex);

            }

            mUpdatedScroll = true;
        }
        // Wrong station, search for it in the list
        else if (1 != mRouteIndex) {
            MyLog.e(LOG_TAG, "At wrong station! Got " + station.mName
                    + " instead of " + mToStation.mName);

            // Sum up the offset to the correct station
            mFromStation = station;

            // Sums the segment lengths, plus one padding for each transit entry, up to the first
            // entry whose name matches station; the search stops before the last entry. Each +=
            // truncates to int. Example: a match at index 2 gives d(0,1) + d(1,2), plus padding
            // for each of entries 0 and 1 that is transit, and mToStation becomes entry 3. With no
            // match, the indices stay as they were and the sum covers every segment.
            int offset = 0;
            for (int i = 0; i < mStationOnRouteList.size() - 1; i++) {
                if (station.mName.equals(mStationOnRouteList.get(i).mName)) {
                    MyLog.d(LOG_TAG, "Found that station " + station.mName
                            + " had index " + i + " in route list");
                    mRouteIndex = i + 1;
                    mToStation = mStationOnRouteList.get(mRouteIndex);
                    break;
                }
                offset += mStationOnRouteList.get(i).mLocation.distanceTo(mStationOnRouteList.get(i + 1).mLocation) / DPI;

                if(mStationOnRouteList.get(i).mTransit)
                    offset += mStationPadding;

                MyLog.d(LOG_TAG, "   Calculating offset between " + mStationOnRouteList.get(i).mName + " and " + mStationOnRouteList.get(i + 1).mName);
            }
            mStationOffset = offset;
        }

        // After the indices settle, the simulated debug track is rebuilt between mFromStation and
        // mToStation.
        mRouteListener.onDebugInformation("Arriving at station " + station.mName);

        // Add current station and the next one
        debug.setList(mFromStation.mLocation, mToStation.mLocation);
    }

    @Override
    public void atPointOfInterest(Poi poi) {
        mRouteListener.onToastAnnouncement("At point of interest " + poi.mName);
        mRouteListener.onPoi(poi);


    }

    @Override
    public void departingStation(Station station) {
        MyLog.d(LOG_TAG, "departingStation(" + station.mName + ")");
        MyLog.d(LOG_TAG, "   mFromStation.mName " + mFromStation.mName);
        MyLog.d(LOG_TAG, "   mToStation.mName " + mToStation.mName);
        MyLog.d(LOG_TAG, "   mRouteIndex " + mRouteIndex);
        MyLog.d(LOG_TAG, "   mToStation.mEndStation " + mToStation.mEndStation);
        MyLog.d(LOG_TAG, "   mToStation.mTransit " + mToStation.mTransit);
        MyLog.d(LOG_TAG, "   mFromStation.mTransit " + mFromStation.mTransit);
        MyLog.d(LOG_TAG, "   mLegIndex " + mLegIndex);

        mAtStation = false;
        mRouteListener.onDebugInformation("Departing station " + station.mName);

        if(mToStation.mEndStation) {
            Announcement a = new EndApproachAnnouncement(mContext, mFromStation, mToStation,
                    mRouteId, mTramSet, mTram);
            mRouteListener.onNewAnnouncement(a);


            // Moves the end station from the STATE_PASSED given in getStationOnRoute to
            // STATE_NOT_REACHED once the last segment starts.
            mToStation.setState(Station.STATE_NOT_REACHED);
        }
        else if (mToStation.mTransit) {
            Announcement a = new ApproachAnnouncement(mContext, mFromStation, mToStation,
                    mRouteId, mTramSet, mTram);
            a.setOnAnnouncementListener(this);
            mRouteListener.onNewAnnouncement(a);
        } else {
            mRouteListener.onNewAnnouncement(new EmptyAnnouncement(mContext));
        }

    }

    @Override
    public void onEntryListForStationAsync(Station station, List<TripEntry> entryList) {
        /* Not used by current route */
    }

    @Override
    public void onTramChange(Announcement announcement, Tram tram) {
        MyLog.d(LOG_TAG, "onTramChange()");
        // Without a listener the call is ignored; a null tram is only logged.
        if (mRouteListener != null) {
            if(tram != null) {
                // Approach announcements report the tram for the leg after mLegIndex; others
                // report it for the current leg.
                if (Announcement.TYPE_APPROACH == announcement.getType()) {
                    mRouteListener.onLegChange(mLegIndex + 1, tram.mLine);
                }
                else {
                    // The tram boarded here is the one ridden, whose arrival later approaches
                    // announce.
                    mTram = tram;
                    mRouteListener.onLegChange(mLegIndex, tram.mLine);
                }

            }
            else {
                MyLog.e(LOG_TAG, "   null pointer argument, no tram!");
            }
        }
    }

    @Override
    public void onOffTrack(Waypoint nearestWp) {
        MyLog.w(LOG_TAG, "onOffTrack()");

        mRouteListener.onLost();

    }

}
