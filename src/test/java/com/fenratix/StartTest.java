/*
 * Robolectric tests of the splash screen's hand-off to ActionBarTabs. The first test expects the
 * hand-off only once two seconds of main-looper time have passed. The second expects it at once
 * when the splash is resumed after a pause.
 */
package com.fenratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

public class StartTest extends AppTestBase {

	@Test
	public void splashOpensTheMainScreenAfterTwoSeconds() {
		ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
		// 1900 ms stays just short of the two-second delay, so the splash must not be finishing
		// yet. The next 100 ms brings the total to exactly 2000 ms.
		ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
		assertFalse(splash.get().isFinishing());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertTrue(splash.get().isFinishing());
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(ActionBarTabs.class.getName(), next.getComponent().getClassName());
		ActionBarTabs main = launch(next);
		assertEquals(2, main.getSupportActionBar().getTabCount());
	}

	@Test
	public void aResumeAfterAPauseOpensTheMainScreenAtOnce() {
		ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
		// No looper time is idled here, so the finish can only come from the pause-then-resume
		// path itself.
		splash.pause().resume();
		assertTrue(splash.get().isFinishing());
		assertEquals(ActionBarTabs.class.getName(),
				shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
	}
}
