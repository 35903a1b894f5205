/*
 * Hosts the login, sign-up and password-reset screens in one fragment container, adding each
 * fragment under the tag "login", "signup" or "forgot". The screen to show comes from the saved
 * state, else the intent extra, else login. The current fragment's tag is saved back so the same
 * screen returns after recreation. The fragments report back through onLogin, onSignUp and
 * onForgot, which dismiss the shared dialog and then move on, switch screens or show an error.
 * Every dialog uses the tag "dialog", so hideDialog finds whichever one is showing.
 */
package com.fenratix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.googlecode.androidannotations.annotations.EActivity;
import com.fenratix.rest.UserLogin;
import com.fenratix.views.AlertDialogFragment;
import com.fenratix.views.KeyboardUtils;
import com.fenratix.views.ProgressDialogFragment;

import org.springframework.http.HttpStatus;

@EActivity(R.layout.activity_auth)
public class AuthActivity extends SherlockFragmentActivity implements
		AlertDialogFragment.AlertDialogCallbacks {

	/**
	 * This key is used both for the intent extra and for the saved instance state.
	 */
	public static final String FRAGMENT_EXTRA = "fragment";

	/**
	 * Dialog id that makes the OK button of the done dialog return to the login screen.
	 */
	private static final int GOTO_LOGIN_AFTER_DIALOG = 1;

	/**
	 * Created with the activity on the main thread, so runnables posted from the result callbacks
	 * run on a later turn of that thread.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeABS();
		Fragment fragment = getSupportFragmentManager().findFragmentById(
				R.id.fragment);

		Intent i = getIntent();
		String fragmentType = i.getStringExtra(FRAGMENT_EXTRA);
		// Saved state takes precedence over the intent, so recreation keeps the screen the user
		// moved to.
		if (savedInstanceState != null) {
			fragmentType = savedInstanceState.getString(FRAGMENT_EXTRA);
		}

		String type = "login";

		if (fragmentType != null) {
			type = fragmentType;
		}

		String tag = null;

		if (fragment != null) {
			tag = fragment.getTag();
		}

		// When the container already holds the fragment for this type, as after recreation, only
		// the title is set. Otherwise the fragment is shown, replacing a different one if there is
		// one. An unrecognized type leaves the container unchanged.
		if ("login".equals(type)) {
			if (type.equals(tag)) {
				getSupportActionBar().setTitle(R.string.login);
			} else {
				showLogin(tag != null);
			}
		} else if ("signup".equals(type)) {
			if (type.equals(tag)) {
				getSupportActionBar().setTitle(R.string.signup);
			} else {
				showSignUp(tag != null);
			}
		} else if ("forgot".equals(type)) {
			if (type.equals(tag)) {
				getSupportActionBar().setTitle(R.string.password_reset);
			} else {
				showForgotPassword(tag != null);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Fragment fragment = getSupportFragmentManager().findFragmentById(
				R.id.fragment);
		// The tag is one of the type strings, so onCreate can match it on recreation.
		String fragmentType = fragment.getTag();
		outState.putString(FRAGMENT_EXTRA, fragmentType);
	}

	private Activity getActivity() {
		return this;
	}

	private void initializeABS() {
		final ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void showForgotPassword(boolean replace) {
		Fragment newFragment = Fragment.instantiate(
				getActivity(),
				ForgotPasswordFragment_.class.getName());
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		// Switching from another screen hides the keyboard and slides the new fragment in; a first
		// screen is simply added.
		if (replace) {
			hideKeyboard(getActivity(), findViewById(R.id.fragment));
			ft.setCustomAnimations(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			ft.replace(R.id.fragment, newFragment, "forgot");
		} else {
			ft.add(R.id.fragment, newFragment, "forgot");
		}
		ft.commit();
		getSupportActionBar().setTitle(R.string.forgot_password);
	}

	private void hideKeyboard(Activity context, View view) {
		KeyboardUtils.hideKeyboard(context, view);
	}

	public void showSignUp(boolean replace) {

		Fragment newFragment = Fragment.instantiate(
				getActivity(), SignUpFragment_.class.getName());
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		if (replace) {
			hideKeyboard(getActivity(), findViewById(R.id.fragment));
			ft.setCustomAnimations(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			ft.replace(R.id.fragment, newFragment, "signup");
		} else {
			ft.add(R.id.fragment, newFragment, "signup");
		}
		ft.commit();
		getSupportActionBar().setTitle(R.string.signup);
	}

	public void showLogin(boolean replace) {
		Fragment newFragment = Fragment.instantiate(
				getActivity(), LoginFragment_.class.getName());
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		if (replace) {
			hideKeyboard(getActivity(), findViewById(R.id.fragment));
			ft.setCustomAnimations(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			ft.replace(R.id.fragment, newFragment, "login");
		} else {
			ft.add(R.id.fragment, newFragment, "login");
		}
		ft.commit();
		getSupportActionBar().setTitle(R.string.login);
	}

	public void onSignUp(SignUpResult result) {
		hideDialog();
		if (result.isCreated()) {
			if (!result.isAutoLoggedIn()) {
				Toast.makeText(this,
						getString(R.string.successfully_signed_up),
						Toast.LENGTH_LONG).show();
				// Posting makes the switch to login run after this call returns rather than inside
				// it.
				handler.post(new Runnable() {
					@Override
					public void run() {
						showLogin(true);
					}
				});
			} else {
				// After an auto-login, the activity goes straight to the matches preferences
				// screen with justSignedUp set, then closes itself.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// after account creation we should navigate to job
						// preferences screen
						startActivity(MatchesPrefsActivity_.intent(
								getActivity()).get()
								.putExtra("justSignedUp", true));
						finish();
					}
				});
			}
		} else {
			// Failure messages are checked in order: duplicate user, then invalid fields, then a
			// generic failure.
			if (result.isAlreadyExists()) {
				showAlertDialog(getString(R.string.user_with_the_same_fields_is_already_exists));
			} else if (result.hasIncorrectFields()) {
				showAlertDialog(getString(R.string.some_of_entered_fields_are_incorrect));
			} else {
				showAlertDialog(getString(R.string.sign_up_fail));
			}
		}
	}

	public void onLogin(UserLogin result) {
		hideDialog();
		// A null result counts as a failed login; any other result closes the activity.
		if (result != null) {
			getActivity().finish();
		} else {
			showAlertDialog(getString(R.string.login_failed));
		}
	}

	public void onForgot(HttpStatus data, String email) {
		hideDialog();
		// Only an OK status counts as success; its done dialog leads back to login through
		// onAlertDialogOkClicked.
		if (HttpStatus.OK == data) {
			showDoneDialog(
					getString(R.string.reset_password_success) + " " + email,
					GOTO_LOGIN_AFTER_DIALOG);
		} else {
			showAlertDialog(getString(R.string.sign_up_fail));
		}
	}

	public void showAlertDialog(String message) {
		DialogFragment newFragment = AlertDialogFragment.newInstance(
				R.string.error, message);
		newFragment.show(getSupportFragmentManager(), "dialog");
	}

	public void showDoneDialog(String message, int dialogId) {
		DialogFragment newFragment = AlertDialogFragment.newInstance(
				GOTO_LOGIN_AFTER_DIALOG, R.string.done, message);
		newFragment.show(getSupportFragmentManager(), "dialog");
	}

	public void showProgressDialog() {
		String message = getString(R.string.please_wait);
		DialogFragment newFragment = ProgressDialogFragment
				.newInstance(message);
		newFragment.show(getSupportFragmentManager(), "dialog");
	}

	public void hideDialog() {
		// No dialog may be showing, in which case nothing happens.
		DialogFragment df = (DialogFragment) getSupportFragmentManager()
				.findFragmentByTag("dialog");
		if (df != null) {
			df.dismiss();
		}
	}

	@Override
	public void onAlertDialogOkClicked(int dialogId) {
		if (dialogId == GOTO_LOGIN_AFTER_DIALOG) {
			showLogin(true);
		}
	}

	@Override
	public void onAlertDialogNeutralClicked(int dialogId) {
	}

}
