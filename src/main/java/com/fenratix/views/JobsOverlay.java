/*
 * Draws job postings on a map as round markers, one per distinct position, and turns a tap near a
 * marker into a clickable balloon above it. putJobs rebuilds the spots map from scratch, while
 * draw and onTap only read it; all three synchronize on the overlay, so a rebuild and a drawing or
 * tap pass do not overlap. onTap picks the nearest marker within reach and hands a copy of its
 * postings to showBalloon, which first removes the balloon already shown, so the map holds at most
 * one. The balloon's click opens the single posting, or fills JobsSearchActivity's cache and opens
 * the list screen.
 */
package com.fenratix.views;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.fenratix.JobDetailActivity;
import com.fenratix.JobsSearchActivity;
import com.fenratix.JobsSearchActivity_;
import com.fenratix.R;
import com.fenratix.rest.JobPosting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Job postings as markers, one per spot. A tap on a marker shows its balloon (the title, or the
 * number of jobs at the spot); a tap on the balloon opens the posting, or the list of the spot's
 * postings.
 */
public class JobsOverlay extends Overlay {

	private final Activity activity;
	private final MapView mapView;
	/**
	 * Insertion order is kept, so markers are drawn in the order their spots were first met and
	 * later ones paint over earlier ones. Grouping relies on GeoPoint equality of the rounded
	 * microdegree coordinates.
	 */
	private final Map<GeoPoint, List<JobPosting>> spots = new LinkedHashMap<GeoPoint, List<JobPosting>>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * In pixels: 8 dp scaled by the screen density, so density 1.5 gives 12 px. It also sets the
	 * tap reach, the balloon's lift, its padding and its corner radius.
	 */
	private final float markerRadius;
	/**
	 * The balloon now on the map, or null when none is shown.
	 */
	private TextView balloon;

	public JobsOverlay(Activity activity, MapView mapView) {
		this.activity = activity;
		this.mapView = mapView;
		markerRadius = 8 * activity.getResources().getDisplayMetrics().density;
	}

	/**
	 * Replaces the markers with those of jobs, grouped by position; a posting given twice counts
	 * once.
	 */
	public synchronized void putJobs(Collection<JobPosting> jobs) {
		// Spots from the previous call do not survive; an empty collection leaves no markers.
		spots.clear();
		for (JobPosting job : jobs) {
			// Degrees become rounded microdegrees, so 42.3601 becomes 42360100. Postings whose
			// coordinates round to the same pair share one marker.
			GeoPoint point = new GeoPoint((int) Math.round(job.getLatitude() * 1E6),
					(int) Math.round(job.getLongitude() * 1E6));
			List<JobPosting> atSpot = spots.get(point);
			if (atSpot == null) {
				atSpot = new ArrayList<JobPosting>();
				spots.put(point, atSpot);
			}
			// Duplicates are looked for only among the postings of the same spot.
			if (!containsId(atSpot, job)) {
				atSpot.add(job);
			}
		}
	}

	private static boolean containsId(List<JobPosting> jobs, JobPosting job) {
		for (JobPosting other : jobs) {
			// A match is the same object or an equal non-null id. A posting with a null id matches
			// only itself.
			if (other == job || (job.getId() != null && job.getId().equals(other.getId()))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public synchronized void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Nothing is drawn in the shadow pass.
		if (shadow) {
			return;
		}
		// One Point is reused for every spot, and toPixels overwrites it.
		Point point = new Point();
		for (GeoPoint spot : spots.keySet()) {
			mapView.getProjection().toPixels(spot, point);
			// A white disk 2 px wider is drawn first and the orange disk over it, which leaves a
			// white ring. The colour is set again on each pass because it alternates.
			paint.setColor(0xFFFFFFFF);
			canvas.drawCircle(point.x, point.y, markerRadius + 2, paint);
			paint.setColor(0xFFD84315);
			canvas.drawCircle(point.x, point.y, markerRadius, paint);
		}
	}

	@Override
	public synchronized boolean onTap(GeoPoint p, MapView mapView) {
		// The tap goes back to screen pixels, so reach is measured on screen at any zoom.
		Point tap = mapView.getProjection().toPixels(p, null);
		Point point = new Point();
		GeoPoint nearest = null;
		// Only markers within two radii count, 24 px when the radius is 12. Because the test uses
		// <=, a later spot at an equal distance wins.
		double nearestDistance = 2 * markerRadius;
		for (GeoPoint spot : spots.keySet()) {
			mapView.getProjection().toPixels(spot, point);
			double distance = Math.hypot(point.x - tap.x, point.y - tap.y);
			if (distance <= nearestDistance) {
				nearest = spot;
				nearestDistance = distance;
			}
		}
		// A tap away from every marker closes the balloon and returns false, which leaves the tap
		// to the map.
		if (nearest == null) {
			hideAllBalloons();
			return false;
		}
		// The balloon gets its own copy, so its click acts on the postings as they were at tap
		// time.
		showBalloon(nearest, new ArrayList<JobPosting>(spots.get(nearest)));
		return true;
	}

	private void showBalloon(GeoPoint spot, final ArrayList<JobPosting> jobs) {
		hideAllBalloons();
		balloon = new TextView(activity);
		// One posting shows its title; several show the formatted count.
		balloon.setText(jobs.size() == 1 ? jobs.get(0).getTitle() : activity.getString(
				R.string.n_jobs_here, jobs.size()));
		balloon.setTextColor(0xFF000000);
		GradientDrawable background = new GradientDrawable();
		background.setColor(0xFFFFFFFF);
		background.setStroke(2, 0xFF777777);
		background.setCornerRadius(markerRadius / 2);
		balloon.setBackgroundDrawable(background);
		// The horizontal padding is one marker radius and the vertical padding is half, so 12 px
		// gives 12 and 6.
		int padding = (int) markerRadius;
		balloon.setPadding(padding, padding / 2, padding, padding / 2);
		// above the marker
		balloon.setTranslationY(-2 * markerRadius);
		balloon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (jobs.size() == 1) {
					JobDetailActivity.openDetailsOrBrowser(jobs.get(0), activity);
				} else {
					// the list screen shows the cached postings when given an empty "jobs" list
					JobsSearchActivity.fillCache(jobs);
					activity.startActivity(JobsSearchActivity_.intent(activity).get()
							.putParcelableArrayListExtra("jobs", new ArrayList<JobPosting>()));
				}
			}
		});
		// BOTTOM_CENTER puts the balloon's bottom middle on the spot. The translation above then
		// lifts it by two radii, clear of the marker.
		mapView.addView(balloon, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, spot, MapView.LayoutParams.BOTTOM_CENTER));
	}

	/**
	 * Does nothing when no balloon is shown.
	 */
	public void hideAllBalloons() {
		if (balloon != null) {
			mapView.removeView(balloon);
			balloon = null;
		}
	}
}
