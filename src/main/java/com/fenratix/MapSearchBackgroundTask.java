package com.fenratix;

import android.app.Activity;

import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.UiThread;
import com.fenratix.rest.JobPostingsResult;
import com.fenratix.rest.JobPostingsSearch;
import com.fenratix.rest.RestClient;
import com.fenratix.rest.RestClientImpl;

@EBean
public class MapSearchBackgroundTask {

    @Bean(RestClientImpl.class)
    RestClient restClient;

    Activity activity;

    private boolean running = false;

    private long lastRequestAt = 0;

    @Background
    void doJobsSearchInBackground(JobPostingsSearch jobPostingsSearch) {
        long now = System.currentTimeMillis();
        running = true;
        JobPostingsResult jobPostingsResult = restClient.getJobPostings(jobPostingsSearch);
        running = false;
        updateUI(jobPostingsResult, now);
    }

    @UiThread
    void updateUI(JobPostingsResult jobPostingsResult, long when) {
        // ignore results of requests older than the last one shown
        if (when >= lastRequestAt){
            lastRequestAt = when;
            ((JobSearchable) activity).showFetchedJobs(jobPostingsResult);
        }
    }

    public boolean isRunning() {
        return running;
    }
}
