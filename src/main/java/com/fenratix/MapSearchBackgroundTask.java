/*
 * Runs a job search on a background thread through the REST client, then passes the result to the
 * activity on the UI thread. Each result carries its request's start time, and updateUI shows it
 * only if no later-started request was already shown. A counter of requests in flight backs
 * isRunning.
 */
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

import java.util.concurrent.atomic.AtomicInteger;

@EBean
public class MapSearchBackgroundTask {

    @Bean(RestClientImpl.class)
    RestClient restClient;

    /**
     * Must implement JobSearchable, since updateUI casts it to deliver results.
     */
    Activity activity;

    /** Searches under way; they may overlap, and one that throws counts down too. */
    private final AtomicInteger running = new AtomicInteger();

    private long lastRequestAt = 0;

    @Background
    void doJobsSearchInBackground(JobPostingsSearch jobPostingsSearch) {
        // Example: A starts at 1000 ms and B at 1200 ms; if B is shown first, lastRequestAt
        // becomes 1200 and A's later result is dropped.
        long now = System.currentTimeMillis();
        running.incrementAndGet();
        JobPostingsResult jobPostingsResult;
        try {
            jobPostingsResult = restClient.getJobPostings(jobPostingsSearch);
        } finally {
            running.decrementAndGet();
        }
        // If the request throws, the exception leaves before updateUI, so nothing is shown.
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
        return running.get() > 0;
    }
}
