/*
 * Callbacks a job-search screen implements: showing fetched results, searching and allowed-matches
 * checks.
 */
package com.fenratix;

import com.fenratix.rest.JobPostingsResult;

public interface JobSearchable {

	void showFetchedJobs(JobPostingsResult jobPostings);

	void searchJobs(boolean reset, boolean shouldValidate);

	boolean matchesAllowed();

	void onMatchesUnAllowed();
}
