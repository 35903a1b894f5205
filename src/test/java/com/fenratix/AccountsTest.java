/*
 * Runs the account flows through the real screens against the JobServiceStub server that
 * AppTestBase starts. Most tests start from the main screen and pick a menu item. open then
 * launches the AuthActivity_ that the item started, with its intent. The test types into the
 * fields, clicks the buttons and reads the alert that AuthActivity shows. Assertions cover both
 * the UI (alert texts, fragment tags, menu items, toasts) and app state: LoginManager's login,
 * preferences fetched through RestClientImpl, and the local MatchesPrefs_. Each helper idles the
 * main looper after acting, so loaders and dialogs settle before the next step.
 */
package com.fenratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.fenratix.rest.RestClientImpl;
import com.fenratix.rest.UserPreferences;
import com.fenratix.views.AlertDialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Sign up, log in, password reset, sign out and a stale token, from the main screen's menu. */
public class AccountsTest extends AppTestBase {

	@Test
	public void signUpLogsInAndOpensMatchPreferences() {
		ActionBarTabs main = startApp();
		AuthActivity auth = open(main, R.id.menu_sign_up).get();
		String email = newEmail();
		fillSignUp(auth, "Ann", email, "pass1", "pass1");
		click(auth, R.id.signUp);
		// The screen closes once the sign-up request succeeds.
		waitFor("the screen to close", auth::isFinishing);
		Intent next = shadowOf(auth).getNextStartedActivity();
		// The next screen is match preferences, flagged as reached straight after sign-up.
		assertEquals(MatchesPrefsActivity_.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("justSignedUp", false));
		// The preferences read with the new login carry the new email, so sign-up also logged the
		// user in.
		assertEquals(email, new RestClientImpl().getPreferences().getEmail());
	}

	@Test
	public void signUpErrorsAlert() {
		AuthActivity auth = open(startApp(), R.id.menu_sign_up).get();
		String email = newEmail();
		fillSignUp(auth, "", email, "pass1", "pass1");
		click(auth, R.id.signUp);
		assertEquals(auth.getString(R.string.all_required), alertMessage(auth));
		// Loader 1 is absent, so validation failed before any request went to the server.
		assertNull(signUpFragment(auth).getLoaderManager().getLoader(1));

		fillSignUp(auth, "Ann", email, "pass1", "pass2");
		click(auth, R.id.signUp);
		assertEquals(auth.getString(R.string.password_confirmation_missmatch), alertMessage(auth));
		assertNull(signUpFragment(auth).getLoaderManager().getLoader(1));

		// The email now exists on the server, so the same valid form fails on the server side.
		server.addUser(email, "other");
		fillSignUp(auth, "Ann", email, "pass1", "pass1");
		click(auth, R.id.signUp);
		assertEquals(auth.getString(R.string.user_with_the_same_fields_is_already_exists), alertMessage(auth));

		// The email is malformed. It is sent with the keyboard's Done action on the last field,
		// not the button, which covers that path too.
		fillSignUp(auth, "Ann", "ann.example.com", "pass1", "pass1");
		((TextView) auth.findViewById(R.id.passwordConfirmationField)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(auth.getString(R.string.some_of_entered_fields_are_incorrect), alertMessage(auth));
		// After all these failures the screen stays open and nobody is logged in.
		assertFalse(auth.isFinishing());
		assertFalse(LoginManager.getInstance().isLoggedIn());
	}

	@Test
	public void logInKeepsTokenAndCopiesServerPreferences() throws Exception {
		// Sets up a user whose server preferences hold a role, an industry and a location, then
		// logs out so the test starts signed out.
		String email = newEmail();
		server.addUser(email, "secret");
		LoginManager.getInstance().login(email, "secret");
		UserPreferences prefs = new UserPreferences();
		prefs.setRole("Nurse");
		prefs.setIndustry("health");
		prefs.setLocation("Boston, MA");
		new RestClientImpl().updatePreferences(prefs, true, false);
		LoginManager.getInstance().logout();

		ActionBarTabs main = startApp();
		ActivityController<AuthActivity_> first = open(main, R.id.menu_sign_in);
		AuthActivity auth = first.get();
		type(auth, R.id.emailView, email);
		type(auth, R.id.passwordView, "wrong");
		((TextView) auth.findViewById(R.id.passwordView)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(auth.getString(R.string.login_failed), alertMessage(auth));
		assertFalse(LoginManager.getInstance().isLoggedIn());
		// The first screen is fully destroyed, so the second opening is a new activity that reads
		// only what was stored.
		first.pause().stop().destroy();

		auth = open(main, R.id.menu_sign_in).get();
		assertEquals(email, text(auth, R.id.emailView));
		assertEquals("", text(auth, R.id.passwordView)); // the email is kept, the password is not
		// The password is kept neither in the field nor in LoginPrefs.
		assertFalse(auth.getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE).contains("password"));
		type(auth, R.id.passwordView, "secret");
		click(auth, R.id.loginView);
		waitFor("the screen to close", auth::isFinishing);
		assertEquals(email, new RestClientImpl().getPreferences().getEmail());
		// A login copies the server's match preferences into the local MatchesPrefs_.
		MatchesPrefs_ matchesPrefs = new MatchesPrefs_(auth);
		assertEquals("Nurse", matchesPrefs.what().get());
		assertEquals("health", matchesPrefs.industry().get());
		assertEquals("Boston, MA", matchesPrefs.where().get());
	}

	@Test
	public void passwordResetFromTheLoginForm() {
		AuthActivity auth = open(startApp(), R.id.menu_sign_in).get();
		click(auth, R.id.resetPasswordButton);
		// The reset button swaps in the fragment tagged "forgot".
		assertEquals("forgot", currentFragment(auth).getTag());
		// A blank-only email counts as empty, and loader 0 absent shows that no request started.
		type(auth, android.R.id.edit, " ");
		click(auth, R.id.forgot);
		assertEquals(auth.getString(R.string.empty_email), alertMessage(auth));
		assertNull(currentFragment(auth).getLoaderManager().getLoader(0));

		String email = newEmail();
		type(auth, android.R.id.edit, email);
		click(auth, R.id.forgot);
		// The email is unknown to the server, so the reset fails with the sign_up_fail text.
		assertEquals(auth.getString(R.string.sign_up_fail), alertMessage(auth));

		server.addUser(email, "secret");
		// The field still holds the same email, which is now registered.
		click(auth, R.id.forgot);
		// The success alert ends with the email, and the form returns to the login fragment with
		// that email filled in.
		assertEquals(auth.getString(R.string.reset_password_success) + " " + email, alertMessage(auth));
		assertEquals("login", currentFragment(auth).getTag());
		assertEquals(email, text(auth, R.id.emailView));
	}

	@Test
	public void signOutFromTheMainScreen() {
		logIn();
		ActionBarTabs main = startApp();
		// Navigation item 1 is the matches tab; with a user logged in it holds
		// MatchesResultFragment.
		main.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof MatchesResultFragment);
		clickMenu(main, R.id.menu_sign_out);
		// Sign-out takes effect in the running activity: the menu swaps its items and the tab's
		// content becomes LoginNoticeFragment.
		assertFalse(LoginManager.getInstance().isLoggedIn());
		assertNull(optionsMenu(main).findItem(R.id.menu_sign_out));
		assertNotNull(optionsMenu(main).findItem(R.id.menu_sign_in));
		assertTrue(main.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof LoginNoticeFragment);
	}

	@Test
	public void aStaleTokenSignsTheUserOut() {
		logIn();
		ActionBarTabs main = startApp();
		// Replaces the stored token with one the server does not accept.
		main.getSharedPreferences("com.fenratix.APP_PREFERENCES", Context.MODE_PRIVATE).edit()
				.putString("userToken", "stale-token").commit();
		main.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		waitFor("the matches error", () -> ShadowToast.shownToastCount() > 0);
		// A failed matches load only shows a toast; it does not sign the user out.
		assertTrue(LoginManager.getInstance().isLoggedIn());
		// The toast count is taken here so the check below counts only the toasts that follow.
		int toasts = ShadowToast.shownToastCount();
		clickMenu(main, R.id.menu_prefs);
		startNext(main);
		// Opening the preferences screen with the stale token signs the user out.
		waitFor("the sign out", () -> !LoginManager.getInstance().isLoggedIn());
		// Exactly one more toast appears, with the request_timeout text.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(main.getString(R.string.request_timeout), ShadowToast.getTextOfLatestToast());
	}

	/** Opens AuthActivity_ from the main screen's menu as the app starts it. */
	private ActivityController<AuthActivity_> open(ActionBarTabs main, int menuItem) {
		// Fails unless the menu item started AuthActivity_. The activity is built with that intent
		// so its extras arrive, and setup runs it through create, start and resume.
		clickMenu(main, menuItem);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(AuthActivity_.class.getName(), intent.getComponent().getClassName());
		ActivityController<AuthActivity_> controller = Robolectric.buildActivity(AuthActivity_.class, intent).setup();
		idle();
		return controller;
	}

	private static Fragment currentFragment(AuthActivity auth) {
		return auth.getSupportFragmentManager().findFragmentById(R.id.fragment);
	}

	private static Fragment signUpFragment(AuthActivity auth) {
		// Fails unless the current fragment is the sign-up form.
		Fragment fragment = currentFragment(auth);
		assertEquals("signup", fragment.getTag());
		return fragment;
	}

	/**
	 * The last name is fixed; only the fields under test vary.
	 */
	private static void fillSignUp(AuthActivity auth, String firstName, String email, String password, String confirmation) {
		type(auth, R.id.firstNameField, firstName);
		type(auth, R.id.lastNameField, "Smith");
		type(auth, R.id.emailField, email);
		type(auth, R.id.passwordField, password);
		type(auth, R.id.passwordConfirmationField, confirmation);
	}

	private static void type(AuthActivity auth, int id, String text) {
		((TextView) auth.findViewById(id)).setText(text);
	}

	private static String text(AuthActivity auth, int id) {
		return ((TextView) auth.findViewById(id)).getText().toString();
	}

	private static void click(AuthActivity auth, int id) {
		View view = auth.findViewById(id);
		// performClick returns true only when a click listener ran, so a button without a handler
		// fails the test.
		assertTrue(view.performClick());
		idle();
	}

	/** Waits for the alert AuthActivity shows, presses its OK and returns its message. */
	private static String alertMessage(AuthActivity auth) {
		// Waits because the alert can come from a loader result; the dialog carries the tag
		// "dialog".
		waitFor("an alert", () -> auth.getSupportFragmentManager().findFragmentByTag("dialog") instanceof AlertDialogFragment);
		DialogFragment fragment = (DialogFragment) auth.getSupportFragmentManager().findFragmentByTag("dialog");
		AlertDialog dialog = (AlertDialog) fragment.getDialog();
		assertTrue(dialog.isShowing());
		String message = shadowOf(dialog).getMessage().toString();
		// Pressing OK has to remove the fragment. Otherwise the next alertMessage call would find
		// this old alert instead of waiting for a new one.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(auth.getSupportFragmentManager().findFragmentByTag("dialog"));
		return message;
	}
}
