/*
 * Sends a preferences update to the server in the background, passing the two flags unchanged to
 * RestClient.updatePreferences. The result is Void, so callers learn of success only when
 * ThrowableLoader reports no error.
 */
package com.fenratix;

import android.content.Context;

import com.fenratix.loaders.ThrowableLoader;
import com.fenratix.rest.RestClient;
import com.fenratix.rest.RestClientImpl;
import com.fenratix.rest.UserPreferences;

public class MatchesPrefsUpdateAsyncTask extends ThrowableLoader<Void> {
		
	private UserPreferences preferences;
	private boolean matches;
	private boolean alerts;
	private RestClient restClient = new RestClientImpl();

	public MatchesPrefsUpdateAsyncTask(Context context, UserPreferences preferences, boolean matches, boolean alerts) {
		super(context);
		this.preferences = preferences;
		this.matches = matches;
		this.alerts = alerts;
	}
	
	@Override
	public Void load() {
		this.restClient.updatePreferences(preferences, matches, alerts);
		return null;
	}

}
