/*
 * Stand-in for com.google.android.maps.MyLocationOverlay of the Google Maps v1 add-on, which can't
 * be had here. Fixes come from the LocationManager (gps and network providers, those enabled);
 * the last one is drawn as a dot, and the runnables given to runOnFirstFix run on the UI thread
 * when the first fix arrives.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER };

	private final LocationManager locationManager;
	private final MapView mapView;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Runnable> firstFixRunnables = new ArrayList<Runnable>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Location lastFix;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.mapView = mapView;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Returns false when no provider is enabled. */
	public synchronized boolean enableMyLocation() {
		boolean enabled = false;
		for (String provider : PROVIDERS) {
			if (locationManager.isProviderEnabled(provider)) {
				locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
				enabled = true;
			}
		}
		return enabled;
	}

	public synchronized void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	/** Runs the runnable now and returns true when a fix is known; else queues it for the first. */
	public synchronized boolean runOnFirstFix(Runnable runnable) {
		if (lastFix != null) {
			runnable.run();
			return true;
		}
		firstFixRunnables.add(runnable);
		return false;
	}

	public synchronized Location getLastFix() {
		return lastFix;
	}

	public synchronized GeoPoint getMyLocation() {
		return lastFix == null ? null : new GeoPoint((int) Math.round(lastFix.getLatitude() * 1E6),
				(int) Math.round(lastFix.getLongitude() * 1E6));
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		lastFix = location;
		for (Runnable runnable : firstFixRunnables) {
			handler.post(runnable);
		}
		firstFixRunnables.clear();
		mapView.postInvalidate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		GeoPoint myLocation = getMyLocation();
		if (shadow || myLocation == null) {
			return;
		}
		Point point = mapView.getProjection().toPixels(myLocation, null);
		float radius = 6 * mapView.getResources().getDisplayMetrics().density;
		paint.setColor(0xFFFFFFFF);
		canvas.drawCircle(point.x, point.y, radius + 2, paint);
		paint.setColor(0xFF2F6FE0);
		canvas.drawCircle(point.x, point.y, radius, paint);
	}
}
