/*
 * Interface for fetching the next page of job postings and returning fetched postings.
 */
package com.fenratix;

import com.fenratix.rest.JobPosting;
import com.fenratix.rest.JobPostingsResult;

import java.util.List;

public interface EndlessLoadable {
	JobPostingsResult fetchNextPage();
	List<JobPosting> addFetched();
}
