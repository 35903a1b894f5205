package com.fenratix;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Subclass this instead of Fragment to get the visible-hint reset after saving state.
 */
public class FixedFragment extends Fragment {

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keep the fragment marked as visible to the user after its state is saved.
		super.onSaveInstanceState(outState);
		setUserVisibleHint(true);
	}
}
