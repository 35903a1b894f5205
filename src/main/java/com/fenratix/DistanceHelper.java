/*
 * Persists one int, a distance item position, in the private "Default" preferences file; fetch
 * returns 6 when nothing has been stored.
 */
package com.fenratix;

import android.content.Context;
import android.content.SharedPreferences;

public class DistanceHelper {

	private static final String PREF_FILE_NAME = "Default";
	private static final String DISTANCE_ITEM_KEY = "DistanceItem";

	public static int fetch(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				PREF_FILE_NAME, Context.MODE_PRIVATE);
		return settings.getInt(DISTANCE_ITEM_KEY, 6);
	}

	public static void store(Context context, int distanceItemPosition) {
		SharedPreferences settings = context.getSharedPreferences(
				PREF_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(DISTANCE_ITEM_KEY, distanceItemPosition);
		// commit writes synchronously before it returns.
		editor.commit();
	}

}
