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
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.fenratix.loaders.JobsEndlessAdapter;
import com.fenratix.rest.Industry;
import com.fenratix.rest.JobPosting;
import com.fenratix.rest.RestClientImpl;
import com.fenratix.rest.UserPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The Matches tab, match preferences, job alerts and the locale path, from the main screen. */
public class MatchesTest extends AppTestBase {

	@After
	public void forgetFix() {
		LocationHelper.lastDemerminedLocation = null;
	}

	@Test
	public void matchesTabPagesOpensPostingsAndReloadsWhenStale() {
		logIn();
		savePrefs("", "", "", "Boston, MA");
		ActionBarTabs main = startApp();
		MatchesResultFragment matches = showMatches(main);
		assertEquals("17", text(main, R.id.total));
		assertEquals(" jobs near Boston, MA", text(main, R.id.totalText));
		ListView list = (ListView) main.findViewById(android.R.id.list);
		JobsEndlessAdapter adapter = (JobsEndlessAdapter) matches.getListAdapter();
		assertEquals(15, adapter.getWrappedAdapter().getCount());
		adapter.getView(15, null, list);
		waitFor("the next page", () -> adapter.getCount() == 17);
		assertEquals("19", ((JobPosting) adapter.getItem(16)).getId());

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
		assertTrue(prefs.needRefresh().get());
		main.getSupportActionBar().setSelectedNavigationItem(0);
		showMatches(main);
		assertFalse(prefs.needRefresh().get());
		assertEquals("2", text(main, R.id.total));
		assertEquals(" jobs near Chicago, IL", text(main, R.id.totalText));
	}

	@Test
	public void loggedOutTheTabAsksForALoginThenShowsTheMatches() {
		ActionBarTabs main = startApp();
		main.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		Fragment notice = main.getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertTrue(notice instanceof LoginNoticeFragment);
		assertEquals(main.getString(R.string.login_required), ((TextView) notice.getView()).getText().toString());
		assertTrue(notice.getView().performClick());
		assertEquals(AuthActivity_.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		logIn();
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		idle();
		showMatches(main);
		assertEquals("20", text(main, R.id.total));
	}

	@Test
	public void matchPreferencesLoadSuggestFetchTheLocationAndSave() {
		String email = logIn();
		savePrefs("Nurse", "health", "Beacon", "Boston, MA");
		ActionBarTabs main = startApp();
		showMatches(main);
		clickMenu(main, R.id.menu_prefs);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		MatchesPrefsActivity prefs = launch(intent);
		waitFor("the preferences", () -> shown(prefs, R.id.listContainer));
		Spinner spinner = (Spinner) prefs.findViewById(R.id.industry_name);
		assertEquals(Arrays.asList("Any", "Education", "Finance", "Healthcare", "Hospitality & Food Service",
				"Information Technology", "Retail", "Transportation & Logistics"), items(spinner.getAdapter()));
		assertEquals("health", ((Industry) spinner.getSelectedItem()).getValue());
		assertEquals("Nurse", text(prefs, R.id.role_name));
		assertEquals("Boston, MA", text(prefs, R.id.location));
		assertEquals("Beacon", text(prefs, R.id.company));

		TextView role = (TextView) prefs.findViewById(R.id.role_name);
		role.setText("Nur");
		ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
		assertNull(((android.widget.AutoCompleteTextView) role).getAdapter());
		assertEquals(Arrays.asList("Nurse", "Registered Nurse", "Nurse Practitioner"), suggestions(prefs, R.id.role_name));
		((TextView) prefs.findViewById(R.id.location)).setText("Bos");
		assertEquals(Arrays.asList("Boston, MA", "Boston Heights, OH"), suggestions(prefs, R.id.location));

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		Address place = new Address(Locale.US);
		place.setLocality("Cambridge");
		place.setAdminArea("MA");
		shadowOf(new Geocoder(prefs)).setFromLocation(Arrays.asList(place));
		click(prefs, R.id.fetchButton);
		assertEquals("", text(prefs, R.id.location));
		android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(42.37);
		fix.setLongitude(-71.11);
		fix.setTime(System.currentTimeMillis());
		shadowOf(prefs.getSystemService(LocationManager.class)).simulateLocation(fix);
		waitFor("the place", () -> "Cambridge, MA".equals(text(prefs, R.id.location)));
		((TextView) prefs.findViewById(R.id.location)).setText("");
		click(prefs, R.id.fetchButton); // the last fix is geocoded at once
		assertEquals("Cambridge, MA", text(prefs, R.id.location));

		role.setText("Registered Nurse");
		((TextView) prefs.findViewById(R.id.location)).setText("Boston, MA");
		((TextView) prefs.findViewById(R.id.company)).setText("");
		click(prefs, R.id.done);
		assertTrue(prefs.getSupportFragmentManager().findFragmentByTag("dialog") != null);
		waitFor("the save", prefs::isFinishing);
		assertNull(prefs.getSupportFragmentManager().findFragmentByTag("dialog"));
		assertEquals(1, shadowOf(prefs).getResultCode());
		assertEquals(prefs.getString(R.string.preferences_update_success), ShadowToast.getTextOfLatestToast());
		Map<String, String> held = server.preferencesOf(email);
		assertEquals(Arrays.asList("Registered Nurse", "health", "", "Boston, MA"),
				Arrays.asList(held.get("role"), held.get("industry"), held.get("company"), held.get("location")));
		assertEquals("Registered Nurse", new MatchesPrefs_(prefs).what().get());

		shadowOf(main).receiveResult(intent, 1, null);
		waitFor("the reload", () -> "1".equals(text(main, R.id.total)));
		assertEquals("Registered Nurse jobs in Healthcare near Boston, MA", text(main, R.id.totalText));
	}

	@Test
	public void justSignedUpKeepsTheFormAndAFailedSaveStays() {
		String email = logIn();
		savePrefs("Nurse", "health", "", "Boston, MA");
		new MatchesPrefs_(RuntimeEnvironment.getApplication()).edit().what().put("").where().put("").apply();
		ActionBarTabs main = startApp();
		ActivityController<MatchesPrefsActivity_> controller = Robolectric.buildActivity(MatchesPrefsActivity_.class,
				MatchesPrefsActivity_.intent(main).get().putExtra(MatchesPrefsFragment.JUST_SIGNED_UP_EXTRA, true)).setup();
		MatchesPrefsActivity prefs = controller.get();
		assertTrue(shown(prefs, R.id.listContainer));
		Spinner spinner = (Spinner) prefs.findViewById(R.id.industry_name);
		waitFor("the industries", () -> spinner.getAdapter().getCount() == 8);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("", text(prefs, R.id.role_name));
		assertNull(prefs.getSupportFragmentManager().findFragmentById(R.id.prefsFragment).getLoaderManager().getLoader(1));

		((TextView) prefs.findViewById(R.id.role_name)).setText("Cashier");
		spinner.setSelection(6);
		prefs.getSharedPreferences("com.fenratix.APP_PREFERENCES", Context.MODE_PRIVATE).edit()
				.putString("userToken", "stale-token").commit();
		doneKey(prefs);
		waitFor("the failure", () -> ShadowToast.shownToastCount() > 0 && prefs.getSupportFragmentManager().findFragmentByTag("dialog") == null);
		assertEquals(prefs.getString(R.string.request_timeout), ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.isFinishing());
		assertEquals("Cashier", new MatchesPrefs_(prefs).what().get());

		LoginManager.getInstance().login(email, "secret");
		doneKey(prefs);
		waitFor("the save", prefs::isFinishing);
		assertEquals(1, shadowOf(prefs).getResultCode());
		assertEquals("Cashier", server.preferencesOf(email).get("role"));
		assertEquals("retail", server.preferencesOf(email).get("industry"));
	}

	@Test
	public void jobAlertsLoadToggleAndSaveOnLeaving() {
		String email = logIn();
		UserPreferences alertPrefs = new UserPreferences();
		alertPrefs.setWantsSmsJobAlerts(true);
		alertPrefs.setSmsPhoneNumber("6175550123");
		alertPrefs.setJobAlertFrequency("daily");
		new RestClientImpl().updatePreferences(alertPrefs, false, true);
		ActionBarTabs main = startApp();
		showMatches(main);
		clickMenu(main, R.id.menu_alerts);
		Intent intent = shadowOf(main).getNextStartedActivity();
		ActivityController<AlertsActivity_> controller = Robolectric.buildActivity(AlertsActivity_.class, intent).setup();
		AlertsActivity alerts = controller.get();
		waitFor("the alerts", () -> shown(alerts, R.id.listContainer));
		CompoundButton sms = (CompoundButton) alerts.findViewById(R.id.pushNotifications);
		CompoundButton byEmail = (CompoundButton) alerts.findViewById(R.id.emailJobAlerts);
		Spinner frequency = (Spinner) alerts.findViewById(R.id.alertsFrequency);
		assertTrue(sms.isChecked());
		assertFalse(byEmail.isChecked());
		assertEquals("6175550123", text(alerts, R.id.smsNumber).replaceAll("\\D", ""));
		assertEquals(alerts.getString(R.string.alerts_frequency_daily), frequency.getSelectedItem().toString());
		assertTrue(shown(alerts, R.id.phoneNotificationsGroup));
		sms.performClick();
		assertFalse(shown(alerts, R.id.phoneNotificationsGroup));
		sms.performClick();
		assertTrue(shown(alerts, R.id.phoneNotificationsGroup));

		byEmail.performClick();
		((TextView) alerts.findViewById(R.id.smsNumber)).setText("6175550199");
		frequency.setSelection(2);
		controller.pause();
		waitFor("the saved alerts", () -> "weekly".equals(server.preferencesOf(email).get("job_alert_frequency")));
		Map<String, String> held = server.preferencesOf(email);
		assertEquals("true", held.get("wants_sms_job_alerts"));
		assertEquals("true", held.get("wants_email_job_alerts"));
		assertEquals("6175550199", held.get("sms_phone_number").replaceAll("\\D", ""));
	}

	@Test
	public void aNonEnglishLocaleCallsTheEsPrPath() {
		Locale was = Locale.getDefault();
		try {
			Locale.setDefault(new Locale("es", "PR"));
			Application app = (Application) RuntimeEnvironment.getApplication();
			app.onCreate();
			assertEquals("es_pr", Application.HOST_POSTFIX);
			logIn();
			ActionBarTabs main = startApp();
			showMatches(main);
			clickMenu(main, R.id.menu_prefs);
			MatchesPrefsActivity prefs = (MatchesPrefsActivity) startNext(main);
			waitFor("the preferences", () -> shown(prefs, R.id.listContainer));
			((TextView) prefs.findViewById(R.id.role_name)).setText("Nur");
			assertEquals(3, suggestions(prefs, R.id.role_name).size());
			assertTrue(lastLog().contains("/es_pr/roles"));

			Locale.setDefault(Locale.US);
			app.onConfigurationChanged(app.getResources().getConfiguration());
			assertEquals("en", Application.HOST_POSTFIX);
			((TextView) prefs.findViewById(R.id.role_name)).setText("Cash");
			assertEquals(Arrays.asList("Cashier"), suggestions(prefs, R.id.role_name));
			assertTrue(lastLog().contains("/en/roles"));
		} finally {
			Locale.setDefault(was);
		}
	}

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
		new RestClientImpl().updatePreferences(prefs, true, false);
		new MatchesPrefs_(RuntimeEnvironment.getApplication()).edit().what().put(role).where().put(location)
				.industry().put(industry).company().put(company).apply();
	}

	private static List<String> suggestions(Activity activity, int id) {
		android.widget.AutoCompleteTextView field = (android.widget.AutoCompleteTextView) activity.findViewById(id);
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

	private static String lastLog() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("RestClient");
		return logs.get(logs.size() - 1).msg;
	}

	private static void doneKey(Activity prefs) {
		((TextView) prefs.findViewById(R.id.location)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
	}

	private static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void click(Activity activity, int id) {
		assertTrue(activity.findViewById(id).performClick());
		idle();
	}
}
