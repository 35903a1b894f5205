/*
 * Prepares ListViewActivity. restClient is taken from RestClientImpl_ before the base onCreate,
 * and list_view becomes the content. After that, the rest client and then the activity finish the
 * setup that needs views. intent builds the Intent that starts this subclass.
 */
package com.fenratix;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenratix.rest.RestClientImpl_;

public final class ListViewActivity_
    extends ListViewActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_view);
    }

    private void init_(Bundle savedInstanceState) {
        restClient = RestClientImpl_.getInstance_(this);
    }

    private void afterSetContentView_() {
        ((RestClientImpl_) restClient).afterSetContentView_();
        afterViews();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        afterSetContentView_();
    }

    public static ListViewActivity_.IntentBuilder_ intent(Context context) {
        return new ListViewActivity_.IntentBuilder_(context);
    }

    public static class IntentBuilder_ {

        private final Intent intent_;

        public IntentBuilder_(Context context) {
            intent_ = new Intent(context, ListViewActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

    }

}
