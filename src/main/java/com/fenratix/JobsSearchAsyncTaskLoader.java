/*
 * Loads job postings for a search through a RestClient as a ThrowableLoader, and also acts as an
 * EndlessLoadable for paging. load fetches the search's current page. fetchNextPage keeps the next
 * page in more, and addFetched then appends it to the loaded data and returns it, so a successful
 * fetchNextPage must come before each addFetched.
 */
package com.fenratix;

import android.content.Context;
import android.os.Bundle;

import com.fenratix.loaders.ThrowableLoader;
import com.fenratix.rest.JobPosting;
import com.fenratix.rest.JobPostingsResult;
import com.fenratix.rest.JobPostingsSearch;
import com.fenratix.rest.RestClient;
import com.fenratix.rest.RestClientImpl;

import java.util.List;

public class JobsSearchAsyncTaskLoader extends
		ThrowableLoader<JobPostingsResult> implements EndlessLoadable {
	RestClient restClient = new RestClientImpl();
	private JobPostingsSearch jobPostingsSearch;
	private JobPostingsResult more;

	public JobsSearchAsyncTaskLoader(Context context, Bundle params) {
		super(context);
		// Reads the search under the JobPostingsSearch class name key, the key the activity's
		// intent extras use.
		jobPostingsSearch = params
				.getParcelable(JobPostingsSearch.class.getName());
	}

	public JobsSearchAsyncTaskLoader(Context context,
			JobPostingsSearch jobPostingsSearch) {
		super(context);
		this.jobPostingsSearch = jobPostingsSearch;
	}

	@Override
	public JobPostingsResult load() {
		return restClient.getJobPostings(jobPostingsSearch);
	}

	/**
	 * The page number is advanced before the request. On failure the exception is stored, the page
	 * is stepped back so a retry asks for it again, and null is returned.
	 */
	@Override
	public JobPostingsResult fetchNextPage() {
		more = null;
		exception = null;
		try {
			jobPostingsSearch.incPage();
			more = restClient.getJobPostings(jobPostingsSearch);
		} catch (Exception e) {
			jobPostingsSearch.setPage(jobPostingsSearch.getPage() - 1);
			exception = e;
		}
		return more;
	}

	@Override
	public List<JobPosting> addFetched() {
		// Needs more to be non-null from a successful fetchNextPage; data is the result this
		// loader already delivered, and it grows with each page added.
		List<JobPosting> postings = more.getJobPostings();
		if (data != null)
			data.getJobPostings().addAll(postings);
		more = null;
		return postings;
	}
}
