/*
 * Sets matches_prefs as the content of MatchesPrefsActivity and then calls afterViews, with no
 * fields to bind. intent builds the Intent that starts this subclass.
 */
package com.fenratix;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public final class MatchesPrefsActivity_
    extends MatchesPrefsActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each setContentView(int) call also runs afterViews, so calling it again would run
        // afterViews again.
        setContentView(R.layout.matches_prefs);
    }

    private void afterSetContentView_() {
        afterViews();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        afterSetContentView_();
    }

    public static MatchesPrefsActivity_.IntentBuilder_ intent(Context context) {
        return new MatchesPrefsActivity_.IntentBuilder_(context);
    }

    public static class IntentBuilder_ {

        private final Intent intent_;

        public IntentBuilder_(Context context) {
            intent_ = new Intent(context, MatchesPrefsActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

    }

}
