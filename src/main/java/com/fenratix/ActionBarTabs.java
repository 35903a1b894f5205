/*
 * Sets up the main screen as an action bar with two tabs and keeps the fragment in the window's
 * content frame in step with the selected tab and the login state. onCreate adds both tabs and
 * selects the saved one. onTabSelected then puts a SearchFragment, or whatever matchesFragment
 * picks, into android.R.id.content, unless a fitting fragment is already there. onResume and
 * sign-out both rebuild the options menu and call showMatchesIfChanged, so a login or logout made
 * elsewhere swaps the notice and the matches list. LoginManager's shared login state decides both
 * the menu and the Matches fragment.
 */
package com.fenratix;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fenratix.rest.JobPostingsSearch;

/**
 * The main screen. Its Search tab holds the search form and the ways to the nearby list and map;
 * its Matches tab shows the user's matches, or the login notice while nobody is logged in.
 */
public class ActionBarTabs extends SherlockFragmentActivity implements ActionBar.TabListener {

	/**
	 * Position of the second tab added in onCreate; Search is position 0, so any saved index other
	 * than 1 selects Search.
	 */
	private static final int MATCHES_TAB = 1;
	private static final String SELECTED_TAB = "selectedTab";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// After a turn the saved tab alone is selected, so the fragment restored for it stays.
		int selected = savedInstanceState == null ? 0 : savedInstanceState.getInt(SELECTED_TAB);
		// Exactly one of the two addTab calls passes true, so only one tab is selected during
		// creation. A bundle without the key reads as 0 and selects Search.
		bar.addTab(bar.newTab().setText(R.string.search_tab).setTabListener(this), selected != MATCHES_TAB);
		bar.addTab(bar.newTab().setText(R.string.matches_tab).setTabListener(this), selected == MATCHES_TAB);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the index that onCreate reads back under the same key.
		outState.putInt(SELECTED_TAB, getSupportActionBar().getSelectedNavigationIndex());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Login may have changed in another activity while this screen was hidden, so the menu is
		// rebuilt and, on the Matches tab, its fragment is checked.
		supportInvalidateOptionsMenu();
		showMatchesIfChanged();
	}

	/**
	 * Swaps the Matches tab's fragment when the login state no longer fits the one shown.
	 */
	private void showMatchesIfChanged() {
		// Only the Matches tab depends on login; a later selection of Matches picks its fragment
		// in onTabSelected.
		if (getSupportActionBar().getSelectedNavigationIndex() != MATCHES_TAB) {
			return;
		}
		boolean showsMatches = getSupportFragmentManager()
				.findFragmentById(android.R.id.content) instanceof MatchesResultFragment;
		// A MatchesResultFragment shown while logged out gives true != false, so it is replaced by
		// the notice. The notice shown after a login gives false != true and is replaced by the
		// matches list. When the two agree, nothing is committed.
		if (showsMatches != LoginManager.getInstance().isLoggedIn()) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, matchesFragment()).commit();
		}
	}

	private Fragment matchesFragment() {
		if (LoginManager.getInstance().isLoggedIn()) {
			// The subclass MatchesResultFragment_ is created by name; it still passes the
			// instanceof MatchesResultFragment check above.
			return Fragment.instantiate(this, MatchesResultFragment_.class.getName());
		}
		return new LoginNoticeFragment();
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Runs transactions still queued, so findFragmentById sees the fragment actually attached
		// rather than one pending.
		getSupportFragmentManager().executePendingTransactions();
		Fragment shown = getSupportFragmentManager().findFragmentById(android.R.id.content);
		// The shown fragment fits when Matches shows a non-Search fragment or Search shows a
		// SearchFragment. Position 1 with the notice gives true != false and returns; position 0
		// with a SearchFragment gives false != true and returns as well.
		if (shown != null && (tab.getPosition() == MATCHES_TAB) != (shown instanceof SearchFragment)) {
			return; // the tab's own fragment, restored by the fragment manager
		}
		Fragment fragment = tab.getPosition() == MATCHES_TAB ? matchesFragment() : new SearchFragment();
		// The action bar commits ft after this callback returns, so no commit is made here.
		ft.replace(android.R.id.content, fragment);
	}

	/**
	 * Nothing is removed here; the replace in onTabSelected takes the old fragment out of the
	 * content frame.
	 */
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The choice is made again after each supportInvalidateOptionsMenu call, so the menu
		// follows login and logout.
		if (LoginManager.getInstance().isLoggedIn()) {
			getSupportMenuInflater().inflate(R.menu.auth_menu, menu);
		} else {
			getSupportMenuInflater().inflate(R.menu.anonymous_menu, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_sign_in:
			// The extra tells AuthActivity which form to open: login here, signup in the next
			// case.
			startActivity(AuthActivity_.intent(this).get().putExtra(AuthActivity.FRAGMENT_EXTRA, "login"));
			return true;
		case R.id.menu_sign_up:
			startActivity(AuthActivity_.intent(this).get().putExtra(AuthActivity.FRAGMENT_EXTRA, "signup"));
			return true;
		case R.id.menu_sign_out:
			// Logout changes what this screen shows, so the menu is rebuilt at once and an open
			// Matches tab falls back to the login notice.
			LoginManager.getInstance().logout();
			supportInvalidateOptionsMenu();
			showMatchesIfChanged();
			return true;
		case R.id.menu_alerts:
			startActivity(AlertsActivity_.intent(this).get());
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The Search tab: what and where for JobsSearchActivity, and the nearby list and map.
	 */
	public static class SearchFragment extends SherlockFragment implements View.OnClickListener {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// All three buttons share onClick, which tells them apart by view id.
			View layout = inflater.inflate(R.layout.main_search, container, false);
			layout.findViewById(R.id.search).setOnClickListener(this);
			layout.findViewById(R.id.nearbyList).setOnClickListener(this);
			layout.findViewById(R.id.nearbyMap).setOnClickListener(this);
			return layout;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.search:
				// The typed what and where go into a JobPostingsSearch sent under its class name;
				// empty fields give empty strings, not null.
				JobPostingsSearch search = new JobPostingsSearch();
				search.setWhat(((EditText) getView().findViewById(R.id.what)).getText().toString());
				search.setWhere(((EditText) getView().findViewById(R.id.where)).getText().toString());
				startActivity(JobsSearchActivity_.intent(getActivity()).get()
						.putExtra(JobPostingsSearch.class.getName(), search));
				break;
			case R.id.nearbyList:
				// The nearby list and map start with no extras.
				startActivity(ListViewActivity_.intent(getActivity()).get());
				break;
			case R.id.nearbyMap:
				startActivity(MapViewActivity_.intent(getActivity()).get());
				break;
			}
		}
	}
}
