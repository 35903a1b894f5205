/*
 * Shows and edits job alert settings. On opening it hides the content and starts a loader that
 * fetches the saved preferences. On success it copies role, location and industry into the local
 * preference store and fills the form. Only after that load succeeds does each pause read the form
 * into a new preferences object and send it through a second loader, whose result only reveals the
 * content again or reports an error. The push switch and the SMS flag are the same value in both
 * directions, and the frequency spinner's entries come from a string array resource.
 */
package com.fenratix;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;
import com.fenratix.loaders.ThrowableLoader;
import com.fenratix.rest.UserPreferences;

/**
 * Screen for job alert settings. It loads the saved preferences when opened and, once they are
 * loaded, sends the current form back to the server every time the screen pauses.
 */
@EActivity(R.layout.activity_matches_prefs)
public class AlertsActivity extends SherlockFragmentActivity {

	/**
	 * The two loader ids must differ so the loader manager tracks the load and the update as
	 * separate loaders.
	 */
	private static final int ALERTS_PREFS_LOADER = 0;

	@Pref
	MatchesPrefs_ matchesPrefs;

	@ViewById(R.id.phoneNotificationsGroup)
	View phoneNotificationsGroup;

	@ViewById(R.id.pushNotifications)
	CompoundButton pushNotificationsField;

	@ViewById(R.id.emailJobAlerts)
	CompoundButton emailNotificationsField;

	@ViewById(R.id.alertsFrequency)
	Spinner alertsFrequencyField;

	@ViewById(R.id.smsNumber)
	EditText phoneField;

	private ListFragmentHelper listHelper;
	private static final int UPDATE_PREFS_LOADER = 1;

	/**
	 * Set to the spinner's item text on each selection, falling back to the instant-frequency
	 * string when nothing is selected.
	 */
	String selectedFrequency;

	/**
	 * True once the saved preferences are in the form, so a pause never sends the form's defaults.
	 */
	private boolean prefsLoaded;

	/**
	 * Kept in a field so update() can turn the spinner's selected position back into its display
	 * text.
	 */
	private ArrayAdapter<CharSequence> frequencyAdapter;

	@AfterViews
	void afterViews() {

		listHelper = new ListFragmentHelper(getActivity());

		final ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);

		frequencyAdapter = ArrayAdapter
				.createFromResource(this, R.array.alerts_frequency,
						android.R.layout.simple_spinner_item);

		frequencyAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		alertsFrequencyField.setAdapter(frequencyAdapter);

		alertsFrequencyField
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						selectedFrequency = (String) parent
								.getItemAtPosition(pos);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						selectedFrequency = getString(R.string.alerts_frequency_instantly);
					}
				});

		// The phone group is shown only while push is checked; the listener also fires when
		// setupUserPreferences changes the checked state, so the group follows loaded data too.
		pushNotificationsField
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						phoneNotificationsGroup.setVisibility(isChecked ? View.VISIBLE
								: View.GONE);
					}
				});

		// Content stays hidden until the load finishes, and onLoadFinished shows it again whether
		// or not the load succeeded.
		listHelper.setListShown(false);
		getSupportLoaderManager().initLoader(ALERTS_PREFS_LOADER, null,
				prefsLoaderCallbacks());
	}

	/**
	 * Built once and reused, so each call of prefsLoaderCallbacks() returns the same callbacks
	 * object.
	 */
	private LoaderManager.LoaderCallbacks<UserPreferences> prefsLoaderCallbacks;

	private LoaderManager.LoaderCallbacks<UserPreferences> prefsLoaderCallbacks() {
		if (prefsLoaderCallbacks != null) {return prefsLoaderCallbacks;}

		prefsLoaderCallbacks = new LoaderManager.LoaderCallbacks<UserPreferences>() {

			@Override
			public void onLoaderReset(Loader<UserPreferences> loader) {
			}

			@Override
			public void onLoadFinished(Loader<UserPreferences> loader,
					UserPreferences data) {
				listHelper.setListShown(true);
				Exception e = ThrowableLoader.getException(loader);
				// A failed or empty load shows the error and returns before prefsLoaded is set, so
				// later pauses send nothing.
				if (e != null || data == null) {
					ThrowableLoader.showError(getActivity(), e);
					return;
				}
				// Copies role, location and industry into the local preferences and sets
				// needRefresh to true; apply() writes asynchronously.
				matchesPrefs.edit().what().put(data.getRole()).where()
						.put(data.getLocation()).industry()
						.put(data.getIndustry()).needRefresh().put(true)
						.apply();
				setupUserPreferences(data);
				prefsLoaded = true;
			}

			@Override
			public Loader<UserPreferences> onCreateLoader(int id, Bundle args) {
				return new MatchesPrefsAsyncTaskLoader(getActivity());
			}
		};

		return prefsLoaderCallbacks;

	}

	@Override
	protected void onPause() {
		// Every pause saves, including rotation and leaving through home, once the saved
		// preferences are loaded; before that, or after the load failed, nothing is sent.
		if (prefsLoaded) {
			update();
		}
		super.onPause();
	}

	protected void update() {
		// The push switch supplies the SMS flag, matching setupUserPreferences, which checks it
		// from isWantsSmsJobAlerts. The frequency is the adapter's text at the selected spinner
		// position, converted by toFrequency with the app resources.
		update(pushNotificationsField.isChecked(),
				emailNotificationsField.isChecked(), phoneField.getText()
						.toString(),
				UserPreferences.toFrequency(frequencyAdapter.getItem(
						alertsFrequencyField.getSelectedItemPosition())
						.toString(), getResources()));
	}

	private void update(boolean wantsSmsJobAlerts,
			boolean wantsEmailJobAlerts, String smsPhoneNumber,
			String jobAlertFrequency) {

		final UserPreferences userPreferences = new UserPreferences();
		userPreferences.setWantsEmailJobAlerts(wantsEmailJobAlerts);
		userPreferences.setWantsSmsJobAlerts(wantsSmsJobAlerts);
		userPreferences.setSmsPhoneNumber(smsPhoneNumber);
		userPreferences.setJobAlertFrequency(jobAlertFrequency);

		// restartLoader is used because initLoader would keep an existing loader under the same
		// id, along with its captured preferences; only a restart sends the latest form.
		getSupportLoaderManager().restartLoader(UPDATE_PREFS_LOADER, null,
				updatePrefsLoaderCallbacks(userPreferences));
	}

	/**
	 * Returns this, so code inside the anonymous callbacks can pass the activity as a context.
	 */
	private Activity getActivity() {
		return this;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void onAlertsUpdate() {
    	
    }

	/**
	 * Fills the form from loaded preferences; it is called only after a successful load.
	 */
	public void setupUserPreferences(UserPreferences userPreferences) {
		pushNotificationsField.setChecked(userPreferences
				.isWantsSmsJobAlerts());
		emailNotificationsField.setChecked(userPreferences
				.isWantsEmailJobAlerts());
		// The formatting watcher is added before setText, so the loaded number is formatted as it
		// is inserted.
		phoneField.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		phoneField.setText(userPreferences.getSmsPhoneNumber());

		@SuppressWarnings("unchecked")
		ArrayAdapter<CharSequence> adapter = ((ArrayAdapter<CharSequence>) alertsFrequencyField
				.getAdapter());
		// The loaded frequency is turned into its display text and looked up in the spinner
		// adapter, so it must match an entry of the frequency array to be selected.
		alertsFrequencyField
				.setSelection(adapter.getPosition(userPreferences
						.getJobAlertFrequencyDisplay(getResources())));
	}
	
	protected void initializeABS() {
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
    }
	
	private LoaderManager.LoaderCallbacks<Void> updatePrefsLoaderCallbacks(
			final UserPreferences userPreferences) {
		return new LoaderManager.LoaderCallbacks<Void>() {

			@Override
			public Loader<Void> onCreateLoader(int id, Bundle args) {
				// Each new loader gets the preferences that were captured when update() ran.
				return new MatchesPrefsUpdateAsyncTask(getActivity(),
						userPreferences, false, true);
			}

			@Override
			public void onLoadFinished(Loader<Void> loader, Void data) {
				// Reveals the content again and reports an error if the update loader stored one.
				listHelper.setListShown(true);
				Exception e = ThrowableLoader.getException(loader);
				if (e != null) {
					ThrowableLoader.showError(getActivity(), e);
				} else {
					onAlertsUpdate();
				}
			}

			@Override
			public void onLoaderReset(Loader<Void> loader) {
			}
		};
	}

}
