/*
 * Holds a name and a map location, both public and unset until assigned.
 */
package com.cydato.vasttrafik.sightseeing;

import android.location.Location;

public class Reseller {
	private String LOG_TAG = this.getClass().getSimpleName();

	public String mName;
	public Location mLocation;
}
