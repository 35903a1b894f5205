/*
 * Shows the splash layout and, after splashTime milliseconds, finishes itself and opens
 * ActionBarTabs. onPause cancels the pending launch, and a later onResume opens the main screen at
 * once instead of waiting again.
 */
package com.fenratix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class SplashScreen extends Activity {
    protected int splashTime = 2000; // time to display the splash screen in ms

    Handler handler = new Handler();
    private Runnable delayed;
    private boolean shownOnce;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.splash);
        delayed = new Runnable() {
            @Override
            public void run() {
                startMainActivity();
            }
        };
        handler.postDelayed(delayed, splashTime);
    }


    protected void startMainActivity() {
        // Finishing the splash keeps it out of the back stack, so Back from the main screen does
        // not return here.
        finish();
        Intent i = new Intent();
        i.setClass(SplashScreen.this, ActionBarTabs.class);
        startActivity(i);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first onResume follows onCreate while the timer is pending; any later one comes
        // after onPause removed the timer, so the launch must happen here.
        if (shownOnce) {
            startMainActivity();
        } else {
            shownOnce = true;
        }
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(delayed);
        super.onPause();
    }
}
