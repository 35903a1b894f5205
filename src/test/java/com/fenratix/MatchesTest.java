/*
 * Tests the Matches tab and the screens around it (match preferences, job alerts, the locale path)
 * against the JobServiceStub server. Most tests use a logged-in user whose preferences savePrefs
 * writes to both the server and the local MatchesPrefs_. Visibility of R.id.listContainer serves
 * as the sign that a screen's load has finished. Tests set jobservice.url to CLOSED_PORT to make
 * requests fail, then restore the server's url. PlacesGeocoder replaces the platform Geocoder
 * where a test asks for it, and its static places list decides whether geocoding succeeds. The
 * counts and ids asserted, such as 17 matches near Boston, are what the server returns for the
 * preferences saved.
 */
package com.fenratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.ListAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenratix.loaders.JobsEndlessAdapter;
import com.fenratix.rest.Industry;
import com.fenratix.rest.JobPosting;
import com.fenratix.rest.RestClientImpl;
import com.fenratix.rest.UserPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The Matches tab, match preferences, job alerts and the locale path, from the main screen. */
public class MatchesTest extends AppTestBase {

	/**
	 * Port 1 on localhost. With jobservice.url set here, the app's requests fail, which the
	 * error-path tests rely on.
	 */
	private static final String CLOSED_PORT = "http://127.0.0.1:1/";

	@Test
	public void matchesTabAsksForALoginThenPagesOpensPostingsAndReloadsWhenStale() {
		ActionBarTabs main = startApp();
		// Before login, tab 1 holds LoginNoticeFragment, whose first child is a text that opens
		// AuthActivity_ when tapped.
		main.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		Fragment notice = main.getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertTrue(notice instanceof LoginNoticeFragment);
		TextView tap = (TextView) ((ViewGroup) notice.getView()).getChildAt(0);
		assertEquals(main.getString(R.string.login_required), tap.getText().toString());
		assertTrue(tap.performClick());
		assertEquals(AuthActivity_.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The user logs in and saves preferences outside the screen. Pausing and resuming main, as
		// returning from another screen does, makes it pick up the login.
		logIn();
		savePrefs("", "", "", "Boston, MA");
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
		MatchesResultFragment matches = showMatches(main);
		// The total is split across two views: the count, and the rest of the sentence with a
		// leading space.
		assertEquals("17", text(main, R.id.total));
		assertEquals(" jobs near Boston, MA", text(main, R.id.totalText));
		ListView list = (ListView) main.findViewById(android.R.id.list);
		JobsEndlessAdapter adapter = (JobsEndlessAdapter) matches.getListAdapter();
		// Asking for row 15 triggers the next page, after which the adapter holds 17 rows.
		adapter.getView(15, null, list);
		waitFor("the next page", () -> adapter.getCount() == 17);
		// Ids do not follow positions: row 16 holds the posting with id "2"'s successor "19".
		assertEquals("19", ((JobPosting) adapter.getItem(16)).getId());

		// Clicking row 1 opens JobDetailActivity_ with the posting as a parcelable extra keyed by
		// its class name; row 1 holds id "2".
		list.performItemClick(adapter.getView(1, null, list), 1, 1);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(JobDetailActivity_.class.getName(), detail.getComponent().getClassName());
		assertEquals("2", ((JobPosting) detail.getParcelableExtra(JobPosting.class.getName())).getId());

		// A preferences load (here the alerts screen's) marks the matches stale: the tab reloads.
		savePrefs("", "", "", "Chicago, IL");
		clickMenu(main, R.id.menu_alerts);
		Activity alerts = startNext(main);
		waitFor("the alerts", () -> shown(alerts, R.id.listContainer));
		MatchesPrefs_ prefs = new MatchesPrefs_(main);
		// Loading the alerts screen has set the needRefresh flag.
		assertTrue(prefs.needRefresh().get());
		// Leaving the tab and coming back reloads the matches and clears the flag; Chicago gives
		// 2.
		main.getSupportActionBar().setSelectedNavigationItem(0);
		showMatches(main);
		assertFalse(prefs.needRefresh().get());
		assertEquals("2", text(main, R.id.total));
		assertEquals(" jobs near Chicago, IL", text(main, R.id.totalText));
	}

	@Test
	public void turningTheDeviceKeepsTheMatchesTabAndItsMatches() {
		logIn();
		savePrefs("", "", "", "Boston, MA");
		// The controller is kept so the activity can be recreated later.
		ActivityController<ActionBarTabs> controller = Robolectric.buildActivity(ActionBarTabs.class).setup();
		MatchesResultFragment before = showMatches(controller.get());
		// Only the next-page request fails, and it shows a toast.
		System.setProperty("jobservice.url", CLOSED_PORT); // the next page fails
		before.getListAdapter().getView(15, null, (ListView) controller.get().findViewById(android.R.id.list));
		waitFor("the failure", () -> ShadowToast.shownToastCount() > 0);
		System.setProperty("jobservice.url", server.url());
		// Recreating simulates turning the device: tab index 1 and its fragment survive, and the
		// matches load again with 17 results.
		ActionBarTabs main = controller.recreate().get();
		idle();
		assertEquals(1, main.getSupportActionBar().getSelectedNavigationIndex());
		assertTrue(main.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof MatchesResultFragment);
		waitFor("the matches", () -> shown(main, R.id.listContainer));
		assertEquals("17", text(main, R.id.total));
		// The failed page is asked for again.
		ListAdapter adapter = ((MatchesResultFragment) main.getSupportFragmentManager().findFragmentById(android.R.id.content)).getListAdapter();
		// Row 15 of the new adapter again triggers the page that failed before the turn.
		adapter.getView(15, null, (ListView) main.findViewById(android.R.id.list));
		waitFor("the next page", () -> adapter.getCount() == 17);
		assertEquals("19", ((JobPosting) adapter.getItem(16)).getId());
	}

	/** Robolectric's ShadowGeocoder answers per instance; this one answers any Geocoder the app builds. */
	@Implements(Geocoder.class)
	public static class PlacesGeocoder {
		/**
		 * When null, every lookup throws IOException; otherwise it answers with these places.
		 */
		static List<Address> places;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
			if (places == null)
				throw new IOException("no network");
			// Returns at most maxResults places; with one place and maxResults 1, that place.
			return places.subList(0, Math.min(maxResults, places.size()));
		}
	}

	@Test
	@Config(shadows = PlacesGeocoder.class)
	public void matchPreferencesLoadSuggestFetchTheLocationAndSave() {
		String email = logIn();
		// The company "Beacon" fills the company field.
		savePrefs("Nurse", "health", "Beacon", "Boston, MA");
		ActionBarTabs main = startApp();
		showMatches(main);
		clickMenu(main, R.id.menu_prefs);
		// The preferences screen is started for a result, so this intent is kept to deliver the
		// result back later.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		MatchesPrefsActivity prefs = launch(intent);
		waitFor("the preferences", () -> shown(prefs, R.id.listContainer));
		Spinner spinner = (Spinner) prefs.findViewById(R.id.industry_name);
		// "Any" comes first, then the industries; the items are read through each one's toString.
		assertEquals(Arrays.asList("Any", "Education", "Finance", "Healthcare", "Hospitality & Food Service",
				"Information Technology", "Retail", "Transportation & Logistics"), items(spinner.getAdapter()));
		// The industry is selected by its value "health", while its label is "Healthcare".
		assertEquals("health", ((Industry) spinner.getSelectedItem()).getValue());
		assertEquals(Arrays.asList("Nurse", "Boston, MA", "Beacon"),
				Arrays.asList(text(prefs, R.id.role_name), text(prefs, R.id.location), text(prefs, R.id.company)));

		AutoCompleteTextView role = (AutoCompleteTextView) prefs.findViewById(R.id.role_name);
		role.setText("Nur");
		ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
		// 700 ms after the text is set, the field has no suggestion adapter yet. suggestions()
		// then lets more time pass and waits for them.
		assertNull(role.getAdapter());
		assertEquals(Arrays.asList("Nurse", "Registered Nurse", "Nurse Practitioner"), suggestions(prefs, R.id.role_name));
		type(prefs, R.id.location, "Bos");
		assertEquals(Arrays.asList("Boston, MA", "Boston Heights, OH"), suggestions(prefs, R.id.location));

		Address place = new Address(Locale.US);
		place.setLocality("Cambridge");
		place.setAdminArea("MA");
		// The geocoder will answer with Cambridge, MA.
		PlacesGeocoder.places = Arrays.asList(place);
		click(prefs, R.id.fetchButton);
		// Fetching clears the field while it waits for a fix.
		assertEquals("", text(prefs, R.id.location));
		// A simulated GPS fix is geocoded into "locality, admin area".
		android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(42.37);
		fix.setLongitude(-71.11);
		shadowOf(prefs.getSystemService(LocationManager.class)).simulateLocation(fix);
		waitFor("the place", () -> "Cambridge, MA".equals(text(prefs, R.id.location)));
		// The field is emptied so the next fetch can be seen filling it again.
		type(prefs, R.id.location, "");
		click(prefs, R.id.fetchButton); // the last fix is geocoded at once
		assertEquals("Cambridge, MA", text(prefs, R.id.location));
		// A geocoder failure gives the field its text back and says so.
		LocationHelper.lastDeterminedLocation = null;
		PlacesGeocoder.places = null;
		type(prefs, R.id.location, "Somerville");
		click(prefs, R.id.fetchButton);
		// The new fix reaches a geocoder that throws. The field gets "Somerville" back and a
		// request_timeout toast appears.
		fix.setLatitude(42.39);
		shadowOf(prefs.getSystemService(LocationManager.class)).simulateLocation(fix);
		waitFor("the text back", () -> "Somerville".equals(text(prefs, R.id.location)));
		assertEquals(prefs.getString(R.string.request_timeout), ShadowToast.getTextOfLatestToast());

		role.setText("Developer");
		// Index 5 is "Information Technology" in the list above, and it is saved as "it".
		spinner.setSelection(5);
		type(prefs, R.id.location, "Boston, MA");
		type(prefs, R.id.company, "");
		assertTrue(prefs.findViewById(R.id.done).performClick());
		// The save's progress dialog is added by a transaction, so pending transactions are run
		// before looking for the "dialog" tag.
		prefs.getSupportFragmentManager().executePendingTransactions();
		assertTrue(prefs.getSupportFragmentManager().findFragmentByTag("dialog") != null);
		// The screen finishes when the save succeeds, by then the dialog is gone and the result
		// code is 1.
		waitFor("the save", prefs::isFinishing);
		assertNull(prefs.getSupportFragmentManager().findFragmentByTag("dialog"));
		assertEquals(1, shadowOf(prefs).getResultCode());
		assertEquals(prefs.getString(R.string.preferences_update_success), ShadowToast.getTextOfLatestToast());
		Map<String, String> held = server.preferencesOf(email);
		// The empty company is stored as "".
		assertEquals(Arrays.asList("Developer", "it", "", "Boston, MA"),
				Arrays.asList(held.get("role"), held.get("industry"), held.get("company"), held.get("location")));

		// Delivering result 1 to main with the original intent reloads the matches, giving 3
		// Developer jobs.
		shadowOf(main).receiveResult(intent, 1, null);
		waitFor("the reload", () -> "3".equals(text(main, R.id.total)));
		// With a role and an industry set, the total text names both.
		assertEquals("Developer jobs in Information Technology near Boston, MA", text(main, R.id.totalText));
	}

	@Test
	public void matchPreferencesShowAfterAFailedLoadAndKeepEditsOnATurn() {
		logIn();
		savePrefs("Nurse", "health", "Beacon", "Boston, MA");
		// With no industries cached, they are requested, and the request fails on the closed port.
		Industry.INDUSTRIES = null; // none cached: the industries are asked for
		System.setProperty("jobservice.url", CLOSED_PORT);
		MatchesPrefsActivity failed = launch(MatchesPrefsActivity_.intent(RuntimeEnvironment.getApplication()).get());
		// The form shows even after the failed load, filled from the locally saved role.
		waitFor("the form", () -> shown(failed, R.id.listContainer));
		assertEquals("Nurse", text(failed, R.id.role_name));

		System.setProperty("jobservice.url", server.url());
		ActivityController<MatchesPrefsActivity_> controller = Robolectric.buildActivity(MatchesPrefsActivity_.class).setup();
		waitFor("the preferences", () -> shown(controller.get(), R.id.listContainer));
		// Edits made before recreating: a role, a company, and industry index 2, "Finance".
		type(controller.get(), R.id.role_name, "Chef");
		type(controller.get(), R.id.company, "Harbor");
		((Spinner) controller.get().findViewById(R.id.industry_name)).setSelection(2);
		MatchesPrefsActivity turned = controller.recreate().get();
		waitFor("the preferences", () -> shown(turned, R.id.listContainer));
		// The typed role and company and the selected industry all survive the recreation.
		assertEquals(Arrays.asList("Chef", "Harbor", "Finance"), Arrays.asList(text(turned, R.id.role_name),
				text(turned, R.id.company), ((Spinner) turned.findViewById(R.id.industry_name)).getSelectedItem().toString()));
	}

	@Test
	public void justSignedUpKeepsTheFormAndAFailedSaveStays() {
		String email = logIn();
		savePrefs("Nurse", "health", "", "Boston, MA");
		ActionBarTabs main = startApp();
		// Clears every local match preference.
		new MatchesPrefs_(main).edit().clear().apply(); // a new user has nothing saved here
		MatchesPrefsActivity prefs = launch(MatchesPrefsActivity_.intent(main).get()
				.putExtra(MatchesPrefsFragment.JUST_SIGNED_UP_EXTRA, true));
		// With JUST_SIGNED_UP_EXTRA the form shows at once.
		assertTrue(shown(prefs, R.id.listContainer));
		Spinner spinner = (Spinner) prefs.findViewById(R.id.industry_name);
		// The spinner fills with the 8 entries listed in the earlier test.
		waitFor("the industries", () -> spinner.getAdapter().getCount() == 8);
		assertEquals("", text(prefs, R.id.role_name));
		// Loader 1 never starts, so the role stays empty although the server holds "Nurse".
		assertNull(prefs.getSupportFragmentManager().findFragmentById(R.id.prefsFragment).getLoaderManager().getLoader(1));

		type(prefs, R.id.role_name, "Cashier");
		// Index 6 is "Retail", saved as "retail".
		spinner.setSelection(6);
		// With a stale token, the save fails with a request_timeout toast, the dialog goes away
		// and the screen stays open.
		prefs.getSharedPreferences("com.fenratix.APP_PREFERENCES", Context.MODE_PRIVATE).edit()
				.putString("userToken", "stale-token").commit();
		doneKey(prefs);
		waitFor("the failure", () -> ShadowToast.shownToastCount() > 0 && prefs.getSupportFragmentManager().findFragmentByTag("dialog") == null);
		assertEquals(prefs.getString(R.string.request_timeout), ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.isFinishing());
		// The local copy holds "Cashier" even though the server save failed.
		assertEquals("Cashier", new MatchesPrefs_(prefs).what().get());

		// A new login gives a valid token, so a second Done saves and finishes with result 1.
		LoginManager.getInstance().login(email, "secret");
		doneKey(prefs);
		waitFor("the save", prefs::isFinishing);
		assertEquals(1, shadowOf(prefs).getResultCode());
		assertEquals(Arrays.asList("Cashier", "retail"),
				Arrays.asList(server.preferencesOf(email).get("role"), server.preferencesOf(email).get("industry")));
	}

	@Test
	public void jobAlertsLoadToggleAndSaveOnLeaving() {
		String email = logIn();
		UserPreferences saved = new UserPreferences();
		saved.setWantsSmsJobAlerts(true);
		saved.setSmsPhoneNumber("6175550123");
		saved.setJobAlertFrequency("daily");
		// Sets the alert fields on the server for the user.
		new RestClientImpl().updatePreferences(saved, false, true);
		System.setProperty("jobservice.url", CLOSED_PORT); // leaving after a failed load sends nothing
		AlertsActivity failed = launch(AlertsActivity_.intent(RuntimeEnvironment.getApplication()).get());
		waitFor("the failed load", () -> shown(failed, R.id.listContainer));
		System.setProperty("jobservice.url", server.url());
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(failed);
		// Leaving after the failed load starts no save: loader 1 is absent.
		assertNull(failed.getSupportLoaderManager().getLoader(1));
		ActionBarTabs main = startApp();
		showMatches(main);
		clickMenu(main, R.id.menu_alerts);
		AlertsActivity alerts = (AlertsActivity) startNext(main);
		waitFor("the alerts", () -> shown(alerts, R.id.listContainer));
		CompoundButton sms = (CompoundButton) alerts.findViewById(R.id.pushNotifications);
		CompoundButton byEmail = (CompoundButton) alerts.findViewById(R.id.emailJobAlerts);
		Spinner frequency = (Spinner) alerts.findViewById(R.id.alertsFrequency);
		assertTrue(sms.isChecked() && !byEmail.isChecked());
		// Non-digits are stripped because the field shows the number formatted.
		assertEquals("6175550123", text(alerts, R.id.smsNumber).replaceAll("\\D", ""));
		assertEquals(alerts.getString(R.string.alerts_frequency_daily), frequency.getSelectedItem().toString());
		assertTrue(shown(alerts, R.id.phoneNotificationsGroup));
		// The SMS switch hides the phone group and shows it again.
		sms.performClick();
		assertFalse(shown(alerts, R.id.phoneNotificationsGroup));
		sms.performClick();
		assertTrue(shown(alerts, R.id.phoneNotificationsGroup));

		byEmail.performClick();
		type(alerts, R.id.smsNumber, "6175550199");
		// Index 2 is the weekly frequency, which the wait below expects on the server.
		frequency.setSelection(2);
		// Pausing, as leaving the screen does, sends the alerts; the test waits on the server's
		// copy.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(alerts);
		waitFor("the saved alerts", () -> "weekly".equals(server.preferencesOf(email).get("job_alert_frequency")));
		Map<String, String> held = server.preferencesOf(email);
		// Email alerts are now on as well, with the new number.
		assertEquals(Arrays.asList("true", "true", "6175550199"), Arrays.asList(held.get("wants_sms_job_alerts"),
				held.get("wants_email_job_alerts"), held.get("sms_phone_number").replaceAll("\\D", "")));
	}

	@Test
	@Config(qualifiers = "es-rPR")
	public void aNonEnglishLocaleCallsTheEsPrPath() {
		// The es-PR locale sets HOST_POSTFIX to "es_pr".
		assertEquals("es_pr", Application.HOST_POSTFIX);
		logIn();
		ActionBarTabs main = startApp();
		showMatches(main);
		clickMenu(main, R.id.menu_prefs);
		MatchesPrefsActivity prefs = (MatchesPrefsActivity) startNext(main);
		waitFor("the preferences", () -> shown(prefs, R.id.listContainer));
		type(prefs, R.id.role_name, "Nur");
		assertEquals(3, suggestions(prefs, R.id.role_name).size());
		// requested looks for the path in RestClient's log messages.
		assertTrue(requested("/es_pr/roles"));

		// Switching the qualifiers and passing the new configuration to the app changes
		// HOST_POSTFIX to "en" for later requests.
		RuntimeEnvironment.setQualifiers("en-rUS");
		Application app = (Application) RuntimeEnvironment.getApplication();
		app.onConfigurationChanged(app.getResources().getConfiguration());
		assertEquals("en", Application.HOST_POSTFIX);
		type(prefs, R.id.role_name, "Cash");
		assertEquals(Arrays.asList("Cashier"), suggestions(prefs, R.id.role_name));
		assertTrue(requested("/en/roles"));
	}

	/**
	 * Selects tab 1, checks that its fragment is MatchesResultFragment and waits until its list
	 * has loaded.
	 */
	private static MatchesResultFragment showMatches(ActionBarTabs main) {
		main.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		Fragment fragment = main.getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertTrue(fragment instanceof MatchesResultFragment);
		waitFor("the matches", () -> shown(main, R.id.listContainer));
		return (MatchesResultFragment) fragment;
	}

	/** The logged-in user's match preferences, on the server and copied locally as a login does. */
	private static void savePrefs(String role, String industry, String company, String location) {
		UserPreferences prefs = new UserPreferences();
		prefs.setRole(role);
		prefs.setIndustry(industry);
		prefs.setCompany(company);
		prefs.setLocation(location);
		// The server copy is written first, then the same values go to the local MatchesPrefs_.
		new RestClientImpl().updatePreferences(prefs, true, false);
		new MatchesPrefs_(RuntimeEnvironment.getApplication()).edit().what().put(role).where().put(location)
				.industry().put(industry).company().put(company).apply();
	}

	private static List<String> suggestions(Activity activity, int id) {
		AutoCompleteTextView field = activity.findViewById(id);
		// Lets 750 ms pass, then waits until the first suggestion contains the field's text,
		// ignoring case. This keeps suggestions for earlier text from being taken.
		ShadowLooper.idleMainLooper(750, TimeUnit.MILLISECONDS);
		waitFor("suggestions", () -> field.getAdapter() != null && field.getAdapter().getCount() > 0
				&& field.getAdapter().getItem(0).toString().toLowerCase().contains(field.getText().toString().toLowerCase()));
		return items(field.getAdapter());
	}

	private static List<String> items(Adapter adapter) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			items.add(adapter.getItem(i).toString());
		}
		return items;
	}

	private static boolean requested(String path) {
		// True when any RestClient log message contains the path.
		return ShadowLog.getLogsForTag("RestClient").stream().anyMatch(log -> log.msg.contains(path));
	}

	private static void doneKey(Activity prefs) {
		// Done on the location field submits the form.
		prefs.<TextView>findViewById(R.id.location).onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
	}

	/**
	 * Only VISIBLE counts; INVISIBLE and GONE both give false.
	 */
	private static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static void type(Activity activity, int id, String text) {
		activity.<TextView>findViewById(id).setText(text);
	}

	private static String text(Activity activity, int id) {
		return activity.<TextView>findViewById(id).getText().toString();
	}

	private static void click(Activity activity, int id) {
		assertTrue(activity.findViewById(id).performClick());
		idle();
	}
}
