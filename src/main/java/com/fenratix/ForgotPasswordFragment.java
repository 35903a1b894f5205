/*
 * Password-reset screen that prefills the email from saved login preferences and checks the typed
 * address. It then runs a ForgotAsyncTask through the loader manager while the hosting
 * AuthActivity shows a progress dialog. The loader callbacks close the dialog on error or a null
 * status. On success they store the sent address in the preferences and hand the status to the
 * activity. The fragment must be hosted by AuthActivity, since getAuthActivity casts to it.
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
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;
import com.fenratix.loaders.ThrowableLoader;

import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;

@EFragment(R.layout.forgot)
public class ForgotPasswordFragment extends SherlockFragment {

	@Pref LoginPrefs_ prefs;

	@ViewById(android.R.id.edit) EditText emailField;
	@ViewById Button loginButton;

	@AfterViews void afterViews() {
		emailField.setText(prefs.email().get());
		emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					forgot();
				}
				// Returning false leaves the Done key's default handling in place after the
				// request starts.
				return false;
			}
		});
		loginButton.setOnClickListener(new View.OnClickListener () {
			public void onClick(View v) {
				getAuthActivity().showLogin(true);
			}
		});
	}

	/**
	 * hasText treats whitespace-only input as empty, so "  " shows the empty-email alert and no
	 * request is made.
	 */
	@Click void forgot() {
		String email = emailField.getText().toString();
		if (!StringUtils.hasText(email))
			getAuthActivity().showAlertDialog(getString(R.string.empty_email));
		else
			forgot(email);
	}


	public void forgot(String email) {
		getAuthActivity().showProgressDialog();

		// restartLoader with id 0 drops any earlier request's loader and starts one for this
		// address, so a second tap sends again.
		getLoaderManager().restartLoader(0, null, forgotLoaderCallbacks(email));
	}


	private LoaderManager.LoaderCallbacks<HttpStatus> forgotLoaderCallbacks(final String email) {
		return new LoaderManager.LoaderCallbacks<HttpStatus>() {
			// Set only when this callbacks object creates the loader, and saved to preferences
			// only after a successful result.
			private String sentEmail;

			public void onLoaderReset(Loader<HttpStatus> loader) {}

			public void onLoadFinished(Loader<HttpStatus> loader, HttpStatus data) {
				if (ThrowableLoader.errorProccessing(loader, getActivity()) || data == null) {
					getAuthActivity().hideDialog();
				} else {
					prefs.edit()
					.email().put(sentEmail)
					.apply();
					getAuthActivity().onForgot(data, sentEmail);
				}
			}

			public Loader<HttpStatus> onCreateLoader(int id, Bundle args) {
				sentEmail = email;
				return new ForgotAsyncTask(getActivity(), email);
			}
		};
	}

	public AuthActivity getAuthActivity() {
		return (AuthActivity) getActivity();
	}
}
