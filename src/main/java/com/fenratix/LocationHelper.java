/*
 * Finds one device location on demand and turns coordinates into a place name for a text field.
 * getLocation listens to the GPS and network providers at once. The first fix, or after 20 seconds
 * a Timer task that falls back to the newest last-known location, is handed to a LocationResult
 * callback. wrapButton wires a button either to fill the field from the cached
 * lastDeterminedLocation or to start such a lookup, geocode the fix with getGeoName and post the
 * text back through a Handler. The static lastDeterminedLocation is also read and updated by other
 * screens.
 */
package com.fenratix;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import com.fenratix.loaders.ThrowableLoader;

import org.springframework.util.StringUtils;

public class LocationHelper {
	
	/**
	 * Most recent fix any caller recorded; null until the first one, and written from the callback
	 * thread as well as the main thread.
	 */
	public static Location lastDeterminedLocation;

	
	/**
	 * Receives the outcome of getLocation. It gets null when the timeout finds no last-known
	 * location, and it may run off the main thread when the Timer fires.
	 */
	public abstract static class LocationResult {
		public abstract void gotLocation(Location location);
	}

	Timer timer1;
	LocationManager lm;
	LocationResult locationResult;
	boolean gps_enabled = false;
	boolean network_enabled = false;

	/**
	 * Returns false, with no callback to follow, when neither provider is enabled. Otherwise it
	 * registers a listener for each enabled provider with zero time and distance thresholds and
	 * arms a 20000 ms timer. lm is created once and reused on later calls of the same instance.
	 */
	public boolean getLocation(Context context, LocationResult result) {
		// the LocationResult callback passes the location value to the
		// caller
		locationResult = result;
		if (lm == null)
			lm = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
		// exceptions will be thrown if provider is not permitted.
		try {
			// If the check throws, the flag keeps its previous value, which is false on first use,
			// so the provider counts as disabled.
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		try {
			network_enabled = lm
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}

		// don't start listeners if no provider is enabled
		if (!gps_enabled && !network_enabled)
			return false;
		if (gps_enabled)
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
					locationListenerGps);
		if (network_enabled)
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
					locationListenerNetwork);
		timer1 = new Timer();
		timer1.schedule(new GetLastLocation(), 20000);
		return true;
	}

	/**
	 * The first fix from either provider wins: it stops the timer and unregisters both listeners
	 * so they send no second result.
	 */
	LocationListener locationListenerGps = new LocationListener() {
		public void onLocationChanged(Location location) {
			timer1.cancel();
			locationResult.gotLocation(location);
			lm.removeUpdates(this);
			lm.removeUpdates(locationListenerNetwork);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	LocationListener locationListenerNetwork = new LocationListener() {
		public void onLocationChanged(Location location) {
			timer1.cancel();
			locationResult.gotLocation(location);
			lm.removeUpdates(this);
			lm.removeUpdates(locationListenerGps);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * The timeout path runs on the Timer's thread. It stops listening and falls back to the
	 * providers' cached fixes, preferring the newer by getTime when both exist; for example, GPS
	 * at time 1000 beats network at 900. With neither fix, the callback gets null.
	 */
	class GetLastLocation extends TimerTask {
		@Override
		public void run() {
			lm.removeUpdates(locationListenerGps);
			lm.removeUpdates(locationListenerNetwork);

			Location net_loc = null, gps_loc = null;
			if (gps_enabled)
				gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (network_enabled)
				net_loc = lm
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			// if there are both values use the latest one
			if (gps_loc != null && net_loc != null) {
				if (gps_loc.getTime() > net_loc.getTime())
					locationResult.gotLocation(gps_loc);
				else
					locationResult.gotLocation(net_loc);
				return;
			}

			if (gps_loc != null) {
				locationResult.gotLocation(gps_loc);
				return;
			}
			if (net_loc != null) {
				locationResult.gotLocation(net_loc);
				return;
			}
			locationResult.gotLocation(null);
		}
	}

	/**
	 * Asks for at most one address in Locale.US. Gives "locality, adminArea", or "locality,
	 * countryCode" when the admin area is null, without "locality, " when the address has none,
	 * and null when no address is found.
	 */
	public static final String getGeoName(Context context, double lat, double lng) throws IOException {
		String cityName = null;
		Geocoder gcd = new Geocoder(context, Locale.US);
		List<Address> addresses = gcd.getFromLocation(lat, lng, 1);
		if (addresses.size() > 0) {
			String locality = addresses.get(0).getLocality() == null ? ""
					: addresses.get(0).getLocality() + ", ";
			if (addresses.get(0).getAdminArea() != null) {
				cityName = locality
						+ addresses.get(0).getAdminArea();
			} else {
				cityName = locality
						+ addresses.get(0).getCountryCode();
			}
		}
		return cityName;
	}

	public static void wrapButton(final Activity activity,final Handler handler, View fetchButton,
			final EditText whereEditText) {
	    fetchButton.setOnClickListener(new View.OnClickListener() {
			private boolean gettingLocation;

			@Override
	        public void onClick(View v) {
	            // gettingLocation blocks further clicks while a lookup is running; those clicks do
	            // nothing.
	            if(! gettingLocation) {
	            	if(LocationHelper.lastDeterminedLocation != null) {
	    	          // With a cached fix the name is geocoded at once on the click's thread, and
	    	          // no new lookup starts.
	    	          try {
	    				final String geo = LocationHelper.getGeoName(activity, LocationHelper.lastDeterminedLocation.getLatitude(), LocationHelper.lastDeterminedLocation.getLongitude());
	    				whereEditText.setText(geo);
	    	          } catch (IOException e) {
	    				ThrowableLoader.showError(activity, e);
	    			}
	            		
	            	} else {
	            	
		            gettingLocation = true;
		        	Toast.makeText(activity, activity.getString(R.string.determining_location), Toast.LENGTH_LONG).show();
	            	// The field is emptied so the later callback can tell whether the user typed
	            	// in it while the lookup ran.
	            	final String textWas = whereEditText.getText().toString();
	            	whereEditText.setText("");
	            	
	        		LocationHelper myLocation = new LocationHelper();
	        		boolean started = myLocation.getLocation(activity,
	        			new LocationHelper.LocationResult() {
	        				@Override
	        				public void gotLocation(Location location) {
	        					gettingLocation = false;
	        					String geoName = null;
	        					if(location != null) {
	        						// A found fix also refreshes the shared cache, so the next
	        						// click geocodes without a new lookup.
	        						LocationHelper.lastDeterminedLocation = location;
	        	          try {
	        					geoName = LocationHelper.getGeoName(activity, location.getLatitude(), location.getLongitude());
	        				} catch (final IOException e) {
	        						// Shown on the UI thread; the field gets its earlier text back below.
	        						handler.post(new Runnable() {
	        							@Override
	        							public void run() {
	        								ThrowableLoader.showError(activity, e);
	        							}
	        						});
	        				}
	            	}
	        					final String geo = geoName;
	        					// Posted through the handler because the callback may run on the
	        					// Timer thread. With no fix or no place, the field gets its earlier text back.
	        					handler.post(new Runnable() {

									@Override
									public void run() {
										// Only an empty field is filled, so text the user typed
										// while waiting is kept.
										if(! StringUtils.hasText(whereEditText.getText())) {
												if(StringUtils.hasText(geo)) {
													whereEditText.setText(geo);
												} else {
													whereEditText.setText(textWas);
												}
		        								}
									}
	        					});
	        				}
	        			});
	        		// no provider enabled: no callback will come, so restore the state
	        		if (!started) {
	        			// The flag is reset here so the button works again.
	        			gettingLocation = false;
	        			whereEditText.setText(textWas);
	        		}
	            	
	            	}
	            }
	        }
	    });
	}
}
