/*
 * Prepares MatchesResultFragment, which the Matches tab shows when someone is logged in. The
 * preferences helper is built before the base onCreate, and the view is the base one or the
 * inflated matches_result layout. The two total fields are bound once the view exists, and
 * matches_menu is added to the options menu.
 */
package com.fenratix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

public final class MatchesResultFragment_
    extends MatchesResultFragment
{

    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
        matchesPrefs = new MatchesPrefs_(getActivity());
    }

    private void afterSetContentView_() {
        // Both lookups go through contentView_, which onCreateView sets before onViewCreated calls
        // here.
        totalView = ((TextView) contentView_.findViewById(R.id.total));
        totalTextView = ((TextView) contentView_.findViewById(R.id.totalText));
        afterViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.matches_result, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        afterSetContentView_();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // matches_menu is inflated before the base call, so its items join the host activity's
        // menu alongside the auth or anonymous items.
        inflater.inflate(R.menu.matches_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

}
