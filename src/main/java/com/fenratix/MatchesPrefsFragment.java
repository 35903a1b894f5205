/*
 * Drives the match-preferences form, with role and location fields that have delayed autocomplete,
 * a company field and an industry spinner. The loaders run in a chain. The industries loader fills
 * the spinner with ANY first. Then, unless the screen opened with the just-signed-up extra, it
 * starts the preferences loader, which copies the server values into local prefs and the form
 * once. done() writes the form to local prefs and sends it to the server through an update loader,
 * whose result either finishes the activity or only hides the dialog.
 */
package com.fenratix;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.Bean;
import com.fenratix.loaders.ThrowableLoader;
import com.fenratix.rest.Industry;
import com.fenratix.rest.Location;
import com.fenratix.rest.RestClient;
import com.fenratix.rest.RestClientImpl;
import com.fenratix.rest.Role;
import com.fenratix.rest.UserPreferences;
import com.fenratix.views.CustomListFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.util.StringUtils;

public class MatchesPrefsFragment extends CustomListFragment implements
		AutoCompleteLocationTask.LocationAutocompletable, AutoCompleteRoleTask.RoleAutocompletable {

	/**
	 * Loader ids must be distinct within this fragment's LoaderManager: industries 0, saved prefs
	 * 1, update 2.
	 */
	private static final int UPDATE_PREFS_LOADER = 2;

	private static final int PREFS_LOADER = 1;

	/**
	 * Used to delay autocomplete requests and to post the simulated fetch-button click.
	 */
	Handler handler = new Handler();

	AutoCompleteTextView locationEditText;

	AutoCompleteTextView rolesEditText;

	EditText companyEditText;

	Spinner spinner;

	Button doneButton;

	/**
	 * Shared by role and location autocomplete, so a keystroke in either field cancels a request
	 * still pending for the other.
	 */
	Runnable autocompleteRunnable;

	@Bean
	AutoCompleteLocationTask completeLocationTask;

	@Bean
	AutoCompleteRoleTask completeRoleTask;

	private LoaderManager.LoaderCallbacks<List<Industry>> industriesLoaderCallbacks;

	private static final int INDUSTRIES_LOADER = 0;

	/**
	 * Also shared by both fields. For example, if "ab" was last sent for roles, then typing "ab"
	 * into location sends nothing.
	 */
	protected String lastAutoCompeleteQ;

	/**
	 * Local store the form is filled from on a fresh start and written to by done().
	 */
	MatchesPrefs_ matchesPrefs;

	@Bean(RestClientImpl.class)
	RestClient restClient;
	
	/**
	 * When true on the intent, server prefs are not loaded, the form shows at once, and the
	 * location is fetched on the first resume.
	 */
	public static final String JUST_SIGNED_UP_EXTRA = "justSignedUp";

	private LoaderManager.LoaderCallbacks<UserPreferences> prefsLoaderCallbacks;

	/**
	 * Kept in the saved state: whether the server preferences are in the form, and the industry it
	 * shows, so the results the loaders deliver again after a rotation leave the user's edits alone.
	 */
	private boolean prefsShown;

	/**
	 * Industry value selected when state was saved; it is reselected once the industries list
	 * arrives.
	 */
	private String shownIndustry;

	private static final String PREFS_SHOWN = "prefsShown";

	private static final String SHOWN_INDUSTRY = "shownIndustry";

	private ArrayAdapter<Role> rolesAdapter;

	/**
	 * Wrapped by LocationHelper in afterViews and clicked in code on the first resume after
	 * sign-up.
	 */
	View fetchButton;

	void afterViews() {
		// setListShown dereferences listHelper, so this must run before any setListShown call.
		listHelper = new ListFragmentHelper(getActivity());
		LocationHelper.wrapButton(getActivity(),
				new Handler(getActivity().getMainLooper()), fetchButton,
				locationEditText);
	}

	private ListFragmentHelper listHelper;

	@Override
	public void setListShown(boolean shown) {
		listHelper.setListShown(shown);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);
		rolesEditText = (AutoCompleteTextView) findViewById(R.id.role_name);
		rolesEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// At least two characters are needed. Text inserted by choosing a suggestion is
				// skipped, so picking an entry does not query again.
				if (!(rolesEditText.isPerformingCompletion()) && s.length() >= 2) {
					String q = s.toString();
					postRoleAutoComplete(q);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		// Do not override shown fields in case of orientation changes
		if (savedInstanceState == null) {
			rolesEditText.setText(matchesPrefs.what().get());
			locationEditText.setText(matchesPrefs.where().get());
		} else {
			prefsShown = savedInstanceState.getBoolean(PREFS_SHOWN);
			shownIndustry = savedInstanceState.getString(SHOWN_INDUSTRY);
		}

		// The ANY-only placeholder keeps a selected item in the spinner before industries arrive,
		// which onSaveInstanceState relies on.
		ArrayAdapter<Industry> industriesAdapter = new ArrayAdapter<Industry>(
				getActivity(), android.R.layout.simple_spinner_item,
				new Industry[] { Industry.ANY });
		industriesAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(industriesAdapter);
		locationEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!(locationEditText.isPerformingCompletion())
						&& s.length() >= 2) {
					String q = s.toString();
					postLocationAutoComplete(q);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// The form stays hidden behind the list progress until the prefs result arrives, except
		// right after sign-up.
		setListShown(getActivity().getIntent().getBooleanExtra(
				JUST_SIGNED_UP_EXTRA, false));
		// After a rotation, initLoader reuses the existing loader and delivers its last result
		// again.
		getLoaderManager()
				.initLoader(INDUSTRIES_LOADER, null, industriesLoaderCallbacks());
		setupFocus();
	}
	
	private View findViewById(int id) {
		return getActivity().findViewById(id);
	}

	/**
	 * Builds a new callbacks object on each call and keeps it in the field.
	 */
	private LoaderManager.LoaderCallbacks<List<Industry>> industriesLoaderCallbacks() {

		industriesLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<Industry>>() {

			@Override
			public Loader<List<Industry>> onCreateLoader(int id, Bundle args) {
				return new IndustriesAsyncTaskLoader(getActivity());
			}

			@Override
			public void onLoadFinished(Loader<List<Industry>> loader,
					List<Industry> data) {
				Exception exception = ThrowableLoader.getException(loader);
				// On error or a null list, the ANY-only placeholder adapter is kept, and the saved
				// preferences still load, so the form is shown.
				if (exception != null || data == null) {
					ThrowableLoader.showError(getActivity(), exception);
					if (!getActivity().getIntent().getBooleanExtra(JUST_SIGNED_UP_EXTRA, false)) {
						getLoaderManager().initLoader(PREFS_LOADER, null, prefsLoaderCallbacks());
					}
					return;
				}
				// ANY is put at position 0, ahead of the server list. For example, 5 industries
				// from the server give 6 spinner entries.
				List<Industry> industries = new ArrayList<Industry>();
				industries.add(Industry.ANY);
				industries.addAll(data);
				ArrayAdapter<Industry> industriesAdapter = new ArrayAdapter<Industry>(
						getActivity(), android.R.layout.simple_spinner_item,
						industries);
				industriesAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(industriesAdapter);
				if (shownIndustry != null) {
					spinner.setSelection(industriesAdapter.getPosition(Industry.instanceByValue(shownIndustry)));
				}
				// Prefs are loaded only after the spinner holds the full industry list, so the
				// stored industry can be found by position.
				if (!getActivity().getIntent().getBooleanExtra(JUST_SIGNED_UP_EXTRA, false)) {
					getLoaderManager().initLoader(PREFS_LOADER, null, prefsLoaderCallbacks());
				}
				return;
			}

			@Override
			public void onLoaderReset(Loader<List<Industry>> loader) {
			}

		};
		return industriesLoaderCallbacks;
	}

	/**
	 * The same callbacks object is reused on later calls.
	 */
	private LoaderManager.LoaderCallbacks<UserPreferences> prefsLoaderCallbacks() {
		if (prefsLoaderCallbacks != null)
			return prefsLoaderCallbacks;
		prefsLoaderCallbacks = new LoaderManager.LoaderCallbacks<UserPreferences>() {

			@Override
			public Loader<UserPreferences> onCreateLoader(int id, Bundle args) {
				return new MatchesPrefsAsyncTaskLoader(getActivity());
			}

			@Override
			public void onLoadFinished(Loader<UserPreferences> loader,
					UserPreferences data) {
				// If ThrowableLoader reports an error, the form is shown with whatever it already
				// holds.
				if (ThrowableLoader.errorProccessing(loader, getActivity())) {
					setListShown(true);
					return;
				}
				// Copies server values into the form only once per saved state, so a result
				// delivered again after rotation leaves the user's edits alone.
				if (data != null && !prefsShown) {
					prefsShown = true;
					// The server values go into local prefs first, with needRefresh set to true,
					// and the fields are then filled from those prefs.
					matchesPrefs.edit().what().put(data.getRole())
							.where().put(data.getLocation())
							.industry().put(data.getIndustry())
							.needRefresh().put(true)
							.company().put(data.getCompany())
							.apply();

					EditText whatEditText = (EditText) findViewById(R.id.role_name);
					EditText whereEditText = (EditText) findViewById(R.id.location);
					companyEditText.setText(matchesPrefs.company().get());
					Spinner industrySpinner = (Spinner) findViewById(R.id.industry_name);
					whatEditText.setText(matchesPrefs.what().get());
					whereEditText.setText(matchesPrefs.where().get());
					ArrayAdapter<Industry> industriesAdapter = (ArrayAdapter<Industry>) industrySpinner
							.getAdapter();
					// Looks up the position by industry value in the current adapter, which is the
					// full list here, or the ANY placeholder if industries failed.
					int pos = industriesAdapter.getPosition(Industry
							.instanceByValue(matchesPrefs.industry().get()));
					industrySpinner.setSelection(pos);
					setListShown(true);
					return;
				} else {
					// we come to this screen with no matches prefs, or they are in the form already
					setListShown(true);
					return;
				}
			}

			@Override
			public void onLoaderReset(Loader<UserPreferences> loader) {
			}

		};
		return prefsLoaderCallbacks;
	}

	/**
	 * Shows the progress dialog, saves the form to local prefs, and then sends those same values
	 * to the server. The industry is stored by value and turned back into an Industry for the
	 * request.
	 */
	void done() {
		getMatchesPrefsActivity().showProgressDialog();
		EditText whatEditText = (EditText) findViewById(R.id.role_name);
		EditText whereEditText = (EditText) findViewById(R.id.location);
		EditText companyEditText = (EditText) findViewById(R.id.company);
		matchesPrefs
				.edit()
				.what().put(whatEditText.getText().toString())
				.where().put(whereEditText.getText().toString())
				.industry().put(((Industry) spinner.getSelectedItem()).getValue())
				.company().put(companyEditText.getText().toString())
				.apply();
		// Instantly update server
		updatePreferences(matchesPrefs.what().get(), matchesPrefs.where().get(),
				Industry.instanceByValue(matchesPrefs.industry().get())
				, matchesPrefs.company().get());
	}

	/**
	 * restartLoader discards any earlier update loader, so each call sends these preferences.
	 * initLoader would instead reuse an existing loader that holds the old values.
	 */
	protected void updatePreferences(String what, String where, Industry industry, String company) {
		final UserPreferences preferences = new UserPreferences();
		preferences.setRole(what);
		preferences.setLocation(where);
		preferences.setIndustry(industry.getValue());
		preferences.setCompany(company);
		getLoaderManager().restartLoader(UPDATE_PREFS_LOADER, null, updatePrefsLoaderCallbacks(preferences));
	}

	/**
	 * The returned callbacks capture these preferences. The update is sent with matches set to
	 * true and alerts set to false.
	 */
	private LoaderManager.LoaderCallbacks<Void> updatePrefsLoaderCallbacks(final UserPreferences preferences) {
			return new LoaderManager.LoaderCallbacks<Void>() {

				@Override
				public void onLoaderReset(Loader<Void> loader) {
				}

				@Override
				public void onLoadFinished(Loader<Void> loader, Void data) {
					// On error the dialog is hidden and the screen stays open for another try; on
					// success the activity finishes.
					if (ThrowableLoader.errorProccessing(loader, getActivity())) {
						getMatchesPrefsActivity().hideDialog();	
						return;
					}
					getMatchesPrefsActivity().onPrefsUpdated();
				}

				@Override
				public Loader<Void> onCreateLoader(int id, Bundle args) {
					return new MatchesPrefsUpdateAsyncTask(getActivity(), preferences,  true, false);
				}
			};
	}

	protected MatchesPrefsActivity getMatchesPrefsActivity() {
		return (MatchesPrefsActivity) getActivity();
	}

	/**
	 * Each keystroke cancels the pending request and schedules a new one 750 ms later, so only
	 * text left unchanged for 750 ms is searched. For example, typing "Bos" quickly queries only
	 * "Bos". The query is recorded only when the request runs, and typing back to that query
	 * cancels the pending request and sends nothing.
	 */
	protected void postLocationAutoComplete(final String q) {
		// remove runnable so only latest one will be commited
		handler.removeCallbacks(autocompleteRunnable);
		if (q.equals(lastAutoCompeleteQ))
			// the same request was done
			return;
		autocompleteRunnable = new Runnable() {
			@Override
			public void run() {

				lastAutoCompeleteQ = q;

				completeLocationTask.doLocationSearchInBackground(q,
						MatchesPrefsFragment.this);
			}
		};
		handler.postDelayed(autocompleteRunnable, 750);
	}

	/**
	 * Same delay and cancellation rules as location autocomplete, using the shared runnable and
	 * last query.
	 */
	protected void postRoleAutoComplete(final String q) {
		// remove runnable so only latest one will be commited
		handler.removeCallbacks(autocompleteRunnable);
		if (q.equals(lastAutoCompeleteQ))
			// the same request was done
			return;
		autocompleteRunnable = new Runnable() {
			@Override
			public void run() {

				lastAutoCompeleteQ = q;

				completeRoleTask.doRoleSearchInBackground(q,
						MatchesPrefsFragment.this);
			}
		};
		handler.postDelayed(autocompleteRunnable, 750);
	}

	/**
	 * Ensures the automatic location fetch happens at most once for this fragment instance.
	 */
	private boolean locationQueried  = false;
	
	@Override
	public void onResume() {
		super.onResume();
		if (getActivity().getIntent().getBooleanExtra(JUST_SIGNED_UP_EXTRA, false)) {
			// On the first activity resume request current location
			if (!locationQueried && !StringUtils.hasText(locationEditText.getText())) {
				simulateFetchLocationButtonClick();
				locationQueried = true;
			}
		}
	}

	/**
	 * Posted, so the click runs after onResume has returned.
	 */
	void simulateFetchLocationButtonClick() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				fetchButton.performClick();
			}});
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(PREFS_SHOWN, prefsShown);
		// The spinner always has a selected item, because the ANY placeholder is set in
		// onActivityCreated.
		outState.putString(SHOWN_INDUSTRY, ((Industry) spinner.getSelectedItem()).getValue());
	}

	@Override
	public void onPause() {
		super.onPause();
		// Detaches this fragment from autocomplete results that arrive while it is paused.
		completeLocationTask.clearCallback();
		completeRoleTask.clearCallback();
	}

	@Override
	public void updateSuggestedLocations(Location[] locations) {
		// A new adapter replaces the suggestions on each result.
		ArrayAdapter<Location> locationsAdapter = new ArrayAdapter<Location>(getActivity(),
				R.layout.small_dropdown_item_1line, locations);
		locationEditText.setAdapter(locationsAdapter);
	}

	@Override
	public void updateSuggestedRoles(Role[] roles) {
		// Arrays.asList gives a fixed-size list backed by the array.
		List<Role> collection = Arrays.asList(roles);
		rolesAdapter = new ArrayAdapter<Role>(getActivity(),
				R.layout.small_dropdown_item_1line, collection);
		rolesEditText.setAdapter(rolesAdapter);
	}

	
	/**
	 * Sets the focus order between role, spinner and location. Returning false from the editor
	 * actions keeps the keyboard's default handling, and the Done action on location also submits
	 * the form.
	 */
	void setupFocus() {
		rolesEditText.setNextFocusDownId(R.id.location);
		spinner.setNextFocusDownId(R.id.location);
		locationEditText.setNextFocusUpId(R.id.role_name);
		
		rolesEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				return false;
			}
		});
		
		locationEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					done();
				}
				return false;
			}
		});
	}
}
