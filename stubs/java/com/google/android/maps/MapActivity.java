/*
 * Stand-in for com.google.android.maps.MapActivity of the Google Maps v1 add-on, which can't be
 * had here: the activity a MapView lives in.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
