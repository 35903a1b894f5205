/*
 * Holds one page of job postings as Jackson reads it, along with the server's total count and an
 * external-jobs flag.
 */
package com.fenratix.rest;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JobPostingsResult {

	/**
	 * Null after the no-argument constructor until it is set.
	 */
	private List<JobPosting> jobPostings;

	private int totalEntries;
	
	private boolean hasExternalJobs;
	
	public List<JobPosting> getJobPostings() {
		return jobPostings;
	}

	public void setJobPostings(List<JobPosting> jobPostings) {
		this.jobPostings = jobPostings;
	}

	public int getTotalEntries() {
		return totalEntries;
	}

	public void setTotalEntries(int totalEntries) {
		this.totalEntries = totalEntries;
	}

	public JobPostingsResult() {
	}

	public boolean isHasExternalJobs() {
		return hasExternalJobs;
	}

	public void setHasExternalJobs(boolean hasExternalJobs) {
		this.hasExternalJobs = hasExternalJobs;
	}

	/**
	 * The argument is ignored; this form only starts with an empty list so callers can read it
	 * without a null check.
	 */
	public JobPostingsResult(boolean init) {
		this.jobPostings = new ArrayList<JobPosting>();
	}

}
