package com.fenratix.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.fenratix.R;

/**
 * An alert with a title, a message and an OK button. OK is reported to the host activity when it
 * implements AlertDialogCallbacks, with the dialog id given to newInstance.
 */
public class AlertDialogFragment extends SherlockDialogFragment {

	public interface AlertDialogCallbacks {
		void onAlertDialogOkClicked(int dialogId);

		void onAlertDialogNeutralClicked(int dialogId);
	}

	private static final String DIALOG_ID = "dialogId";
	private static final String TITLE = "title";
	private static final String MESSAGE = "message";

	public static AlertDialogFragment newInstance(int titleRes, String message) {
		return newInstance(0, titleRes, message);
	}

	public static AlertDialogFragment newInstance(int dialogId, int titleRes, String message) {
		AlertDialogFragment fragment = new AlertDialogFragment();
		Bundle args = new Bundle();
		args.putInt(DIALOG_ID, dialogId);
		args.putInt(TITLE, titleRes);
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
		final int dialogId = getArguments().getInt(DIALOG_ID);
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getInt(TITLE))
				.setMessage(getArguments().getString(MESSAGE))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (getActivity() instanceof AlertDialogCallbacks) {
							((AlertDialogCallbacks) getActivity()).onAlertDialogOkClicked(dialogId);
						}
					}
				}).create();
	}
}
