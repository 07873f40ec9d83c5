package com.cydato.vasttrafik.sightseeing;

import java.util.List;

/**
 * This interface defines a listener to get all the entries of an asynchronous
 * request for upcoming departures.
 */
public interface VtApiListener {

    /**
     * Called on the worker thread started by getTripsForStationAsync, and only after the response
     * parsed without throwing.
     */
    public void onEntryListForStationAsync(Station station, List<TripEntry> entries);

}
