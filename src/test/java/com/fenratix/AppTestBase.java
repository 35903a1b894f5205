package com.fenratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.PopupMenu;

import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jobservice.JobServiceStub;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the job-service stand-in once and points the app at it, and drives the app as its host
 * would: launching the activities it starts, idling the main looper while background work runs.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {

	protected static JobServiceStub server;

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			server = JobServiceStub.start(0);
		}
		System.setProperty("jobservice.url", server.url());
		// A fix that one test finds stays in this static for the next.
		LocationHelper.lastDeterminedLocation = null;
	}

	/** The main screen, reached as users reach it: SplashScreen, then its 2 s. */
	protected ActionBarTabs startApp() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(splash.isFinishing());
		return (ActionBarTabs) startNext(splash);
	}

	/** Launches the activity that from started last, with its intent. */
	protected Activity startNext(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		return launch(intent);
	}

	@SuppressWarnings("unchecked")
	protected <T extends Activity> T launch(Intent intent) {
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			T activity = Robolectric.buildActivity(type, intent).setup().get();
			idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs what is due on the main looper. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper, letting time pass, until the condition holds (10 s at most). */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		idle();
	}

	/** The options menu the activity (and its fragments) build now. */
	protected static Menu optionsMenu(Activity activity) {
		Menu menu = new PopupMenu(activity, null).getMenu();
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** Picks an options menu item as the user would. */
	protected static void clickMenu(Activity activity, int id) {
		MenuItem item = optionsMenu(activity).findItem(id);
		assertNotNull("no menu item " + id, item);
		assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item));
		idle();
	}

	protected static String newEmail() {
		return "user-" + UUID.randomUUID() + "@example.com";
	}

	/** A user on the server, logged in through LoginManager as the login form does. */
	protected static String logIn() {
		String email = newEmail();
		server.addUser(email, "secret");
		assertNotNull(LoginManager.getInstance().login(email, "secret"));
		assertEquals(true, LoginManager.getInstance().isLoggedIn());
		return email;
	}
}
