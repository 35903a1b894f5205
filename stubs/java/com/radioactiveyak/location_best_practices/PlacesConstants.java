/*
 * Stand-in for PlacesConstants of the "Android location best practices" sample library
 * (com.radioactiveyak.location_best_practices), which no registry serves: the constants the app
 * reads.
 */
package com.radioactiveyak.location_best_practices;

import android.app.AlarmManager;

public class PlacesConstants {

	/** The longest time, in ms, between location updates asked for: 15 minutes. */
	public static final long MAX_TIME = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
}
