/*
 * Shows a list of job postings, either from postings passed in the intent or from a search that
 * runs through a loader. afterViews chooses the mode. In display mode it wraps the passed list, or
 * the static cache when that list is empty, in a result and shows it at once. In search mode
 * initLoader leads to onCreateLoader building a JobsSearchAsyncTaskLoader from the intent extras,
 * and onLoadFinished hands the result to showFetchedJobs. showFetchedJobs fills the header and
 * picks an adapter, with an endless adapter paging through the same loader id when more entries
 * remain.
 */
package com.fenratix;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.fenratix.loaders.JobsEndlessAdapter;
import com.fenratix.loaders.ThrowableLoader;
import com.fenratix.rest.JobPosting;
import com.fenratix.rest.JobPostingsResult;
import com.fenratix.rest.JobPostingsSearch;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.StringUtils;

public class JobsSearchActivity extends SherlockFragmentActivity implements
LoaderManager.LoaderCallbacks<JobPostingsResult> {

	private static final int JOB_SEARCH_LOADER = 1;
	/**
	 * Static, so every instance shares it; fillCache replaces it, and display mode reads it only
	 * when the passed "jobs" list is empty.
	 */
	private static ArrayList<JobPosting> jobsToBeShown = new ArrayList<JobPosting>();
	/**
	 * Set only on the search path; while it is null, showFetchedJobs skips the header text and
	 * totalText_ is not called.
	 */
	private JobPostingsSearch jobPostingsSearch;
	TextView totalTextView;
	private ListFragmentHelper listHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listHelper = new ListFragmentHelper(this);
	}

	private void setListShown(boolean shown) {
		listHelper.setListShown(shown);
	}

	/**
	 * Hides the list first; display mode shows it again at once, while search mode leaves it
	 * hidden until onLoadFinished.
	 */
	void afterViews() {
		setListShown(false);
		initializeABS();
		Intent intent = getIntent();
		if (displayOnly()) {
			// just display passed jobs
			List<JobPosting> jobs = getIntent().getParcelableArrayListExtra(
					"jobs");
			// An empty "jobs" extra falls back to the cache: an extra with 0 postings shows
			// whatever fillCache stored last.
			if (jobs.size() < 1)
				jobs = JobsSearchActivity.jobsToBeShown;
			JobPostingsResult result = new JobPostingsResult();
			result.setJobPostings(jobs);
			// Setting the total to the list size makes showFetchedJobs see size >= total, so it
			// picks the plain adapter and never pages.
			result.setTotalEntries(jobs.size());
			showFetchedJobs(result);
			setListShown(true);
		} else {
			// no jobs were passed, start the search
			Bundle args = intent.getExtras();
			// The whole extras bundle goes to the loader, which reads the search stored under the
			// JobPostingsSearch class name key, the same key read just below.
			getSupportLoaderManager().initLoader(JOB_SEARCH_LOADER, args, this);
			jobPostingsSearch = intent
					.getParcelableExtra(JobPostingsSearch.class
							.getName());
			totalTextView.setText(totalText_());
		}
	}

	private boolean displayOnly() {
		return getIntent().hasExtra("jobs");
	}

	protected void initializeABS() {
		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setHomeButtonEnabled(true);
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		View throbberView = v.findViewById(R.id.throbber);
		// A row with its throbber visible is ignored; a click on any other row opens that
		// posting's details.
		if (throbberView.getVisibility() != View.VISIBLE) {
			final ListView listView = (ListView) findViewById(android.R.id.list);
			JobPosting jobPosting = (JobPosting) listView.getAdapter().getItem(
					position);
			JobDetailActivity.openDetailsOrBrowser(jobPosting, this);
		}
	}

	// Builds rows with what you requested
	public void showFetchedJobs(JobPostingsResult jobPostingsResult) {
		TextView tv = (TextView) findViewById(R.id.total);
		tv.setText(Integer.toString(jobPostingsResult.getTotalEntries()));
		if (jobPostingsSearch != null) {
			totalTextView = (TextView) findViewById(R.id.totalText);
			totalTextView.setText(totalText_());
		}
		final ListView listView = (ListView) findViewById(android.R.id.list);
		// For 20 postings with a total of 20 the plain JobPostingAdapter is used; for 20 of 57 the
		// endless adapter gets the loader id, the loader manager and the total 57 so it can fetch
		// further pages.
		if (jobPostingsResult.getJobPostings().size() >= jobPostingsResult
				.getTotalEntries())
			listView.setAdapter(new JobPostingAdapter(this, R.layout.row,
					jobPostingsResult.getJobPostings()));
		else
			listView.setAdapter(new JobsEndlessAdapter(this.getActivity(),
					jobPostingsResult.getJobPostings(), JOB_SEARCH_LOADER,
					this.getSupportLoaderManager(), jobPostingsResult
							.getTotalEntries()));
		// Set on every call, replacing the listener of the previous adapter.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				onListItemClick(listView, view, position, id);
			}
		});
	}

	private String totalText_() {
		return totalText(jobPostingsSearch.getWhat(), jobPostingsSearch
				.getIndustry().getDisplayName(), jobPostingsSearch.getWhere(),
				jobPostingsSearch.getCompanyName(), getResources());
	}

	public static String totalText(String what, String industry, String where,
			String company, Resources resources) {
		// Parts are added in the order industry, company, location; for what "java", industry
		// "IT", an empty company and where "Berlin" the result is "java" plus the jobs, in and
		// near strings with "IT" and "Berlin", and no company part.
		return what + " "
				+ resources.getString(R.string.jobs)
				+ ifNotEmpty(resources.getString(R.string.in), industry)
				+ ifNotEmpty(resources.getString(R.string.at), company)
				+ ifNotEmpty(resources.getString(R.string.near), where);
	}

	public static String ifNotEmpty(String prefix, String postfix) {
		// hasText is false for null, empty or whitespace-only text, so a missing value adds
		// nothing, not even the prefix.
		return StringUtils.hasText(postfix) ? " " + prefix + " " + postfix : "";
	}

	@Override
	public Loader<JobPostingsResult> onCreateLoader(int id, Bundle args) {
		return new JobsSearchAsyncTaskLoader(this, args);
	}

	@Override
	public void onLoadFinished(Loader<JobPostingsResult> loader,
			JobPostingsResult jobPostingsResult) {
		// On an exception the error is shown and the result is replaced by one built with the true
		// flag, so the list is still shown rather than staying hidden.
		Exception e = ThrowableLoader.getException(loader);
		if (e != null) {
			ThrowableLoader.showError(getActivity(), e);
			jobPostingsResult = new JobPostingsResult(true);
		}
		setListShown(true);
		showFetchedJobs(jobPostingsResult);
	}

	@Override
	public void onLoaderReset(Loader<JobPostingsResult> loader) {
	}

	/**
	 * Returns this activity for calls that need an Activity, such as the endless adapter and the
	 * error display.
	 */
	private Activity getActivity() {
		return this;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home ends the activity; super is still called for every item.
			finish();
            break;
        default:
            break;
		}
		return super.onOptionsItemSelected(item);
	}

	public static void fillCache(ArrayList<JobPosting> jobs) {
		// Stores the reference given, so later display-mode instances with an empty "jobs" extra
		// show this list.
		JobsSearchActivity.jobsToBeShown = jobs;
	}
}
