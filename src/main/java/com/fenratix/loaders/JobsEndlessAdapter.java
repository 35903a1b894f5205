/*
 * Feeds a paged job list to the CWAC EndlessAdapter: the wrapped JobPostingAdapter shows the jobs,
 * a throbber row stands in while the next page loads, and a loader found by id in the
 * LoaderManager fetches and appends each page. Loading stops at 1000 rows or the given total,
 * whichever is smaller.
 */
package com.fenratix.loaders;

import android.app.Activity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.fenratix.EndlessLoadable;
import com.fenratix.JobPostingAdapter;
import com.fenratix.R;
import com.fenratix.rest.JobPosting;
import com.fenratix.rest.JobPostingsResult;

import java.util.List;

public class JobsEndlessAdapter extends EndlessAdapter {
	
	/**
	 * Hard cap on rows; appendCachedData adds nothing once the wrapped adapter already holds this
	 * many.
	 */
	private static final int MAX_JOBS_IN_LIST = 1000;
	
	private Activity activity;
	
	private int loaderId;
	private LoaderManager loaderManager;
	private int total;
	
	public JobsEndlessAdapter(Activity activity, List<JobPosting> jobs, int loaderId, LoaderManager loaderManager, int totalJobs) {
		super(new JobPostingAdapter(activity, R.layout.row, android.R.id.text1, jobs));
		this.activity = activity;
		this.loaderId = loaderId;
		this.loaderManager = loaderManager;
		this.total = totalJobs;
	}
	
	@Override
	protected View getPendingView(ViewGroup parent) {
		View row=getActivity().getLayoutInflater().inflate(R.layout.row, null);

		row.findViewById(android.R.id.text1).setVisibility(View.GONE);
		row.findViewById(R.id.throbber).setVisibility(View.VISIBLE);

		return(row);
	}
	
	/**
	 * Runs off the UI thread, and returning true keeps the pending row for another page. Example:
	 * 990 rows plus 15 fetched with a total of 2000 gives 1005, which is not below min(1000,
	 * 2000), so it returns false. A null or empty page also gives false.
	 */
	@Override
	protected boolean cacheInBackground() {
		boolean result = false;
		Loader<EndlessLoadable> baseLoader = loaderManager.getLoader(loaderId);
		EndlessLoadable loader = (EndlessLoadable) baseLoader;
		JobPostingsResult fetchedMore = loader.fetchNextPage();
		if (fetchedMore != null
				&& fetchedMore.getJobPostings().size() > 0) {
			int fetchedMoreCount = fetchedMore.getJobPostings().size();
			result = getWrappedAdapter().getCount()+fetchedMoreCount < Math.min(MAX_JOBS_IN_LIST, total);
		}
		return result;
	}
	
	/**
	 * The exception is read through ThrowableLoader.getException, which also clears it, so a
	 * failure is shown only once. On success the loader adds its fetched page and the list is
	 * redrawn.
	 */
	@Override
	protected void appendCachedData() {
		if (getWrappedAdapter().getCount() < MAX_JOBS_IN_LIST) {
			JobPostingAdapter adapter = (JobPostingAdapter) getWrappedAdapter();
			Loader<EndlessLoadable> baseLoader = loaderManager.getLoader(loaderId);
			EndlessLoadable loader = (EndlessLoadable) baseLoader; 
			Exception exception = ThrowableLoader.getException(baseLoader);
			if (exception != null) {
				ThrowableLoader.showError(getActivity(), exception);
			} else {
				loader.addFetched();
				adapter.notifyDataSetChanged();
			}
		}
	}

	public Activity getActivity() {
		return activity;
	}
}
