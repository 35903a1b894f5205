/*
 * Sets up shared process state: it hands itself to LoginManager and fills two static strings, the
 * localized "any" label and a host suffix that is "en" for English and "es_pr" for every other
 * language, refreshing both when the configuration changes.
 */
package com.fenratix;

import android.content.res.Configuration;

import java.util.Locale;

public class Application extends android.app.Application {
	public static String ANY_NAME;
	public static String HOST_POSTFIX;

	@Override
	public void onCreate() {
		super.onCreate();
		LoginManager.setApplicationContext(this);
		ANY_NAME = getString(R.string.any); 
		if ("en".equals(Locale.getDefault().getLanguage())) {
			HOST_POSTFIX = "en";
		} else {
			HOST_POSTFIX = "es_pr";
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		ANY_NAME = getString(R.string.any);
		if ("en".equals(Locale.getDefault().getLanguage())) {
			HOST_POSTFIX = "en";
		} else {
			HOST_POSTFIX = "es_pr";
		}
	}
}
