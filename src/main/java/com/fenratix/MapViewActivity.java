/*
 * Shows job postings on a map with three tabs (all jobs, hourly, matches) and searches again when
 * the map is panned, zoomed or first located. Every search goes through one Runnable posted on a
 * Handler, so repeated requests collapse into one pending search. The Runnable builds a
 * JobPostingsSearch from the map centre and visible radius and hands it to the jobs or matches
 * background task, depending on the tab. Results return through showFetchedJobs, which merges them
 * into a bounded cache drawn by JobsOverlay. Login state from LoginManager decides the menu,
 * access to the matches tab, and what signing out resets.
 */
package com.fenratix;

import android.app.Activity;
import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.widget.TabHost;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockMapActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Projection;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.ViewById;
import com.fenratix.rest.JobPosting;
import com.fenratix.rest.JobPostingsResult;
import com.fenratix.rest.JobPostingsSearch;
import com.fenratix.rest.RestClient;
import com.fenratix.rest.RestClientImpl;
import com.fenratix.views.AccountRequiredDialogFragment;
import com.fenratix.views.AlertDialogFragment;
import com.fenratix.views.CustomMapView;
import com.fenratix.views.JobsOverlay;
import com.fenratix.views.MinorTabManager;
import com.fenratix.views.OnPanAndZoomListener;

import java.util.List;

import org.acra.util.BoundedLinkedList;

public class MapViewActivity extends SherlockMapActivity implements JobSearchable,
        AlertDialogFragment.AlertDialogCallbacks {

    public static final String TAG = "MapViewActivity";

    /**
     * Converts metres to miles: 1609 m times this is about 0.9998, which rounds up to a 1-mile
     * search radius.
     */
    private static final float MILES_PER_METER = .000621371192f;

    /**
     * Postings drawn on the map, bounded to 300 entries; searchJobs with clearCache replaces it
     * with an empty list, otherwise results accumulate across searches.
     */
    BoundedLinkedList<JobPosting> cache = new BoundedLinkedList<JobPosting>(300);

    /**
     * Replaced in afterViews with a handler bound to the main looper; searches and first-fix work
     * are posted through it.
     */
    private Handler handler = new Handler();

    /**
     * A single shared Runnable, so searchJobs can remove a pending run before posting again. It
     * does nothing without a map centre or below zoom level 11.
     */
    private Runnable searchJobsHandler = new Runnable() {
        public void run() {
            Log.d(TAG, "searchJobsHandler#run");
            if (mapView.getMapCenter() != null && mapView.getZoomLevel() >= 11) {
                GeoPoint center = mapView.getMapCenter();
                Location location = CustomMapView.toLocation(center);

                JobPostingsSearch jobPostingsSearch = new JobPostingsSearch();
                Projection projection = mapView.getProjection();
                GeoPoint leftCorner = projection.fromPixels(0, 0);
                Log.i(TAG, "leftCorner=[" + leftCorner.getLatitudeE6() + ", " + leftCorner.getLongitudeE6() + "], "
                        + "center=[" + center.getLatitudeE6() + ", " + center.getLongitudeE6() + "], "
                        + "distance = " + CustomMapView.radius(mapView));

                // The visible radius in metres becomes whole miles rounded up; a result of 0
                // leaves nothing to search, so no progress is shown and no request is sent.
                int radius = (int) Math.ceil(MILES_PER_METER * CustomMapView.radius(mapView));
                if (radius == 0) return;
                Log.d(TAG, "#searchJobs: " + Integer.toString(radius) + " miles");

                String selectedTag = mTabHost.getCurrentTabTag();
                // The hourly tab narrows the search with what "hourly"; the other tabs leave it
                // unset.
                if (getTabString(R.string.hourly_tab).equals(selectedTag)) {
                    jobPostingsSearch.setWhat("hourly");
                }
                jobPostingsSearch.setLatitude(location.getLatitude());
                jobPostingsSearch.setLongitude(location.getLongitude());
                jobPostingsSearch.setSendLoc(true);
                jobPostingsSearch.setRadius(radius);
                jobPostingsSearch.setPerpage(100);
                // The spinner started here is cleared by hideProgress in showFetchedJobs once
                // results arrive.
                showProgress(MapViewActivity.this.getString(R.string.looking_for_jobs));

                // The matches tab uses its own background task; all jobs and hourly share
                // jobsSearchBackgroundTask.
                if (!getTabString(R.string.matches_tab).equals(selectedTag)) {
                    jobsSearchBackgroundTask.doJobsSearchInBackground(jobPostingsSearch);
                } else {
                    matchesSearchBackgroundTask.doMatchesSearchInBackground(jobPostingsSearch);
                }
            }
        }
    };

    private JobsOverlay jobsOverlay;

    private TabHost mTabHost;

    private MinorTabManager mTabManager;

    @ViewById
    CustomMapView mapView;

    private MyLocationOverlay myLocationOverlay;

    @Bean
    MapSearchBackgroundTask jobsSearchBackgroundTask;

    @Bean
    MatchesSearchBackgroundTask matchesSearchBackgroundTask;

    @Bean(RestClientImpl.class)
    RestClient restClient;

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the options menu, so a login or logout made in AuthActivity shows on return.
        supportInvalidateOptionsMenu();
        // Location updates are enabled here and disabled in onPause; myLocationOverlay must
        // already have been created by afterViews.
        myLocationOverlay.enableMyLocation();
        // The showMatchesOnResume extra switches to the matches tab once, and only for a logged-in
        // user; it is removed in both branches so later resumes keep the current tab.
        boolean showMatchesTab = getIntent().getBooleanExtra("showMatchesOnResume", false);
        if (showMatchesTab && LoginManager.getInstance().isLoggedIn()) {
            mTabHost.setCurrentTabByTag(getTabString(R.string.matches_tab));
            getIntent().removeExtra("showMatchesOnResume");
        } else {
            getIntent().removeExtra("showMatchesOnResume");
        }
    }

    @Override
    protected void onPause() {
        myLocationOverlay.disableMyLocation();
        super.onPause();
    }

    private Activity getActivity() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set; this enables the action-bar
        // spinner that showProgress and hideProgress toggle.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    }

    String getTabString(int resId) {
        return getResources().getString(resId);
    }

    @AfterViews
    void afterViews() {
        initializeABS();

        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup();

        mTabManager = new MinorTabManager(this, mTabHost, R.id.realtabcontent, getTabString(R.string.matches_tab));
        // Tabs are added in the order all jobs, hourly, matches, so index 0 is all jobs, which
        // sign-out falls back to.
        mTabManager.addTab(mTabHost.newTabSpec(getTabString(R.string.all_jobs_tab)).setIndicator(getTabString
                (R.string.all_jobs_tab)),
                null);
        mTabManager.addTab(mTabHost.newTabSpec(getTabString(R.string.hourly_tab)).setIndicator(getTabString(R.string
                .hourly_tab)), null);
        mTabManager.addTab(mTabHost.newTabSpec(getTabString(R.string.matches_tab)).setIndicator(getTabString(R.string
                .matches_tab)), null);

        // Bound to the main looper, so posted searches run on the UI thread where the map and tabs
        // are read.
        handler = new Handler(getMainLooper());

        mapView.setBuiltInZoomControls(true);
        jobsOverlay = new JobsOverlay(this, mapView);
        myLocationOverlay = new MyLocationOverlay(this, mapView);

        // Overlays are drawn in list order, so job markers are painted above the location marker.
        mapView.getOverlays().add(myLocationOverlay);
        mapView.getOverlays().add(jobsOverlay);

        mapView.setOnPanListener(new OnPanAndZoomListener() {
            @Override
            public void onPan(boolean onMove) {
                Log.d(TAG, "onPan");
                // Only pans reported with onMove true start a search; zooms always do, and both
                // post at once instead of after the one-second delay.
                if (onMove) {
                    searchJobs(false);
                }
            }

            @Override
            public void onZoom() {
                Log.d(TAG, "onZoom");
                searchJobs(false);
            }
        });

        // The overlay may run this off the UI thread, so the map work is posted to it.
        myLocationOverlay.runOnFirstFix(new Runnable() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        onFistFix(myLocationOverlay.getLastFix());
                    }
                });
            }
        });
    }

    protected void searchJobs(boolean clearCache) {
        searchJobs(clearCache, false);
    }

    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    public void searchJobs(boolean clearCache, boolean afterMovement) {

        // Searching the matches tab while logged out is refused with an exception rather than
        // ignored.
        boolean matchesTabSelected = getTabString(R.string.matches_tab).equals(mTabHost.getCurrentTabTag());
        if (matchesTabSelected && !LoginManager.getInstance().isLoggedIn()) {
            throw new IllegalArgumentException("Not logged in to search for matches");
        }

        if (clearCache) {
            cache = new BoundedLinkedList<JobPosting>(300);
        }

        // Removing the pending run first keeps at most one search queued: three quick calls post
        // one run. With afterMovement the run waits 1000 ms, and each further call within that
        // second pushes it back.
        handler.removeCallbacks(searchJobsHandler);
        if (afterMovement) {
            handler.postDelayed(searchJobsHandler, 1000);
        } else {
            handler.post(searchJobsHandler);
        }
    }

    @Override
    public void showFetchedJobs(JobPostingsResult jobPostingsResult) {
        List<JobPosting> jobPostings = jobPostingsResult.getJobPostings();

        // Holds the cache lock while new postings are added and the whole cache is passed to the
        // overlay, so the overlay receives old and new postings together.
        synchronized (cache) {
            for (JobPosting jobPosting : jobPostings) cache.add(jobPosting); // its addAll calls the addAll(int, ...) it refuses
            jobsOverlay.putJobs(cache);
        }

        // Open balloons are closed and the map redrawn so the new markers appear, then the spinner
        // started by the search is hidden.
        jobsOverlay.hideAllBalloons();
        mapView.invalidate();
        hideProgress();
    }

    /**
     * Reached through runOnFirstFix via the handler. It records the location for LocationHelper,
     * centres the map and zooms to 15, which passes the zoom-11 check, so the search that follows
     * is sent.
     */
    public void onFistFix(final Location location) {
        if (location != null) {

            GeoPoint myLocation = myLocationOverlay.getMyLocation();
            LocationHelper.lastDeterminedLocation = CustomMapView.toLocation(myLocation);
            mapView.getController().animateTo(myLocation);
            mapView.getController().setZoom(15);
            searchJobs(false);
        }
    }

    protected void initializeABS() {

        ActionBar bar = getSupportActionBar();

        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeButtonEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // The menu is inflated only when the superclass allows it; logged-in users get auth_menu
        // and others anonymous_menu, and supportInvalidateOptionsMenu calls rebuild it after login
        // changes.
        if (result) {
            MenuInflater inflater = getSupportMenuInflater();
            if (LoginManager.getInstance().isLoggedIn()) {
                inflater.inflate(R.menu.auth_menu, menu);
            } else {
                inflater.inflate(R.menu.anonymous_menu, menu);
            }
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        switch (item.getItemId()) {
            // Up finishes the activity; sign-in and sign-up open AuthActivity_ with a "fragment"
            // extra that names the screen to show.
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_sign_in:
                startActivity(AuthActivity_.intent(this).get().putExtra("fragment", "login"));
                break;
            case R.id.menu_sign_up:
                startActivity(AuthActivity_.intent(this).get().putExtra("fragment", "signup"));
                break;
            case R.id.menu_sign_out:
                // Sign-out clears the token, rebuilds the menu, and moves off the matches tab to
                // tab 0, since matches searches require a login.
                LoginManager.getInstance().logout();
                supportInvalidateOptionsMenu();
                if (getTabString(R.string.matches_tab).equals(mTabHost.getCurrentTabTag())) {
                    mTabHost.setCurrentTab(0);
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    protected void showProgress(String title, String message) {
        // Shows the message as a short toast and turns on the action-bar spinner.
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        setSupportProgressBarIndeterminateVisibility(true);
    }

    protected void showProgress(String message) {
        showProgress(getString(R.string.please_wait), message);
    }

    protected void hideProgress() {
        setSupportProgressBarIndeterminateVisibility(false);
    }

    @Override
    public boolean matchesAllowed() {
        return LoginManager.getInstance().isLoggedIn();
    }

    @Override
    public void onMatchesUnAllowed() {
        // Id 10 is built in onCreateDialog as the account-required dialog.
        showDialog(10);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 10 is handled here; every other id goes to the superclass.
        return id == 10 ? AccountRequiredDialogFragment.onCreateDialog(getActivity(), id, R
                .string
                .account_required, getString(R.string.must_have_account)) :
                super.onCreateDialog(id);
    }

    @Override
    public void onAlertDialogOkClicked(int dialog) {
        // OK opens AuthActivity_ without a fragment extra, while the neutral button opens it on
        // the sign-up screen.
        startActivity(AuthActivity_.intent(this).get());
    }

    @Override
    public void onAlertDialogNeutralClicked(int dialogCode) {
        startActivity(AuthActivity_.intent(this).get().putExtra("fragment", "signup"));
    }
}
