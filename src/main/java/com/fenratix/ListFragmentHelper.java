package com.fenratix;

import android.app.Activity;
import android.view.View;

/**
 * Switches a screen between its progress view (R.id.progressContainer) and its content
 * (R.id.listContainer), as ListFragment does, and shows or hides the empty text
 * (android.R.id.empty). Views are looked up on each call, so it may be created before the layout.
 */
public class ListFragmentHelper {

	private final Activity activity;

	public ListFragmentHelper(Activity activity) {
		this.activity = activity;
	}

	public void setListShown(boolean shown) {
		activity.findViewById(R.id.progressContainer).setVisibility(shown ? View.GONE : View.VISIBLE);
		activity.findViewById(R.id.listContainer).setVisibility(shown ? View.VISIBLE : View.GONE);
	}

	public void emptyTextVisibility(boolean visible) {
		activity.findViewById(android.R.id.empty).setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
