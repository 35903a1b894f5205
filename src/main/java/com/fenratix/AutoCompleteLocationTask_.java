/*
 * Subclass that puts AutoCompleteLocationTask's work on the right threads. The search runs on
 * BackgroundExecutor and delivery is posted to a Handler, and in both places runtime exceptions
 * are logged and dropped. It gets its rest client from RestClientImpl_ for the given context, and
 * rebind swaps that context and fetches the client again.
 */
package com.fenratix;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.fenratix.rest.Location;
import com.fenratix.rest.RestClientImpl_;

public final class AutoCompleteLocationTask_ extends AutoCompleteLocationTask {
	private Context context_;
	/**
	 * Bound to the thread that builds this object, which must be the main thread for updateUI to
	 * run there.
	 */
	private Handler handler_ = new Handler();

	private AutoCompleteLocationTask_(Context context) {
		context_ = context;

		init_();
	}

	public void afterSetContentView_() {
		if (context_ instanceof Activity) {
			((RestClientImpl_) restClient).afterSetContentView_();
		}
	}

	/**
	 * Casts the stored context, so it requires an Activity.
	 */
	public View findViewById(int id) {
		Activity activity_ = ((Activity) context_);
		return activity_.findViewById(id);
	}

	private void init_() {
		if (context_ instanceof Activity) {
			Activity activity_ = ((Activity) context_);
		}
		restClient = com.fenratix.rest.RestClientImpl_
				.getInstance_(context_);
	}

	/**
	 * Each call makes a new instance, so nothing is shared between callers.
	 */
	public static AutoCompleteLocationTask_ getInstance_(Context context) {
		return new AutoCompleteLocationTask_(context);
	}

	public void rebind(Context context) {
		context_ = context;

		init_();
	}

	@Override
	public void updateUI(final Location[] result, final long timestamp) {
		// The base search calls updateUI, which dispatches to this override, so results reach the
		// base method only through the handler.
		handler_.post(new Runnable() {

			@Override
			public void run() {
				try {
					com.fenratix.AutoCompleteLocationTask_.super.updateUI(
							result, timestamp);
				} catch (RuntimeException e) {
					Log.e(
							"AutoCompleteLocationTask_",
							"A runtime exception was thrown while executing code in a runnable",
							e);
				}
			}
		});
	}

	@Override
	public void doLocationSearchInBackground(final String q,
			final LocationAutocompletable callback) {
		BackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					com.fenratix.AutoCompleteLocationTask_.super
							.doLocationSearchInBackground(q, callback);
				} catch (RuntimeException e) {
					Log.e(
							"AutoCompleteLocationTask_",
							"A runtime exception was thrown while executing code in a runnable",
							e);
				}
			}
		});
	}
}
