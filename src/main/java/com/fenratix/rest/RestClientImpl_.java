/*
 * Subclass of RestClientImpl that also keeps an Android Context; instances come only from
 * getInstance_, and rebind replaces the context. findViewById expects that context to be an
 * Activity.
 */
package com.fenratix.rest;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class RestClientImpl_ extends RestClientImpl
{
    private Context context_;

    private RestClientImpl_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
        } else {
        }
    }

    public View findViewById(int id) {
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
    }

    /**
     * Returns a new instance on every call.
     */
    public static RestClientImpl_ getInstance_(Context context) {
        return new RestClientImpl_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
