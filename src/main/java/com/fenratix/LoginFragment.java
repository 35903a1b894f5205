/*
 * Login screen that fills its fields from saved preferences and signs the user in through two
 * loaders run one after the other. login() shows a progress dialog and runs LOGIN_LOADER with
 * LoginAsyncTask. A non-null result starts PREFS_LOADER, whose preferences are copied into
 * matchesPrefs before AuthActivity.onLogin receives the login result. An error from the first
 * loader only hides the dialog. onPause keeps the typed email and drops the stored password, and
 * every navigation step goes through the host, which must be an AuthActivity.
 */
package com.fenratix;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;
import com.fenratix.loaders.ThrowableLoader;
import com.fenratix.rest.UserLogin;
import com.fenratix.rest.UserPreferences;

public class LoginFragment extends SherlockFragment  {

    @ViewById
    TextView emailView;

    @ViewById
    EditText passwordView;

    @ViewById
    Button resetPasswordButton;

    @ViewById
    Button signUpButton;

    @ViewById
    View loginView;

    @Pref
    LoginPrefs_ prefs;

    @Pref
    MatchesPrefs_ matchesPrefs;

    /**
     * Loader ids within this fragment's LoaderManager; the two differ so the preferences load runs
     * as its own loader instead of replacing the login loader.
     */
    private static final int LOGIN_LOADER = 0;

    private static final int PREFS_LOADER = 1;

    @AfterViews
    void afterViews() {
        // Restores the last saved email and password; onPause removes the password entry each time
        // and keeps only the email.
        emailView.setText(prefs.email().get());
        passwordView.setText(prefs.password().get());
        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Pressing Done on the keyboard in the password field submits the form.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    login();
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs.
                return false;
            }
        });
        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // switch fragment to forgot password
                getAuthActivity().showForgotPassword(true);
            }
        });
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // switch to signup fragment
                getAuthActivity().showSignUp(true);
            }
        });
    }

    void login() {
        login(emailView.getText().toString(), passwordView.getText().toString());
    }

    @Override
    public void onPause() {
        // Saves the email as typed and removes the password from preferences before the fragment
        // pauses.
        prefs.edit().
                email().put(emailView.getText().toString()).
                password().remove().
                apply();
        super.onPause();
    }

    public void login(final String email, final String password) {
        getAuthActivity().showProgressDialog();

        // restartLoader discards any earlier login loader, so a new LoginAsyncTask is built with
        // these credentials; they travel in the callbacks' closure because no Bundle is passed.
        getLoaderManager().restartLoader(LOGIN_LOADER, null, loginLoaderCallbacks(email, password));
    }

    private LoaderManager.LoaderCallbacks<UserLogin> loginLoaderCallbacks(final String email,
                                                                          final String password) {
        return new LoaderManager.LoaderCallbacks<UserLogin>() {
            @Override
            public Loader<UserLogin> onCreateLoader(int id, Bundle args) {
                return new LoginAsyncTask(getActivity(), email, password);
            }

            @Override
            public void onLoadFinished(Loader<UserLogin> loader, UserLogin data) {
                // If errorProccessing reports an error for this loader, the flow stops after
                // hiding the progress dialog.
                if (ThrowableLoader.errorProccessing(loader, getActivity())) {
                    getAuthActivity().hideDialog();
                } else {
                    // A successful login loads the user's preferences before onLogin; a null
                    // result goes straight to onLogin with null.
                    if (data != null) {
                        getLoaderManager().restartLoader(PREFS_LOADER, null, prefsLoaderCallbacks(data));
                    } else {
                        getAuthActivity().onLogin(data);
                    }
                }
            }

            @Override
            public void onLoaderReset(Loader<UserLogin> loader) {
            }
        };
    }

    private LoaderManager.LoaderCallbacks<UserPreferences> prefsLoaderCallbacks(final UserLogin data) {

        return new LoaderManager.LoaderCallbacks<UserPreferences>() {
            @Override
            public Loader<UserPreferences> onCreateLoader(int i, Bundle bundle) {
                return new MatchesPrefsAsyncTaskLoader(getActivity());
            }

            @Override
            public void onLoadFinished(Loader<UserPreferences> userPreferencesLoader,
                                       UserPreferences userPreferences) {
                // Role, location and industry become the what, where and industry match
                // preferences, then onLogin gets the login result captured from the first loader.
                matchesPrefs.edit().what().put(userPreferences.getRole())
                        .where().put(userPreferences.getLocation())
                        .industry().put(userPreferences.getIndustry()).apply();
                getAuthActivity().onLogin(data);
            }

            @Override
            public void onLoaderReset(Loader<UserPreferences> userPreferencesLoader) {

            }
        };
    }

    /**
     * Casts the host activity; a host that is not an AuthActivity throws ClassCastException.
     */
    public AuthActivity getAuthActivity(){
        return ((AuthActivity)getActivity());
    }

}
