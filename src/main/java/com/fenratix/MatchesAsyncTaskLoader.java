/*
 * Loads job matches through the REST client and pages through further results. load() fetches with
 * the search as it stands. fetchNextPage() advances the page and holds the result in `more`; on
 * failure it steps the page back and keeps the exception. addFetched() then appends that held page
 * to the loaded data and clears it, so it must follow a fetchNextPage that returned a result.
 */
package com.fenratix;

import android.content.Context;
import android.util.Log;

import com.fenratix.loaders.ThrowableLoader;
import com.fenratix.rest.JobPosting;
import com.fenratix.rest.JobPostingsResult;
import com.fenratix.rest.JobPostingsSearch;
import com.fenratix.rest.MatchesSearch;
import com.fenratix.rest.RestClient;
import com.fenratix.rest.RestClientImpl;

import java.util.List;

public class MatchesAsyncTaskLoader extends ThrowableLoader<JobPostingsResult>
		implements EndlessLoadable {

	RestClient restClient = new RestClientImpl();
	private JobPostingsSearch jobPostingsSearch;
	private JobPostingsResult more;

	public MatchesAsyncTaskLoader(Context context, MatchesSearch jobPostingSearch) {
		super(context);
		// External postings are always switched on, whatever search the caller passed.
		jobPostingSearch.setIncludeExternal(true);
		this.jobPostingsSearch = jobPostingSearch;
	}
	
	@Override
	public JobPostingsResult fetchNextPage() {
		more = null;
		exception = null;
		try {
			// The page is advanced before the request, and stepped back if the request throws, so a
			// retry asks for the same page.
			jobPostingsSearch.incPage();
			more = restClient.getMatches(jobPostingsSearch);
			return more;
		}
		catch (Exception e) {
			Log.d("ThrowableAsyncLoader", "Exception loading data", e);
			jobPostingsSearch.setPage(jobPostingsSearch.getPage() - 1);
			exception = e;
		}
		return null;
	}

	@Override
	public List<JobPosting> addFetched() {
		// Precondition: a prior fetchNextPage returned a page, since `more` is null before that
		// and after any failure.
		List<JobPosting> fetchedJobPostings = more.getJobPostings();
		// If no first result has been delivered yet, the fetched postings are returned but not
		// merged anywhere.
		if (data != null)
			data.getJobPostings().addAll(fetchedJobPostings);
		more = null;
		return fetchedJobPostings;
	}


	public MatchesAsyncTaskLoader(Context context) {
		this(context, new MatchesSearch());
	}

	private RestClient getRestClient() {
		return restClient;
	}

	@Override
	public JobPostingsResult load() {
		return getRestClient().getMatches(jobPostingsSearch);
	}

}
