/*
 * Fetches location suggestions for a query off the main thread and hands them to one registered
 * callback on the main thread, dropping answers older than the last one delivered. A failed
 * request clears the running flag and delivers nothing.
 */
package com.fenratix;

import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.UiThread;
import com.fenratix.rest.Location;
import com.fenratix.rest.RestClient;
import com.fenratix.rest.RestClientImpl;

@EBean
public class AutoCompleteLocationTask {

	@Bean(RestClientImpl.class)
	RestClient restClient;

	LocationAutocompletable callback;

	private Exception exception;

	/**
	 * Volatile because the background search writes it while other threads read it through
	 * isRunning().
	 */
	private volatile boolean running = false;
	private long lastRequestAt = 0;

	@Background
	void doLocationSearchInBackground(String q,
			LocationAutocompletable callback) {
		exception = null;
		// Each call replaces the callback, so results go to whoever started the latest search.
		this.callback = callback;
		// The timestamp is taken before the request, so results are ordered by when each request
		// started, not when it finished.
		final long timestamp = System.currentTimeMillis();
		running = true;
		try {
			Location[] result = restClient.getLocations(q);
			running = false;
			updateUI(result, timestamp);
		} catch (Exception ex) {
			running = false;
			exception = ex;
		}
	}

	@UiThread
	void updateUI(Location[] result, long timestamp) {
		// results of a request older than the last delivered one are dropped
		if (timestamp >= lastRequestAt) {
			// Example: a request started at 1000 returns after one started at 1200; lastRequestAt
			// is already 1200, so the older list is ignored.
			lastRequestAt = timestamp;
			if (callback != null && callback instanceof LocationAutocompletable) {
				callback.updateSuggestedLocations(result);
			}
		}
	}

	public interface LocationAutocompletable {
		void updateSuggestedLocations(Location[] result);
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Later results are then dropped, because updateUI skips a null callback.
	 */
	public void clearCallback() {
		callback = null;

	}
}
