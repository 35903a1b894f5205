package com.fenratix;

import android.app.Activity;

import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EBean;
import com.fenratix.rest.JobPostingsResult;
import com.fenratix.rest.JobPostingsSearch;
import com.fenratix.rest.RestClient;
import com.fenratix.rest.RestClientImpl;

@EBean
public class JobsSearchBackgroundTask  {
	
	Activity activity;
	@Bean(RestClientImpl.class)
	RestClient restClient;

	private volatile boolean running;
	
	/**
	 * running is true only while the request is in progress, and false again if it throws. The
	 * result is then handed to updateUI.
	 */
	void  doJobsSearchInBackground(JobPostingsSearch jobPostingsSearch) {
		running=true;
		JobPostingsResult jobPostingsResult;
		try {
			jobPostingsResult = restClient.getJobPostings(jobPostingsSearch);
		} finally {
			running=false;
		}
		updateUI( jobPostingsResult);
	}
	
	/**
	 * activity must implement JobSearchable, or the cast fails.
	 */
	void updateUI(JobPostingsResult jobPostingsResult) {
		((JobSearchable)activity).showFetchedJobs(jobPostingsResult);
	}

	public boolean isRunning() {
		return this.running;
	}

}
