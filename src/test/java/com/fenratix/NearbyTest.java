/*
 * Drives the nearby list and map screens under Robolectric. Each test starts the app, clicks the
 * main screen's list or map button and, in most tests, feeds a GPS fix at LAT/LNG through the
 * shadow LocationManager. It then waits for the job service to fill the rows or the map's cache.
 * The list tests switch tabs and distances, then reopen the screen to see what is kept. The map
 * tests tap, zoom and drag the MapView with synthetic touch events and read the balloon it adds as
 * a child. Tab 2 needs an account, so tests first meet the account dialog and then log in through
 * logInAsNurse; helpers idle after each action so queued work runs before the next assertion.
 */
package com.fenratix;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.fenratix.loaders.JobsEndlessAdapter;
import com.fenratix.rest.JobPosting;
import com.fenratix.rest.RestClientImpl;
import com.fenratix.rest.UserPreferences;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import jobservice.JobServiceStub;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** The nearby list and map, opened from the main screen's buttons, with fixes from the LocationManager. */
public class NearbyTest extends AppTestBase {

	// downtown Boston, where the Java Developer posting is
	private static final double LAT = 42.3601, LNG = -71.0589;
	/**
	 * The titles the hourly tab shows around the fix, in list order; the 5-mile check keeps
	 * entries 0, 1 and 3 and drops the warehouse at index 2.
	 */
	private static final List<String> HOURLY = asList("Hourly Retail Associate", "Barista (Hourly)",
			"Hourly Warehouse Associate", "Cashier - Hourly");

	/**
	 * A fresh folder for each test, removed by JUnit afterwards, holds the copied server data for
	 * the test where two postings share one spot.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Covers paging, the hourly tab, row clicks and the distance spinner, then reopens the list
	 * from the same main screen to check that the chosen distance and the last fix were kept.
	 */
	@Test
	public void listLoadsJobsAroundTheFixWithTheChosenDistance() {
		ActionBarTabs main = startApp();
		ActivityController<ListViewActivity_> first = openList(main);
		ListViewActivity list = first.get();
		// Before any change the spinner sits at position 6; the reopen later checks that position
		// 3 was stored.
		assertEquals(6, spinner(list).getSelectedItemPosition());
		// The fix arrives only after setup, so the list must take up a location that comes in
		// after the screen was created.
		fix(list);
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		// One page is 15 postings; titles() drops the pending row and stays empty while the list
		// container is hidden, so this count is only reached once the page is shown.
		waitFor("the first page", () -> titles(rows).size() == 15);
		assertTrue(rows.getAdapter() instanceof JobsEndlessAdapter);
		rows.setSelection(14); // the last row: the pending row comes into view below it
		// every Boston posting lies within 25 miles, those of Austin and Chicago do not
		waitFor("the second page", () -> titles(rows).size() == 17);
		assertTrue(titles(rows).contains("Hourly Warehouse Associate"));

		tab(list, 1);
		waitFor("the hourly jobs", () -> titles(rows).equals(HOURLY));
		// Clicking the first row must start the detail screen with that row's posting as its
		// parcelable extra.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		assertEquals("Hourly Retail Associate", openedPosting(list).getTitle());

		spinner(list).setSelection(3); // 5 miles: the warehouse, 9.6 miles away, drops out
		waitFor("the hourly jobs within 5 miles", () -> titles(rows).equals(asList(HOURLY.get(0), HOURLY.get(1), HOURLY.get(3))));
		// The first screen is fully torn down, so the reopened one can only find the distance and
		// fix in stored state, not in this instance.
		first.pause().stop().destroy();

		// the distance is kept, and so is the fix
		ListViewActivity again = openList(main).get();
		assertEquals(3, spinner(again).getSelectedItemPosition());
		ListView rows2 = (ListView) again.findViewById(android.R.id.list);
		waitFor("the first page", () -> titles(rows2).size() == 15);
		rows2.setSelection(14);
		// At 5 miles the second page brings one row instead of two: 15 + 1 = 16, against 15 + 2 =
		// 17 at the start, and the missing row is the warehouse.
		waitFor("the second page", () -> titles(rows2).size() == 16);
		assertFalse(titles(rows2).contains("Hourly Warehouse Associate"));
	}

	/**
	 * The sign-in and sign-up menu items open the auth screen with fragment "login" or "signup".
	 * While logged out, the matches tab at index 2 falls back to tab 0 and shows the account
	 * dialog.
	 */
	@Test
	public void listMatchesNeedAnAccount() {
		ActionBarTabs main = startApp();
		ListViewActivity list = openList(main).get();
		fix(list);
		clickMenu(list, R.id.menu_sign_in);
		assertAuthOpened(list, "login");
		clickMenu(list, R.id.menu_sign_up);
		assertAuthOpened(list, "signup");

		tab(list, 2);
		assertEquals(0, tabs(list).getCurrentTab());
		// The dialog's positive button leads to login and its neutral button to signup, so the tab
		// is selected again to bring the dialog back for the second check.
		accountDialog(list).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertAuthOpened(list, "login");
		tab(list, 2);
		accountDialog(list).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertAuthOpened(list, "signup");

		// Once logged in with the Nurse role, tab 2 stays selected and lists only the matching
		// postings.
		logInAsNurse();
		tab(list, 2);
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		waitFor("the matches", () -> titles(rows).equals(asList("Registered Nurse", "Nurse Practitioner")));
		// Signing out must also drop back to tab 0 and bring the sign-in item back into the
		// options menu.
		clickMenu(list, R.id.menu_sign_out);
		assertFalse(LoginManager.getInstance().isLoggedIn());
		assertEquals(0, tabs(list).getCurrentTab());
		assertNotNull(optionsMenu(list).findItem(R.id.menu_sign_in));
	}

	/**
	 * Draws the whole window natively, then compares the spinner's text color with the action bar
	 * pixel just inside the spinner's top-left corner.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theDistanceReadsOnTheActionBar() {
		ListViewActivity list = openList(startApp()).get();
		TextView distance = (TextView) spinner(list).getSelectedView();
		View window = list.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		int[] at = new int[2];
		distance.getLocationInWindow(at);
		float text = Color.luminance(distance.getCurrentTextColor());
		// at[] is the view's position in the window; adding 1 to x and y reads a pixel inside its
		// bounds, where the bar's background shows. For white text (luminance 1.0) on a bar of
		// 0.2, the ratio is 1.05 / 0.25 = 4.2, which passes.
		float bar = Color.luminance(screen.getPixel(at[0] + 1, at[1] + 1));
		// WCAG's contrast ratio; below 3 the distance can't be read
		assertTrue((Math.max(text, bar) + 0.05f) / (Math.min(text, bar) + 0.05f) >= 3);
	}

	/**
	 * The map opens centred on the fix at zoom 15 and caches only postings in its visible area.
	 * Two zoom-outs, then a drag, widen the cache to postings it had left out.
	 */
	@Test
	public void mapSearchesWhatItShowsAndOpensMarkers() {
		MapViewActivity map = openMap();
		// GeoPoint holds microdegrees: 42.3601 × 1e6 = 42360100 and -71.0589 × 1e6 = -71058900.
		assertEquals(new GeoPoint(42360100, -71058900), map.mapView.getMapCenter());
		assertEquals(15, map.mapView.getZoomLevel());
		waitFor("the jobs on the map", () -> cached(map, "Web Developer"));
		// 2.2 miles away, beyond the mile the map shows
		assertFalse(cached(map, "Nurse Practitioner"));
		// A tap where no cached posting lies adds no balloon.
		assertNull(tap(map, 42.3467, -71.0972));

		// A marker near the fix shows a balloon with the posting's title, and clicking the balloon
		// opens the detail screen.
		TextView balloon = tap(map, 42.3608, -71.0570);
		assertEquals("Web Developer", balloon.getText().toString());
		balloon.performClick();
		assertEquals("Web Developer", openedPosting(map).getTitle());

		// The zoom buttons are found among the MapView's children; each click on child 0 lowers
		// the zoom by one, 15 → 14 → 13.
		ZoomControls zoom = null;
		for (int i = 0; i < map.mapView.getChildCount(); i++) {
			if (map.mapView.getChildAt(i) instanceof ZoomControls) zoom = (ZoomControls) map.mapView.getChildAt(i);
		}
		zoom.getChildAt(0).performClick(); // zoom out
		zoom.getChildAt(0).performClick();
		assertEquals(13, map.mapView.getZoomLevel());
		waitFor("the jobs of the wider map", () -> cached(map, "Nurse Practitioner"));
		assertEquals("Nurse Practitioner", tap(map, 42.3467, -71.0972).getText().toString());

		// drag the map up: it shows what lies south, Dorchester
		assertFalse(cached(map, "Elementary School Teacher"));
		// Every event of the drag shares this down time, so the MapView reads them as one gesture
		// moving the finger from y 400 up to 100 in steps of 50.
		long t = SystemClock.uptimeMillis();
		touch(map.mapView, MotionEvent.ACTION_DOWN, 160, 400, t);
		for (int y = 350; y >= 100; y -= 50) touch(map.mapView, MotionEvent.ACTION_MOVE, 160, y, t);
		touch(map.mapView, MotionEvent.ACTION_UP, 160, 100, t);
		// Dragging up moves the centre south, below 42.33° latitude, which is 42330000 in
		// microdegrees.
		assertTrue(map.mapView.getMapCenter().getLatitudeE6() < 42330000);
		waitFor("the jobs of the panned map", () -> cached(map, "Elementary School Teacher"));
		assertEquals("Elementary School Teacher", tap(map, 42.3016, -71.0676).getText().toString());
	}

	/**
	 * Starts a second job service on a copy of the stub data with an extra posting at exactly
	 * LAT/LNG, so two postings share one spot and the map merges them into one balloon.
	 */
	@Test
	public void mapShowsSeveralPostingsAtOneSpotAsAList() throws Exception {
		// a second opening at the Java Developer's office
		Path data = temp.getRoot().toPath();
		for (String file : asList("industries.tsv", "roles.txt", "locations.txt", "postings.tsv")) {
			Files.copy(Paths.get("stubs/server", file), data.resolve(file));
		}
		// The appended row is tab-separated like the rest of postings.tsv, with LAT and LNG in its
		// coordinate columns.
		Files.write(data.resolve("postings.tsv"), ("21\tQA Engineer\tHarborview Software\tBoston, MA\t03/14/2026\tfalse\t\tit\t"
				+ LAT + "\t" + LNG + "\tTest the scheduling tools.\t\t\n").getBytes(), StandardOpenOption.APPEND);
		// The data property is set only around start(), so later stubs use their default data;
		// jobservice.url then points the app at this stub.
		System.setProperty("jobservice.data", data.toString());
		JobServiceStub office = JobServiceStub.start(0);
		System.clearProperty("jobservice.data");
		System.setProperty("jobservice.url", office.url());
		try {
			MapViewActivity map = openMap();
			waitFor("the jobs on the map", () -> cached(map, "QA Engineer"));
			TextView balloon = tap(map, LAT, LNG);
			assertEquals("2 jobs", balloon.getText().toString());
			balloon.performClick();
			// The spot's list is started with an empty jobs extra; an empty list makes the search
			// screen show its cache, which must hold the two postings at the spot.
			Intent next = shadowOf(map).getNextStartedActivity();
			assertTrue(next.getParcelableArrayListExtra("jobs").isEmpty());
			JobsSearchActivity jobs = launch(next);
			ListView rows = (ListView) jobs.findViewById(android.R.id.list);
			assertEquals(asList("Java Developer", "QA Engineer"), titles(rows));
		} finally {
			// Stopped in finally, so a failing assertion still stops the stub.
			office.stop();
		}
	}

	/**
	 * Like the list test, except the map shows its own AlertDialog with must_have_account, and its
	 * positive button opens auth with no fragment extra at all.
	 */
	@Test
	public void mapMatchesNeedAnAccount() {
		MapViewActivity map = openMap();
		waitFor("the jobs on the map", () -> cached(map, "Web Developer"));
		tab(map, 2);
		assertEquals(0, tabs(map).getCurrentTab());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(map.getString(R.string.must_have_account), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertAuthOpened(map, null);
		tab(map, 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertAuthOpened(map, "signup");

		logInAsNurse();
		tab(map, 2);
		assertEquals(2, tabs(map).getCurrentTab());
		// Matches replace the nearby jobs in the cache: the nurse posting arrives and the web
		// developer one leaves.
		waitFor("the matches", () -> cached(map, "Registered Nurse") && !cached(map, "Web Developer"));
		assertEquals("Registered Nurse", tap(map, 42.3588, -71.0707).getText().toString());
		clickMenu(map, R.id.menu_sign_out);
		assertFalse(LoginManager.getInstance().isLoggedIn());
		assertEquals(0, tabs(map).getCurrentTab());
	}

	/**
	 * Clicks the list button and builds the intent it started into a fully set-up
	 * ListViewActivity_. The controller is returned so a test can pause, stop and destroy the
	 * screen.
	 */
	private ActivityController<ListViewActivity_> openList(ActionBarTabs main) {
		main.findViewById(R.id.nearbyList).performClick();
		ActivityController<ListViewActivity_> controller = Robolectric.buildActivity(ListViewActivity_.class,
				shadowOf(main).getNextStartedActivity()).setup();
		idle();
		return controller;
	}

	/**
	 * Each call starts a new main screen, unlike openList, which reuses the one passed in.
	 */
	private MapViewActivity openMap() {
		ActionBarTabs main = startApp();
		main.findViewById(R.id.nearbyMap).performClick();
		MapViewActivity map = (MapViewActivity) startNext(main);
		fix(map);
		return map;
	}

	/**
	 * Enables GPS and pushes one fix at LAT/LNG stamped with the current time, then idles so the
	 * activity's listener has handled it.
	 */
	private static void fix(Activity activity) {
		ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(LAT);
		fix.setLongitude(LNG);
		fix.setTime(System.currentTimeMillis());
		locations.simulateLocation(fix);
		idle();
	}

	/**
	 * Logs in, then saves the role Nurse through the REST client, which decides what the matches
	 * tab returns.
	 */
	private static void logInAsNurse() {
		logIn();
		UserPreferences prefs = new UserPreferences();
		prefs.setRole("Nurse");
		new RestClientImpl().updatePreferences(prefs, true, false);
	}

	/**
	 * The distance spinner is the action bar's custom view.
	 */
	private static Spinner spinner(ListViewActivity list) {
		return (Spinner) list.getSupportActionBar().getCustomView();
	}

	private static TabHost tabs(Activity activity) {
		return (TabHost) activity.findViewById(android.R.id.tabhost);
	}

	private static void tab(Activity activity, int index) {
		tabs(activity).setCurrentTab(index);
		idle();
	}

	/** The postings the list shows, without the pending row. */
	private static List<String> titles(ListView rows) {
		List<String> titles = new ArrayList<>();
		ListAdapter adapter = rows.getAdapter();
		// The result is empty while there is no adapter or the list container isn't visible, so
		// count-based waits can't pass on rows that aren't shown yet.
		if (adapter != null && rows.getRootView().findViewById(R.id.listContainer).getVisibility() == View.VISIBLE) {
			for (int i = 0; i < adapter.getCount(); i++) {
				// Only JobPosting items count, which leaves out the pending row.
				if (adapter.getItem(i) instanceof JobPosting) titles.add(((JobPosting) adapter.getItem(i)).getTitle());
			}
		}
		return titles;
	}

	/**
	 * The account dialog is held by a support DialogFragment tagged "dialog".
	 */
	private static AlertDialog accountDialog(ListViewActivity list) {
		return (AlertDialog) ((DialogFragment) list.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
	}

	/**
	 * Idles first so the click's startActivity has run; fragment may be null, which matches an
	 * intent with no such extra.
	 */
	private static void assertAuthOpened(Activity from, String fragment) {
		idle();
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(AuthActivity_.class.getName(), next.getComponent().getClassName());
		assertEquals(fragment, next.getStringExtra("fragment"));
	}

	private static JobPosting openedPosting(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(JobDetailActivity_.class.getName(), next.getComponent().getClassName());
		return next.getParcelableExtra(JobPosting.class.getName());
	}

	/**
	 * Searches the map activity's cache, which holds the postings fetched for its current view.
	 */
	private static boolean cached(MapViewActivity map, String title) {
		for (JobPosting posting : map.cache) if (posting.getTitle().equals(title)) return true;
		return false;
	}

	/** Taps the map at a position; returns the balloon then shown, or null. */
	private static TextView tap(MapViewActivity map, double lat, double lng) {
		// Converts degrees to microdegrees, then to screen pixels with the map's current
		// projection, so the tap lands where that point is drawn at this zoom and centre.
		Point p = map.mapView.getProjection().toPixels(new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lng * 1E6)), null);
		long t = SystemClock.uptimeMillis();
		touch(map.mapView, MotionEvent.ACTION_DOWN, p.x, p.y, t);
		touch(map.mapView, MotionEvent.ACTION_UP, p.x, p.y, t);
		// The balloon is taken as the first TextView child of the MapView; null means no balloon
		// was added.
		for (int i = 0; i < map.mapView.getChildCount(); i++) {
			if (map.mapView.getChildAt(i) instanceof TextView) return (TextView) map.mapView.getChildAt(i);
		}
		return null;
	}

	private static void touch(MapView view, int action, float x, float y, long downTime) {
		// The event carries the given down time and the current time; it is recycled after
		// dispatch because MotionEvents come from a pool.
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
		idle();
	}
}
