package com.fenratix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import jobservice.JobServiceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app with Robolectric as its host (README: mvn -Pstart test). It starts the job-service
 * stand-in unless jobservice.url is given, launches SplashScreen, lets its 2 s pass, launches the
 * activity it opened, prints that activity's class and title and saves a screenshot of its window
 * to target/screenshot.png. Not one of the tests: only the start profile runs it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		if (System.getProperty("jobservice.url") == null) {
			System.setProperty("jobservice.url", JobServiceStub.start(0).url());
		}
		System.out.println("jobservice.url=" + System.getProperty("jobservice.url"));
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity front = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		System.out.println("In front: " + front.getClass().getName() + " \"" + front.getTitle() + "\"");
		View window = front.getWindow().getDecorView();
		Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screenshot));
		File file = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
