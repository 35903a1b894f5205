/*
 * Subclass that moves AutoCompleteRoleTask's work onto the right threads. The role search runs
 * through BackgroundExecutor and results are posted to a Handler, and in both places runtime
 * exceptions are logged and swallowed. The rest client comes from RestClientImpl_ for the current
 * context; rebind replaces the context and fetches the client again.
 */
package com.fenratix;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.fenratix.rest.RestClientImpl_;
import com.fenratix.rest.Role;

public final class AutoCompleteRoleTask_ extends AutoCompleteRoleTask {
	private Context context_;
	/**
	 * Tied to the looper of the constructing thread, so construction on the main thread is what
	 * puts updateUI there.
	 */
	private Handler handler_ = new Handler();

	private AutoCompleteRoleTask_(Context context) {
		context_ = context;

		init_();
	}

	public void afterSetContentView_() {
		if (context_ instanceof Activity) {
			((RestClientImpl_) restClient).afterSetContentView_();
		}
	}

	/**
	 * Casts the stored context to Activity, so it works only when an Activity was given.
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
	 * Returns a fresh instance on each call.
	 */
	public static AutoCompleteRoleTask_ getInstance_(Context context) {
		return new AutoCompleteRoleTask_(context);
	}

	public void rebind(Context context) {
		context_ = context;

		init_();
	}

	@Override
	public void updateUI(final Role[] result, final long timestamp) {
		// The base search calls updateUI through this override, so results always pass through the
		// handler before reaching the base method.
		handler_.post(new Runnable() {

			@Override
			public void run() {
				try {
					com.fenratix.AutoCompleteRoleTask_.super.updateUI(
							result, timestamp);
				} catch (RuntimeException e) {
					Log.e(
							"AutoCompleteRoleTask_",
							"A runtime exception was thrown while executing code in a runnable",
							e);
				}
			}
		});
	}

	@Override
	public void doRoleSearchInBackground(final String q,
			final RoleAutocompletable callback) {
		BackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					com.fenratix.AutoCompleteRoleTask_.super
							.doRoleSearchInBackground(q, callback);
				} catch (RuntimeException e) {
					Log.e(
							"AutoCompleteRoleTask_",
							"A runtime exception was thrown while executing code in a runnable",
							e);
				}
			}
		});
	}
}
