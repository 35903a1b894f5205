/*
 * Prepares MatchesPrefsFragment. init_ builds the preferences helper, the two autocomplete tasks
 * and the rest client from the host activity before the base onCreate. onCreateView uses the base
 * class's view or else inflates matches_prefs_fragment. onViewCreated then binds the fields from
 * that view, wires the done button to done and calls afterViews.
 */
package com.fenratix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.fenratix.rest.RestClientImpl_;

public final class MatchesPrefsFragment_
    extends MatchesPrefsFragment
{

    /**
     * Root view returned by onCreateView; every lookup in afterSetContentView_ goes through it.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
        // The fragment is attached before onCreate, so getActivity already returns the host here.
        matchesPrefs = new MatchesPrefs_(getActivity());
        completeLocationTask = AutoCompleteLocationTask_.getInstance_(getActivity());
        completeRoleTask = AutoCompleteRoleTask_.getInstance_(getActivity());
        restClient = RestClientImpl_.getInstance_(getActivity());
    }

    private void afterSetContentView_() {
        rolesEditText = ((AutoCompleteTextView) contentView_.findViewById(R.id.role_name));
        locationEditText = ((AutoCompleteTextView) contentView_.findViewById(R.id.location));
        companyEditText = ((EditText) contentView_.findViewById(R.id.company));
        spinner = ((Spinner) contentView_.findViewById(R.id.industry_name));
        doneButton = ((Button) contentView_.findViewById(R.id.done));
        fetchButton = contentView_.findViewById(R.id.fetchButton);
        // Only the done button gets a listener here; fetchButton is bound as a plain View with
        // none.
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                MatchesPrefsFragment_.this.done();
            }

        });
        afterViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only a null view from the base class falls back to the layout, inflated without
        // attaching because the fragment manager adds it to container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.matches_prefs_fragment, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has returned, so contentView_ is set before the lookups in
        // afterSetContentView_.
        afterSetContentView_();
    }

}
