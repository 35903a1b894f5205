package com.fenratix.views;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import com.fenratix.JobSearchable;

/**
 * The minor tabs of the nearby screens. Every tab shows the same content (the view containerId),
 * so a tab change swaps nothing but searches again for the new tab. The matches tab is only
 * opened when the activity allows it; otherwise the previous tab comes back and the activity is
 * told.
 */
public class MinorTabManager implements TabHost.OnTabChangeListener {

	private final Activity activity;
	private final TabHost tabHost;
	private final String matchesTag;
	private String lastTag;
	private boolean adding;
	private boolean goingBack;

	/**
	 * activity must implement JobSearchable.
	 */
	public MinorTabManager(Activity activity, TabHost tabHost, int containerId, String matchesTag) {
		this.activity = activity;
		this.tabHost = tabHost;
		this.matchesTag = matchesTag;
		tabHost.setOnTabChangedListener(this);
	}

	/**
	 * The tab gets an empty content of its own; args are not needed, as the tabs hold no
	 * fragments.
	 */
	public void addTab(TabHost.TabSpec tabSpec, Bundle args) {
		tabSpec.setContent(new DummyTabFactory(activity));
		// the first tab added becomes the current one: that is no change to search for
		adding = true;
		tabHost.addTab(tabSpec);
		adding = false;
		lastTag = tabHost.getCurrentTabTag();
	}

	@Override
	public void onTabChanged(String tabId) {
		String previousTag = lastTag;
		lastTag = tabId;
		if (adding || goingBack || tabId.equals(previousTag)) {
			// back on a tab whose results still show
			return;
		}
		JobSearchable searchable = (JobSearchable) activity;
		if (matchesTag.equals(tabId) && !searchable.matchesAllowed()) {
			goingBack = true;
			tabHost.setCurrentTabByTag(previousTag);
			goingBack = false;
			searchable.onMatchesUnAllowed();
		} else {
			searchable.searchJobs(true, false);
		}
	}

	static class DummyTabFactory implements TabHost.TabContentFactory {
		private final Context context;

		DummyTabFactory(Context context) {
			this.context = context;
		}

		@Override
		public View createTabContent(String tag) {
			return new View(context);
		}
	}
}
