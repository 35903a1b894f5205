/*
 * Binds AlertsActivity to its layout. init_ creates the MatchesPrefs_ helper before the base
 * onCreate runs, and activity_matches_prefs is set as the content. After each setContentView call,
 * the notification, frequency and phone views are looked up and afterViews is called. intent
 * builds the Intent that starts this subclass.
 */
package com.fenratix;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

public final class AlertsActivity_
    extends AlertsActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // matchesPrefs is set before super.onCreate, so base-class code run during onCreate can
        // already use it.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matches_prefs);
    }

    private void init_(Bundle savedInstanceState) {
        matchesPrefs = new MatchesPrefs_(this);
    }

    private void afterSetContentView_() {
        // Every field is filled before afterViews, which may read them; a view missing from the
        // layout leaves its field null.
        phoneNotificationsGroup = findViewById(R.id.phoneNotificationsGroup);
        pushNotificationsField = ((CompoundButton) findViewById(R.id.pushNotifications));
        emailNotificationsField = ((CompoundButton) findViewById(R.id.emailJobAlerts));
        alertsFrequencyField = ((Spinner) findViewById(R.id.alertsFrequency));
        phoneField = ((EditText) findViewById(R.id.smsNumber));
        afterViews();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        afterSetContentView_();
    }

    public static AlertsActivity_.IntentBuilder_ intent(Context context) {
        return new AlertsActivity_.IntentBuilder_(context);
    }

    /**
     * Holds one Intent aimed at AlertsActivity_; get returns that same instance, so extras put on
     * it go into the Intent that is started.
     */
    public static class IntentBuilder_ {

        private final Intent intent_;

        public IntentBuilder_(Context context) {
            intent_ = new Intent(context, AlertsActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

    }

}
