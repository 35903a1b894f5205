package com.fenratix.views;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * An indeterminate progress dialog with the given message.
 */
public class ProgressDialogFragment extends SherlockDialogFragment {

	private static final String MESSAGE = "message";

	public static ProgressDialogFragment newInstance(String message) {
		ProgressDialogFragment fragment = new ProgressDialogFragment();
		Bundle args = new Bundle();
		args.putString(MESSAGE, message);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Shown and dismissed allowing state loss: the hosts do both from loader callbacks, where a
	 * plain commit is refused.
	 */
	@Override
	public void show(FragmentManager manager, String tag) {
		manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
	}

	@Override
	public void dismiss() {
		dismissAllowingStateLoss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.setMessage(getArguments().getString(MESSAGE));
		return dialog;
	}
}
