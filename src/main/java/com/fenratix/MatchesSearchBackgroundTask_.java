/*
 * Builds a MatchesSearchBackgroundTask from a Context, taking the activity and the REST client
 * from it, and splits the work across threads. doMatchesSearchInBackground runs the parent's
 * search on BackgroundExecutor, and the parent's call to updateUI is sent back through handler_ to
 * the thread that built this instance. rebind switches the instance to a new context.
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

public final class MatchesSearchBackgroundTask_
    extends MatchesSearchBackgroundTask
{

    private Context context_;
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so getInstance_ must
     * be called on a thread with a looper, normally the main thread, for updateUI to reach the UI
     * there.
     */
    private Handler handler_ = new Handler();

    /**
     * Private, so instances come only from getInstance_, which always returns a new object.
     */
    private MatchesSearchBackgroundTask_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (context_ instanceof Activity) {
            ((RestClientImpl_) restClient).afterSetContentView_();
        }
    }

    /**
     * Casts context_, so this throws ClassCastException when the instance was built or rebound
     * with a non-Activity context.
     */
    public View findViewById(int id) {
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    /**
     * activity is set only when the context is an Activity. Otherwise it keeps its previous value:
     * null on first init, and rebind clears it.
     */
    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
        if (context_ instanceof Activity) {
            this.activity = ((Activity) context_);
        }
        // The REST client is fetched again on every init_, so rebind also replaces it.
        restClient = RestClientImpl_.getInstance_(context_);
    }

    public static MatchesSearchBackgroundTask_ getInstance_(Context context) {
        return new MatchesSearchBackgroundTask_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        activity = null; // init_ sets it again only for an Activity
        init_();
    }

    @Override
    public void updateUI(final JobPostingsResult jobPostingsResult) {
        handler_.post(new Runnable() {


            public void run() {
                try {
                    // Runtime exceptions from the activity update are logged here and not
                    // rethrown.
                    MatchesSearchBackgroundTask_.super.updateUI(jobPostingsResult);
                } catch (RuntimeException e) {
                    Log.e("MatchesSearchBackgroundTask_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void doMatchesSearchInBackground(final JobPostingsSearch matchesSearch) {
        BackgroundExecutor.execute(new Runnable() {


            public void run() {
                try {
                    MatchesSearchBackgroundTask_.super.doMatchesSearchInBackground(matchesSearch);
                } catch (RuntimeException e) {
                    Log.e("MatchesSearchBackgroundTask_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

}
