package com.fenratix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

public class NearbyTest extends AppTestBase {

	@Before
	public void noFixYet() {
		LocationHelper.lastDemerminedLocation = null;
	}

	@Test
	public void listExplore() {
		ActionBarTabs main = startApp();
		main.findViewById(R.id.nearbyList).performClick();
		ListViewActivity list = (ListViewActivity) startNext(main);
		ShadowLocationManager lm = shadowOf((LocationManager) list.getSystemService(Context.LOCATION_SERVICE));
		System.out.println("gps " + lm.getLocationUpdateListeners("gps") + " net " + lm.getLocationUpdateListeners("network") + " passive " + lm.getLocationUpdateListeners("passive"));
		Location fix = new Location("gps");
		fix.setLatitude(42.3601); fix.setLongitude(-71.0589);
		fix.setTime(System.currentTimeMillis());
		lm.simulateLocation(fix);
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		waitFor("rows", () -> lv.getAdapter() != null);
		System.out.println("count " + lv.getAdapter().getCount() + " " + lv.getAdapter());
	}
}
