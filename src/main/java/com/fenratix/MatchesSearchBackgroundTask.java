/*
 * Runs a matches search through the REST client and passes the result to the bound activity, which
 * must implement JobSearchable, otherwise the cast in updateUI fails. A volatile flag lets other
 * threads ask whether a search is in progress.
 */
package com.fenratix;

import android.app.Activity;
import android.util.Log;

import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EBean;
import com.fenratix.rest.JobPostingsResult;
import com.fenratix.rest.JobPostingsSearch;
import com.fenratix.rest.RestClient;
import com.fenratix.rest.RestClientImpl;

@EBean
public class MatchesSearchBackgroundTask {
    @Bean(RestClientImpl.class)
    RestClient restClient;

    Activity activity;

    private volatile boolean running = false;

    /**
     * On any exception the flag is reset, the error is only logged and updateUI is not called, so
     * the activity gets no result.
     */
    void doMatchesSearchInBackground(JobPostingsSearch matchesSearch) {
        try {
            running = true;
            JobPostingsResult jobPostingsResult = restClient.getMatches(matchesSearch);
            // The flag is cleared before updateUI, so isRunning already returns false while the
            // result is being delivered.
            running = false;
            updateUI(jobPostingsResult);
        } catch (Exception e) {
            running = false;
            Log.e("MatchesSearchBackgroundTask", "Exception", e);
        }
    }


    void updateUI(JobPostingsResult jobPostingsResult) {
        ((JobSearchable)activity).showFetchedJobs(jobPostingsResult);

    }

    public boolean isRunning() {
        return running;
    }
}
