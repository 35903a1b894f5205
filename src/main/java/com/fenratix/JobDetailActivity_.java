/*
 * Binds JobDetailActivity to the job_detail layout and moves two of its methods onto other
 * threads. setContentView(int) inflates the layout itself and keeps the root in contentView_, from
 * which the views are looked up before afterViews runs. loadLogo runs the base loadLogo on the
 * BackgroundExecutor, while showLogo posts the base showLogo to handler_. The logo is therefore
 * fetched off the main thread and shown on it. Runtime exceptions in either task are logged, not
 * thrown.
 */
package com.fenratix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.fenratix.rest.JobPosting;
import com.fenratix.rest.RestClientImpl_;

public final class JobDetailActivity_
    extends JobDetailActivity
{

    /**
     * The layout's apply footer has the id android.R.id.content, as has the window's own content
     * frame, so the views are bound from the inflated layout root, not from the window.
     */
    private View contentView_;
    /**
     * Made while the activity is constructed on the main thread, so it posts to the main looper;
     * showLogo relies on that to touch views.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.job_detail);
    }

    private void init_(Bundle savedInstanceState) {
        // prefs_ and restClient are set before super.onCreate, so base-class code run during
        // onCreate can use them.
        prefs_ = new LoginPrefs_(this);
        restClient = RestClientImpl_.getInstance_(this);
    }

    private void afterSetContentView_() {
        // Every lookup here goes through contentView_, which setContentView(View) records just
        // before calling this method.
        contentContainer = ((ViewGroup) contentView_.findViewById(android.R.id.content));
        shadow = contentView_.findViewById(R.id.shadow);
        responsibilites = ((TextView) contentView_.findViewById(R.id.responsibilities));
        responsibilitesWrapper = ((ViewGroup) contentView_.findViewById(R.id.responsibilitesWrapper));
        requirements = ((TextView) contentView_.findViewById(R.id.requirements));
        requirementsWrapper = ((ViewGroup) contentView_.findViewById(R.id.requirementsWrapper));
        afterViews();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflated with no parent, the layout root itself becomes the content, passing through
        // setContentView(View) so contentView_ is recorded.
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        // contentView_ must be set before afterSetContentView_, since all of its lookups depend on
        // it.
        contentView_ = view;
        super.setContentView(view);
        afterSetContentView_();
    }

    @Override
    public void loadLogo(final JobPosting jobPosting) {
        // Returns at once; the base loadLogo runs later on a background thread, so the logo is not
        // loaded when this call ends.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    JobDetailActivity_.super.loadLogo(jobPosting);
                } catch (RuntimeException e) {
                    // A RuntimeException from the load stays inside the task and only shows in the
                    // log.
                    Log.e("JobDetailActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void showLogo(final Bitmap bitmap) {
        // Lets showLogo be called from the background loadLogo; the base method runs later on the
        // main thread, in order with other posts to handler_.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    JobDetailActivity_.super.showLogo(bitmap);
                } catch (RuntimeException e) {
                    Log.e("JobDetailActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    /**
     * Callers take get() and may add extras before starting the activity.
     */
    public static JobDetailActivity_.IntentBuilder_ intent(Context context) {
        return new JobDetailActivity_.IntentBuilder_(context);
    }

    public static class IntentBuilder_ {

        private final Intent intent_;

        public IntentBuilder_(Context context) {
            intent_ = new Intent(context, JobDetailActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

    }

}
