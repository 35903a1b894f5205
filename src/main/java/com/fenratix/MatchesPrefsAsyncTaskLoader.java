/*
 * Loads the user's saved preferences from the server in the background, with errors carried by
 * ThrowableLoader; the preferences form uses the result to fill its fields.
 */
package com.fenratix;

import android.content.Context;

import com.fenratix.loaders.ThrowableLoader;
import com.fenratix.rest.RestClient;
import com.fenratix.rest.RestClientImpl;
import com.fenratix.rest.UserPreferences;

public class MatchesPrefsAsyncTaskLoader extends
		ThrowableLoader<UserPreferences> {

	public MatchesPrefsAsyncTaskLoader(Context context) {
		super(context);
	}

	@Override
	public UserPreferences load() {
		return getRestClient().getPreferences();
	}

	RestClient restClient = new RestClientImpl();

	private RestClient getRestClient() {
		return restClient;
	}

}
