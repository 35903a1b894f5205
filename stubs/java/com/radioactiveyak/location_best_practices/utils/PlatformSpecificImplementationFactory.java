/*
 * Stand-in for PlatformSpecificImplementationFactory of the "Android location best practices"
 * sample library, which no registry serves. Every platform the app runs on has the LocationManager
 * calls the requester needs, so there is one implementation.
 */
package com.radioactiveyak.location_best_practices.utils;

import android.location.LocationManager;

import com.radioactiveyak.location_best_practices.utils.base.LocationUpdateRequester;

public class PlatformSpecificImplementationFactory {

	public static LocationUpdateRequester getLocationUpdateRequester(LocationManager locationManager) {
		return new LocationUpdateRequester(locationManager);
	}
}
