/*
 * Shows the job matches for the saved match preferences in a list, loading them through a loader
 * with id MATCHES_LOADER whose callbacks are created once and reused. On first creation the loader
 * is restarted if the preferences ask for a refresh and reused otherwise. When the loader
 * finishes, the totals and a summary line are filled in and an adapter is chosen. The adapter is
 * plain if every posting is already fetched, or endless if more pages remain. Returning from the
 * preferences screen with a positive result code restarts the loader, and tapping a row opens that
 * posting.
 */
package com.fenratix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.fenratix.loaders.JobsEndlessAdapter;
import com.fenratix.loaders.ThrowableLoader;
import com.fenratix.rest.Industry;
import com.fenratix.rest.JobPosting;
import com.fenratix.rest.JobPostingsResult;
import com.fenratix.views.CustomListFragment;

import java.util.List;

public class MatchesResultFragment extends
        CustomListFragment {


    /**
     * The same id is handed to JobsEndlessAdapter, so the endless adapter works on this fragment's
     * loader when it loads further pages.
     */
    private static final int MATCHES_LOADER = 1;

    MatchesPrefs_ matchesPrefs;

    TextView totalView;

    TextView totalTextView;

    public static final int PREFS_REQUEST_CODE = 113;

    private ListFragmentHelper listHelper;
    private LoaderManager.LoaderCallbacks<JobPostingsResult> matchesLoaderCallbacks;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        setListShown(false);
        // restartLoader discards any existing loader and its data, while initLoader reuses an
        // existing loader and its last result, for example after a configuration change.
        if (matchesPrefs.needRefresh().get()) {
            //refresh data as requested in preferences
            getLoaderManager().restartLoader(MATCHES_LOADER, savedInstanceState,
                    matchesLoaderCallbacks());
            // The flag is cleared only after the restart is requested, so later creations reuse
            // the loaded data until the preferences ask for a refresh again.
            matchesPrefs.edit().needRefresh().put(false).apply();
        } else {
            getLoaderManager().initLoader(MATCHES_LOADER, savedInstanceState,
                    matchesLoaderCallbacks());
        }
    }

    void afterViews() {
        listHelper = new ListFragmentHelper(getActivity());
    }

    @Override
    public void setListShown(boolean shown) {
        // listHelper is assigned only in afterViews, so this throws NullPointerException if it is
        // called before afterViews has run.
        listHelper.setListShown(shown);
    }


    /**
     * The callbacks are cached in the field, so every initLoader and restartLoader call for
     * MATCHES_LOADER gets the same instance.
     */
    private LoaderManager.LoaderCallbacks<JobPostingsResult> matchesLoaderCallbacks() {
        if (matchesLoaderCallbacks != null) {
            return matchesLoaderCallbacks;
        }
        matchesLoaderCallbacks = new LoaderManager.LoaderCallbacks<JobPostingsResult>() {
            @Override
            public Loader<JobPostingsResult> onCreateLoader(int id, Bundle args) {
                return new MatchesAsyncTaskLoader(getActivity());
            }

            @Override
            public void onLoadFinished(Loader<JobPostingsResult> loader, JobPostingsResult data) {
                Exception e = ThrowableLoader.getException(loader);
                // On a loader error the message is shown and data is replaced by a
                // JobPostingsResult built with true, so the list is still shown and filled.
                if (e != null) {
                    ThrowableLoader.showError(getActivity(), e);
                    data = new JobPostingsResult(true);
                }
                setListShown(true);
                showFetchedMatches(data);
            }

            @Override
            public void onLoaderReset(Loader<JobPostingsResult> loader) {
            }
        };
        return matchesLoaderCallbacks;
    }

    /**
     * Displays fetched matches in ListView.
     *
     */
    protected void showFetchedMatches(JobPostingsResult data) {
        // A null result leaves the totals and the current adapter unchanged.
        if (data != null) {
            List<JobPosting> jobMatches = data.getJobPostings();
            totalView.setText(Integer.toString(data.getTotalEntries()));
            totalTextView.setText(JobsSearchActivity.totalText(matchesPrefs.what().get(),
                    Industry.instanceByValue(matchesPrefs.industry().get()).getDisplayName(),
                    matchesPrefs.where().get(), matchesPrefs.company().get(), getResources()));
            //all entries fetched: plain adapter, otherwise load more on scroll
            ListAdapter adapter;
            // For example, 20 postings fetched out of a total of 57 gives the endless adapter,
            // which is told the total of 57; 57 out of 57 gives the plain JobPostingAdapter.
            if (jobMatches.size() >= data.getTotalEntries()) {
                adapter = new JobPostingAdapter(getActivity(), R.layout.row, jobMatches);
            } else {
                adapter = new JobsEndlessAdapter(getActivity(), jobMatches, MATCHES_LOADER, getLoaderManager(), data.getTotalEntries());
            }
            setListAdapter(adapter);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_prefs:
                startActivityForResult(MatchesPrefsActivity_.intent(getActivity()).get(), PREFS_REQUEST_CODE);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // This relies on every clicked row containing a view with id throbber, because
        // findViewById returns null when there is none.
        if (v.findViewById(R.id.throbber).getVisibility() == View.VISIBLE) {
            //onListItemClick gets called also when clicking on Loading... message
            return;
        }
        JobPosting jobPosting = (JobPosting) getListAdapter().getItem(position);
        JobDetailActivity.openDetailsOrBrowser(jobPosting, getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a positive resultCode starts a new search, so the platform's RESULT_CANCELED (0)
        // and RESULT_OK (-1) leave the current list as it is.
        if (PREFS_REQUEST_CODE == requestCode && resultCode > 0) {
            //if some prefs was changed then we do new search
            setListShown(false);
            // Null args and a restart make the loader drop its old result and fetch again with the
            // preferences as they are now.
            getLoaderManager().restartLoader(MATCHES_LOADER, null,
                    matchesLoaderCallbacks());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        setUserVisibleHint(true);
    }
}
