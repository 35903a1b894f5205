/*
 * Prepares MapViewActivity for the map_view layout. init_ fills the two search tasks and the rest
 * client before the base onCreate. Once the content is set, the map view is bound, each of the
 * three helpers gets its afterSetContentView_ call, and afterViews runs last. intent builds the
 * Intent that starts this subclass.
 */
package com.fenratix;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenratix.rest.RestClientImpl_;
import com.fenratix.views.CustomMapView;

public final class MapViewActivity_
    extends MapViewActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_view);
    }

    private void init_(Bundle savedInstanceState) {
        // Both tasks and restClient are set before super.onCreate. The casts in
        // afterSetContentView_ rely on these concrete types.
        jobsSearchBackgroundTask = MapSearchBackgroundTask_.getInstance_(this);
        matchesSearchBackgroundTask = MatchesSearchBackgroundTask_.getInstance_(this);
        restClient = RestClientImpl_.getInstance_(this);
    }

    private void afterSetContentView_() {
        mapView = ((CustomMapView) findViewById(R.id.mapView));
        ((MapSearchBackgroundTask_) jobsSearchBackgroundTask).afterSetContentView_();
        ((MatchesSearchBackgroundTask_) matchesSearchBackgroundTask).afterSetContentView_();
        ((RestClientImpl_) restClient).afterSetContentView_();
        // Runs after mapView is bound and all three helpers have finished their view setup, so it
        // may use any of them.
        afterViews();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        afterSetContentView_();
    }

    public static MapViewActivity_.IntentBuilder_ intent(Context context) {
        return new MapViewActivity_.IntentBuilder_(context);
    }

    public static class IntentBuilder_ {

        private final Intent intent_;

        public IntentBuilder_(Context context) {
            intent_ = new Intent(context, MapViewActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

    }

}
