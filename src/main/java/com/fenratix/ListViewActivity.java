/*
 * Shows job postings near the device's location in three tabs (all jobs, hourly, matches), with a
 * distance spinner in the action bar that sets the search radius. A location fix comes either from
 * the shared LocationHelper.lastDeterminedLocation or from updates requested in onResume. That fix
 * and the current tab feed searchJobs, which builds a JobPostingsSearch and starts one of three
 * loaders keyed by loader id. The loader callbacks hand results to showFetchedJobs, which picks a
 * plain or an endless adapter. The reloadLoaders flags, kept across saved instance state, decide
 * whether a loader is restarted with new parameters or reused; afterViews must run before anything
 * that touches mTabHost or distanceSpinner.
 */
package com.fenratix;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.googlecode.androidannotations.annotations.Bean;
import com.radioactiveyak.location_best_practices.PlacesConstants;
import com.radioactiveyak.location_best_practices.utils.PlatformSpecificImplementationFactory;
import com.radioactiveyak.location_best_practices.utils.base.ILastLocationFinder;
import com.radioactiveyak.location_best_practices.utils.base.LocationUpdateRequester;
import com.fenratix.loaders.JobsEndlessAdapter;
import com.fenratix.loaders.ThrowableLoader;
import com.fenratix.rest.JobPosting;
import com.fenratix.rest.JobPostingsResult;
import com.fenratix.rest.JobPostingsSearch;
import com.fenratix.rest.MatchesSearch;
import com.fenratix.rest.RestClient;
import com.fenratix.rest.RestClientImpl;
import com.fenratix.views.AccountRequiredDialogFragment;
import com.fenratix.views.MinorTabManager;

import java.util.List;

//NOTE: List Fragment should be considered
public class ListViewActivity extends SherlockFragmentActivity implements
		LocationListener, JobSearchable {

	@Bean(RestClientImpl.class)
	RestClient restClient;
	private TabHost mTabHost;

	private ListFragmentHelper listHelper;
	// does the list need to be refreshed?
	private boolean[] reloadLoaders = new boolean[] { false, false, false };
	public static final float REQUIRED_ACCURACY = 1000.0f;
	public static final int LOCATION_EXPIRE_INTERVAL = 10 * 60 * 1000; // 10 minutes
	private Spinner distanceSpinner;
	private Location currentLocation;
	private LocationManager locationManager;
	private String savedInstanceTab;
	private boolean doNotReload;
	protected LocationUpdateRequester locationUpdateRequester;
	protected ILastLocationFinder lastLocationFinder;
	/**
	 * Loader ids double as indexes into the three-element reloadLoaders array, so they must stay
	 * 0, 1 and 2.
	 */
	private static final int ALL_JOBS_LOADER = 0;
	private static final int HOURLY_LOADER = 1;
	private static final int MATCHES_LOADER = 2;
	/**
	 * Stays -1 until onCreate replaces it with the position from DistanceHelper.fetch; afterViews
	 * hands it to setSelection.
	 */
	private int distanceSpinnerSelectedItemPosition = -1;

	/**
	 * Restores the tab tag and reload flags written by onSaveInstanceState and leaves all view
	 * setup to afterViews. currentLocation starts from the last fix any screen recorded, so a
	 * search can run without waiting for a new one.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			reloadLoaders = savedInstanceState.getBooleanArray("reloadLoaders");
			savedInstanceTab = savedInstanceState.getString("tab");
		}

		distanceSpinnerSelectedItemPosition  = DistanceHelper.fetch(this);
		listHelper = new ListFragmentHelper(this);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationUpdateRequester = PlatformSpecificImplementationFactory
				.getLocationUpdateRequester(locationManager);
		currentLocation = LocationHelper.lastDeterminedLocation;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// the subclass may have changed, invalidate and make sure the
		// appropriate menu shows up
		supportInvalidateOptionsMenu();

		// if we don't have a location registered, request one
		if (currentLocation == null) {
			// Nothing is requested when a fix is already cached; onPause removes the updates
			// again.
			requestLocationUpdates();
		}

		// The extra is removed on both branches so a later resume does not jump to matches again;
		// when logged out it is dropped without switching tabs.
		boolean showMatchesTab = getIntent().getBooleanExtra(
				"showMatchesOnResume", false);
		// do not set the tab if not logged in
		if (showMatchesTab && LoginManager.getInstance().isLoggedIn()) {
			mTabHost.setCurrentTabByTag(getTabString(R.string.matches_tab));
			getIntent().removeExtra("showMatchesOnResume");
		} else {
			getIntent().removeExtra("showMatchesOnResume");
		}
	}

	/**
	 * The menu is picked by login state each time it is rebuilt, which is why onResume and
	 * sign-out call supportInvalidateOptionsMenu.
	 */
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		if (result) {
			// find out if we have a user
			com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
			if (LoginManager.getInstance().isLoggedIn()) {
				// we have a user, display the authenticated menu
				inflater.inflate(R.menu.auth_menu, menu);
			} else {
				inflater.inflate(R.menu.anonymous_menu, menu);
			}
		}
		return result;
	}

	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_sign_in:
			startActivity(AuthActivity_.intent(this).get()
					.putExtra("fragment", "login"));
			break;
		case R.id.menu_sign_up:
			startActivity(AuthActivity_.intent(this).get()
					.putExtra("fragment", "signup"));
			break;
		case R.id.menu_sign_out:
			LoginManager.getInstance().logout();
			supportInvalidateOptionsMenu();
			// After sign-out the matches tab is left for tab 0, the all-jobs tab that afterViews
			// adds first.
			if (getTabString(R.string.matches_tab).equals(
					mTabHost.getCurrentTabTag())) {
				mTabHost.setCurrentTab(0);
			}
			// TODO make sure we don't display matches tab
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		disableLocationUpdates();
		// Saves the spinner choice for onCreate to restore; distanceSpinner exists only once
		// afterViews has run.
		DistanceHelper.store(this, distanceSpinner.getSelectedItemPosition());
		super.onPause();
	}

	/**
	 * Disables location updates.
	 */
	protected void disableLocationUpdates() {
		locationManager.removeUpdates(this);
	}

	protected void searchJobs() {
		searchJobs(false, false);
	}

	/**
	 * Asks for coarse fixes delivered on the main looper to this activity's onLocationChanged,
	 * passing the current radius from getRadius along with PlacesConstants.MAX_TIME.
	 */
	protected void requestLocationUpdates() {
		Toast.makeText(getActivity(), getString(R.string.determining_location),
				Toast.LENGTH_LONG).show();
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		locationUpdateRequester.requestLocationUpdates(
				PlacesConstants.MAX_TIME, getRadius(), criteria, this,
				getMainLooper());
	}

	String getTabString(int resId) {
		return getResources().getString(resId);
	}

	protected void initializeABS() {

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
	}

	/**
	 * Adds the three tabs in the order all jobs, hourly, matches, then installs the distance
	 * spinner as the action bar's custom view. The list starts hidden.
	 */
	void afterViews() {
		initializeABS();
		// Get the TabHost view from the current View hierarchy.
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);

		mTabHost.setup();

		MinorTabManager tabAdapter = new MinorTabManager(this, mTabHost,
				R.id.realtabcontent, getTabString(R.string.matches_tab));

		tabAdapter.addTab(mTabHost.newTabSpec(
				getTabString(R.string.all_jobs_tab)).setIndicator(
				getTabString(R.string.all_jobs_tab)), null);
		tabAdapter.addTab(mTabHost.newTabSpec(getTabString(R.string.hourly_tab))
				.setIndicator(getTabString(R.string.hourly_tab)), null);
		tabAdapter.addTab(mTabHost
				.newTabSpec(getTabString(R.string.matches_tab))
				.setIndicator(getTabString(R.string.matches_tab)), null);
		if (savedInstanceTab != null) {
			mTabHost.setCurrentTabByTag(savedInstanceTab);
		}
		distanceSpinner = new Spinner(this);
		// distance spinner, consider making this a SeekBar?
		distanceSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> adapter,
							View view, int pos, long id) {
						// only indicate list as needing a reload if the user
						// actualy pressed a new option
						if (!doNotReload) {
							reloadLoaders = new boolean[] { true, true, true };
						}
						doNotReload = false;
						// A new radius reaches a loader only through restartLoader, so without the
						// flags set above an existing loader keeps its old results.
						searchJobs();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		ArrayAdapter<CharSequence> distancesAdapter = ArrayAdapter
				.createFromResource(this, R.array.nearby_distances,
						android.R.layout.simple_spinner_item);

		distancesAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		distanceSpinner.setAdapter(distancesAdapter);

		// Marks the programmatic selection so the listener still runs a search but does not flag
		// every loader for restart; only later picks by the user set all three flags.
		doNotReload = true;
		distanceSpinner.setSelection(distanceSpinnerSelectedItemPosition);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setCustomView(distanceSpinner);
		actionBar.setDisplayShowCustomEnabled(true);

		listHelper.setListShown(false);
	}

	/**
	 * Both flags are ignored; the search always follows the current tab.
	 */
	public void searchJobs(boolean ignored, boolean ignoredToo) {
		searchJobs(mTabHost.getCurrentTabTag());
	}

	/**
	 * Executes requests, asynchronously, updating the UI as results become
	 * available.
	 */
	private void searchJobs(String tabId) {
		// The list is shown again by showFetchedJobs; with no location yet it stays hidden until
		// onLocationChanged calls back in.
		listHelper.setListShown(false);
		if (currentLocation != null) {
			JobPostingsSearch jobPostingsSearch = new JobPostingsSearch();
			// set appropriate search parameters
			int radius = getRadius();

			// Only the hourly tab narrows the query; the matches tab wraps the same parameters in
			// a MatchesSearch.
			if (getTabString(R.string.hourly_tab).equals(tabId)) {
				jobPostingsSearch.setWhat("hourly");
			}
			jobPostingsSearch.setLatitude(currentLocation.getLatitude());
			jobPostingsSearch.setLongitude(currentLocation.getLongitude());
			jobPostingsSearch.setSendLoc(true);
			jobPostingsSearch.setRadius(radius);
			jobPostingsSearch.setIncludeExternal(true);

			if (getTabString(R.string.matches_tab).equals(tabId)) { // These are
																	// matches,
																	// vs what
																	// the job
																	// search
																	// browser
																	// does
				MatchesSearch matchesSearch = new MatchesSearch(
						jobPostingsSearch);

				// restartLoader drops the old loader and builds one from this search. initLoader
				// reuses an existing loader with this id and its data, so the new parameters are
				// ignored. The flag is cleared once the restart is issued, and the same pattern
				// repeats for the other two tabs.
				if (reloadLoaders[MATCHES_LOADER]) {
					getSupportLoaderManager().restartLoader(
							MATCHES_LOADER,
							null,
							matchesLoaderCallback(matchesSearch,
									MATCHES_LOADER));
					reloadLoaders[MATCHES_LOADER] = false;
				} else {
					getSupportLoaderManager().initLoader(MATCHES_LOADER, null,
							matchesLoaderCallback(matchesSearch, MATCHES_LOADER));
				}
			} else if (getTabString(R.string.hourly_tab).equals(tabId)) {

				if (reloadLoaders[HOURLY_LOADER]) {
					getSupportLoaderManager().restartLoader(HOURLY_LOADER,
							null, allJobsLoaderCallbacks(jobPostingsSearch, HOURLY_LOADER));
					reloadLoaders[HOURLY_LOADER] = false;
				} else {
					getSupportLoaderManager().initLoader(HOURLY_LOADER, null,
							allJobsLoaderCallbacks(jobPostingsSearch, HOURLY_LOADER));
				}
			} else {
				if (reloadLoaders[ALL_JOBS_LOADER]) {
					getSupportLoaderManager().restartLoader(ALL_JOBS_LOADER,
							null, allJobsLoaderCallbacks(jobPostingsSearch, ALL_JOBS_LOADER));
					reloadLoaders[ALL_JOBS_LOADER] = false;
				} else {
					getSupportLoaderManager().initLoader(ALL_JOBS_LOADER, null,
							allJobsLoaderCallbacks(jobPostingsSearch, ALL_JOBS_LOADER));
				}
			}
		}
	}

	public void showAccountRequiredDialog(String message) {
		DialogFragment newFragment = AccountRequiredDialogFragment
				.newInstance(getActivity());
		newFragment.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * Unlike allJobsLoaderCallbacks, the result is passed on without checking the loader for an
	 * exception.
	 */
	private LoaderManager.LoaderCallbacks<JobPostingsResult> matchesLoaderCallback(
			final MatchesSearch matchesSearch, final int loaderId) {
		return new LoaderManager.LoaderCallbacks<JobPostingsResult>() {
			@Override
			public void onLoaderReset(Loader<JobPostingsResult> loader) {

			}

			public void onLoadFinished(Loader<JobPostingsResult> loader,
					JobPostingsResult data) {
				showFetchedJobs(data, loaderId);
			}

			@Override
			public Loader<JobPostingsResult> onCreateLoader(int id, Bundle args) {
				// The captured search is used only when the manager actually calls onCreateLoader,
				// that is on restartLoader or on the first initLoader for this id.
				return new MatchesAsyncTaskLoader(getActivity(), matchesSearch);
			}
		};
	}

	private LoaderManager.LoaderCallbacks<JobPostingsResult> allJobsLoaderCallbacks(final JobPostingsSearch jobPostingsSearch,
			final int loaderId) {
		return new LoaderManager.LoaderCallbacks<JobPostingsResult>() {

			@Override
			public Loader<JobPostingsResult> onCreateLoader(int id, Bundle args) {
				return new JobsSearchAsyncTaskLoader(getActivity(),
						jobPostingsSearch);
			}

			@Override
			public void onLoadFinished(Loader<JobPostingsResult> loader,
					JobPostingsResult data) {
				// A loader error is shown to the user, and a replacement result is passed on so
				// the list is still shown instead of staying hidden.
				Exception e = ThrowableLoader.getException(loader);
				if (e != null) {
					ThrowableLoader.showError(getActivity(), e);
					data = new JobPostingsResult(true);
				}
				showFetchedJobs(data, loaderId);

			}

			@Override
			public void onLoaderReset(Loader<JobPostingsResult> loader) {

			}
		};
	}

	/**
	 * Keeps only the digits of the selected spinner text, so an entry such as "25 miles" gives 25.
	 * Before afterViews creates the spinner, the radius defaults to 3.
	 */
	private int getRadius() {
		int radius;
		String radiusText = null;
		if (distanceSpinner != null) {
			radiusText = (String) distanceSpinner.getSelectedItem();
		}
		if (radiusText != null) {
			radius = Integer.parseInt(radiusText.replaceAll("[^\\d]", ""));
		} else {
			radius = 3; // default
		}
		return radius;
	}

	// TODO should not be public
	public void showFetchedJobs(JobPostingsResult data, int loaderId) {
		// A null result skips the adapter but still reveals the list at the end.
		if (data != null) {
			ListView listView = (ListView) findViewById(android.R.id.list);
			List<JobPosting> jobs = data.getJobPostings();

			ListAdapter adapter;
			if (jobs.size() == 0) {
				listHelper.emptyTextVisibility(true);
			} else {
				listHelper.emptyTextVisibility(false);
				// TODO only have JJobsEndlessAdapter and allow not using it
				if (jobs.size() >= data.getTotalEntries()) {
					adapter = new JobPostingAdapter(getActivity(),
							R.layout.row, jobs);
				} else {
					adapter = new JobsEndlessAdapter(getActivity(), jobs,
							loaderId, getSupportLoaderManager(),data.getTotalEntries()); ///TODO refactor to using adapters functionality
				}
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						onListItemClick(listView, view, position, id);
					}
				});
			}
		}
		listHelper.setListShown(true);
	}

	/**
	 * Lets the anonymous callbacks in this class refer to the activity as a Context.
	 */
	protected Activity getActivity() {
		return this;
	}

	/**
	 * When one of the items in the list view is clicked, open the detail page.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Rows whose throbber view is visible are not opened.
		if (v.findViewById(R.id.throbber).getVisibility() != View.VISIBLE) {
			ListView listView = (ListView) findViewById(android.R.id.list);
			JobPosting jobPosting = (JobPosting) listView.getAdapter().getItem(
					position);
			JobDetailActivity.openDetailsOrBrowser(jobPosting, this);
		}
	}

	/*
	 * Below are to conform to LocationListener interface
	 */

	@Override
	public void onLocationChanged(Location location) {
		// make sure we have the last discovered location
		currentLocation = location;
		// The fix also goes into the static field shared with LocationHelper, so later screens
		// start with it. Updates keep arriving until onPause removes them, and each one reruns the
		// search.
		LocationHelper.lastDeterminedLocation = location;
		searchJobs();
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate as savedInstanceTab and applied in afterViews; mTabHost must
		// already exist here.
		outState.putString("tab", mTabHost.getCurrentTabTag());
		outState.putBooleanArray("reloadLoaders", reloadLoaders);
	}

	@Override
	public boolean matchesAllowed() {
		return LoginManager.getInstance().isLoggedIn();
	}

	@Override
	public void onMatchesUnAllowed() {
		this.showAccountRequiredDialog("Please Login to access this functionality");
	}

	@Override
	public void showFetchedJobs(JobPostingsResult jobPostingsResult) {
		// This JobSearchable overload is not supported here; results go through the two-argument
		// version that carries a loader id.
		throw new IllegalArgumentException("deprecated method");
	}

}
