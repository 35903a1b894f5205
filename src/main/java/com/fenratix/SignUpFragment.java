/*
 * Sign-up form that checks its fields and then runs SignUpAsyncTask through loader id 1. Progress
 * and outcome are reported through the hosting AuthActivity: a progress dialog while the loader
 * runs, hideDialog on an error or a null result, and onSignUp otherwise. A button switches to the
 * login screen, and the keyboard's Done action on the confirmation field submits the form.
 */
package com.fenratix;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.fenratix.loaders.ThrowableLoader;

import org.springframework.util.StringUtils;

public class SignUpFragment extends SherlockFragment {
    TextView termText;

    EditText firstNameField;

    EditText lastNameField;

    EditText emailField;

    EditText passwordField;

    EditText passwordConfirmationField;

    CheckBox sendUpdatesField;

    Button loginButton;

    void afterViews() {
        // Makes links in the terms text respond to taps.
        termText.setMovementMethod(LinkMovementMethod.getInstance());
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAuthActivity().showLogin(true);
            }
        });
        passwordConfirmationField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    signUp();
                }
                // Returning false lets the default editor action handling run as well after signUp
                // starts.
                return false;
            }
        });
    }

    void signUp() {
        String password = passwordField.getText().toString();
        String passwordConfirmation = passwordConfirmationField.getText().toString();
        // StringUtils.hasText fails on empty or whitespace-only text, and the first failing field
        // shows one alert and stops the sign-up.
        for (EditText requiredField : new EditText[]{firstNameField, lastNameField, emailField, passwordField, passwordConfirmationField}) {
            if (!StringUtils.hasText(requiredField.getText())) {
                getAuthActivity().showAlertDialog(getString(R.string.all_required));
                return;
            }
        }
        // The passwords are compared exactly, without trimming, so "secret" and "secret " count as
        // a mismatch.
        if (passwordConfirmation.length() < 1 || !passwordConfirmation.equals(password)) {
            getAuthActivity().showAlertDialog(getString(R.string.password_confirmation_missmatch));
            return;
        } else {
            signUp(firstNameField.getText().toString(),
                    lastNameField.getText().toString(),
                    emailField.getText().toString(),
                    passwordField.getText().toString(),
                    sendUpdatesField.isChecked());
            return;
        }
    }

    public void signUp(String firstName, String lastName, String email, String password, boolean newsLetter) {
        getAuthActivity().showProgressDialog();
        // restartLoader drops any earlier loader with id 1, so onCreateLoader runs again with this
        // submission's values; initLoader would reuse the earlier loader and its result.
        getLoaderManager().restartLoader(1, null, signupLoaderCallbacks(firstName, lastName, email, password, newsLetter));
    }

    private LoaderManager.LoaderCallbacks<SignUpResult> signupLoaderCallbacks(final String firstName, final String lastName, final String email, final String password, final boolean newsLetter) {
        return new LoaderManager.LoaderCallbacks<SignUpResult>() {
            @Override
            public Loader<SignUpResult> onCreateLoader(int id, Bundle args) {
                return new SignUpAsyncTask(getActivity(), firstName, lastName, email, password, newsLetter);
            }

            @Override
            public void onLoadFinished(Loader<SignUpResult> loader, SignUpResult data) {
                //show alert dialog message if something was wrong
                if (ThrowableLoader.errorProccessing(loader, getActivity())
                        || data == null
                        ) {
                    getAuthActivity().hideDialog();
                    return;
                }
                getAuthActivity().onSignUp(data);
            }

            @Override
            public void onLoaderReset(Loader<SignUpResult> loader) {
                //do nothing
            }
        };
    }

    public AuthActivity getAuthActivity() {
        // Throws ClassCastException if the fragment is hosted by an activity other than
        // AuthActivity.
        return (AuthActivity) getActivity();
    }
}
