/*
 * Stand-in for LocationUpdateRequester of the "Android location best practices" sample library,
 * which no registry serves: asks the LocationManager for updates from the best enabled provider
 * for the given criteria.
 */
package com.radioactiveyak.location_best_practices.utils.base;

import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

public class LocationUpdateRequester {

	protected LocationManager locationManager;

	public LocationUpdateRequester(LocationManager locationManager) {
		this.locationManager = locationManager;
	}

	/**
	 * Updates come to listener on looper's thread, at most every minTime ms and minDistance
	 * metres. Nothing is asked when no provider fitting the criteria is enabled.
	 */
	public void requestLocationUpdates(long minTime, long minDistance, Criteria criteria,
			LocationListener listener, Looper looper) {
		String provider = locationManager.getBestProvider(criteria, true);
		if (provider != null) {
			locationManager.requestLocationUpdates(provider, minTime, minDistance, listener, looper);
		}
	}
}
