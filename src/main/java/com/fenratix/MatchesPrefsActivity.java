/*
 * Hosts the match-preferences screen, whose action-bar home button closes it, and gives the
 * fragment a progress dialog to show and hide. showProgressDialog and hideDialog share the
 * "dialog" fragment tag, so hideDialog finds the one that was shown. onPrefsUpdated is the success
 * path: it closes the dialog, sets result code 1, finishes the activity and shows a success toast.
 */
package com.fenratix;

import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.fenratix.views.ProgressDialogFragment;

public class MatchesPrefsActivity extends SherlockFragmentActivity {
	
	
	/**
	 * AndroidAnnotations calls this once the views are injected, so the action bar exists by then.
	 */
	@AfterViews
	void afterViews() {
		initializeABS();
	}

	private void initializeABS() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(menuItem);
		}
	}

	public void showProgressDialog() {
		String msg = getString(R.string.please_wait);
		ProgressDialogFragment newDialog = ProgressDialogFragment.newInstance(msg);
		newDialog.show(getSupportFragmentManager(), "dialog");
	}

	public void hideDialog() {
		// Returns null when no dialog was shown, so this call is harmless then.
		DialogFragment prev = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null)
			prev.dismiss();
	}

	public void onPrefsUpdated() {
		hideDialog();
		// The caller that started this screen for a result receives 1 after a successful save.
		setResult(1);
		finish();
		Toast.makeText(this, getString(R.string.preferences_update_success), Toast.LENGTH_LONG).show();
	}
	
}
