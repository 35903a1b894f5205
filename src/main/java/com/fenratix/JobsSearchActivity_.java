/*
 * Sets jobs_search as the content of JobsSearchActivity, binds totalTextView from it and then
 * calls afterViews. intent builds the Intent that starts this subclass, to which the search form
 * adds its JobPostingsSearch extra.
 */
package com.fenratix;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public final class JobsSearchActivity_
    extends JobsSearchActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jobs_search);
    }

    private void afterSetContentView_() {
        // Bound on each setContentView call, before afterViews, which may read it.
        totalTextView = ((TextView) findViewById(R.id.totalText));
        afterViews();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        afterSetContentView_();
    }

    public static JobsSearchActivity_.IntentBuilder_ intent(Context context) {
        return new JobsSearchActivity_.IntentBuilder_(context);
    }

    public static class IntentBuilder_ {

        private final Intent intent_;

        public IntentBuilder_(Context context) {
            intent_ = new Intent(context, JobsSearchActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

    }

}
