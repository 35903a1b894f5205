/*
 * Builds the account-required dialog either as a fragment or, through the static onCreateDialog,
 * for any activity with its own id and title. newInstance resolves the message once and stores it
 * in the arguments, so the dialog can be rebuilt from them after recreation. The instance
 * onCreateDialog passes that message with id 0 and the account_required title to the static
 * builder.
 */
package com.fenratix.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.fenratix.AuthActivity_;
import com.fenratix.R;

/**
 * Tells that matches need an account: OK signs in, the neutral button signs up. An activity that
 * implements AlertDialogFragment.AlertDialogCallbacks is called with the dialog id instead.
 */
public class AccountRequiredDialogFragment extends DialogFragment {

	private static final String MESSAGE = "message";

	public static AccountRequiredDialogFragment newInstance(Activity activity) {
		AccountRequiredDialogFragment fragment = new AccountRequiredDialogFragment();
		Bundle args = new Bundle();
		// The text is resolved now from the given activity and stored as a plain string in the
		// arguments.
		args.putString(MESSAGE, activity.getString(R.string.must_have_account));
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Requires the arguments set by newInstance; callbacks get id 0 when this fragment's own
		// dialog is used.
		return onCreateDialog(getActivity(), 0, R.string.account_required, getArguments()
				.getString(MESSAGE));
	}

	/**
	 * Static, so an activity can show this dialog without the fragment. activity and id are final
	 * because the button listeners capture them.
	 */
	public static Dialog onCreateDialog(final Activity activity, final int id, int titleRes,
			String message) {
		return new AlertDialog.Builder(activity)
				.setTitle(titleRes)
				.setMessage(message)
				.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (activity instanceof AlertDialogFragment.AlertDialogCallbacks) {
							((AlertDialogFragment.AlertDialogCallbacks) activity).onAlertDialogOkClicked(id);
						} else {
							// The fragment extra is login here and signup for the neutral button.
							// The cancel button has no listener and only closes the dialog.
							activity.startActivity(AuthActivity_.intent(activity).get()
									.putExtra("fragment", "login"));
						}
					}
				})
				.setNeutralButton(R.string.sign_up, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (activity instanceof AlertDialogFragment.AlertDialogCallbacks) {
							((AlertDialogFragment.AlertDialogCallbacks) activity).onAlertDialogNeutralClicked(id);
						} else {
							activity.startActivity(AuthActivity_.intent(activity).get()
									.putExtra("fragment", "signup"));
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
