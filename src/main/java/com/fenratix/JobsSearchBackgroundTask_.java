/*
 * Binds JobsSearchBackgroundTask to a Context. init_ sets activity when the context is an Activity
 * and gets a RestClientImpl_ for it. doJobsSearchInBackground runs the parent's search on
 * BackgroundExecutor. The parent's later call to updateUI reaches the override, which posts the
 * display step through handler_. Runtime exceptions on either thread are logged, not rethrown.
 */
package com.fenratix;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.fenratix.rest.JobPostingsResult;
import com.fenratix.rest.JobPostingsSearch;
import com.fenratix.rest.RestClientImpl_;

public final class JobsSearchBackgroundTask_
    extends JobsSearchBackgroundTask
{

    /**
     * new Handler() binds to the Looper of the thread that creates the instance, so getInstance_
     * must run on the UI thread for updateUI to show results there.
     */
    private Handler handler_ = new Handler();
    private Context context_;

    private JobsSearchBackgroundTask_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        // The rest client is told only when the context is an Activity.
        if (context_ instanceof Activity) {
            ((RestClientImpl_) restClient).afterSetContentView_();
        }
    }

    public View findViewById(int id) {
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity context_ = ((Activity) this.context_);
        }
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        }
        // Runs on every init_, so rebind also gets a new rest client for the new context.
        restClient = RestClientImpl_.getInstance_(context_);
    }

    public static JobsSearchBackgroundTask_ getInstance_(Context context) {
        return new JobsSearchBackgroundTask_(context);
    }

    public void rebind(Context context) {
        // With a non-Activity context, activity stays null after init_, and the cast in the
        // parent's updateUI then fails inside the posted runnable, where it is logged.
        context_ = context;
        activity = null; // init_ sets it again only for an Activity
        init_();
    }

    @Override
    public void updateUI(final JobPostingsResult jobPostingsResult) {
        handler_ .post(new Runnable() {


            @Override
            public void run() {
                try {
                    JobsSearchBackgroundTask_.super.updateUI(jobPostingsResult);
                } catch (RuntimeException e) {
                    Log.e("JobsSearchBackgroundTask_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void doJobsSearchInBackground(final JobPostingsSearch jobPostingsSearch) {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    // If the request throws a RuntimeException, the parent's finally clears
                    // running, updateUI is never reached, and the exception is only logged here.
                    JobsSearchBackgroundTask_.super.doJobsSearchInBackground(jobPostingsSearch);
                } catch (RuntimeException e) {
                    Log.e("JobsSearchBackgroundTask_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

}
