package com.tk.ibb.izmirtrafik.public_transport.lib.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

/**
 * A progress dialog that survives the recreation of its activity. It is always added under
 * {@link #DEFAULT_FRAGMENT_TAG}; its dialog tag and extras are handed to the activity's
 * {@link OnProgressDialogCancel} when the user cancels it.
 */
public class ProgressDialog extends DialogFragment {

	public static final String DEFAULT_FRAGMENT_TAG = ProgressDialog.class.getName();

	private static final String ARG_DIALOG_TAG = "dialogTag";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_INDETERMINATE = "indeterminate";
	private static final String ARG_DIALOG_EXTRAS = "dialogExtras";

	public interface OnProgressDialogCancel {
		void onProgressDialogCancel(String dialogTag, Bundle dialogExtra);
	}

	/**
	 * Shows a new progress dialog.
	 *
	 * @param optOld the dialog shown before, or null
	 * @param dialogTag the tag handed back on cancel
	 * @param replacedDialogTag optOld is dismissed when it was shown with this dialog tag
	 * @param message the text shown
	 * @param indeterminate whether the progress is indeterminate
	 * @param cancelable whether the user can cancel the dialog
	 * @param dialogExtras handed back on cancel, may be null
	 */
	public static ProgressDialog show(FragmentManager fm, ProgressDialog optOld, String dialogTag, String replacedDialogTag, CharSequence message,
			boolean indeterminate, boolean cancelable, Bundle dialogExtras) {
		if (optOld != null && TextUtils.equals(optOld.getArguments().getString(ARG_DIALOG_TAG), replacedDialogTag)) {
			optOld.dismissAllowingStateLoss();
		}
		final Bundle args = new Bundle();
		args.putString(ARG_DIALOG_TAG, dialogTag);
		args.putCharSequence(ARG_MESSAGE, message);
		args.putBoolean(ARG_INDETERMINATE, indeterminate);
		args.putBundle(ARG_DIALOG_EXTRAS, dialogExtras);
		final ProgressDialog ret = new ProgressDialog();
		ret.setArguments(args);
		ret.setCancelable(cancelable);
		ret.show(fm, DEFAULT_FRAGMENT_TAG);
		return ret;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final android.app.ProgressDialog ret = new android.app.ProgressDialog(getActivity());
		ret.setMessage(getArguments().getCharSequence(ARG_MESSAGE));
		ret.setIndeterminate(getArguments().getBoolean(ARG_INDETERMINATE));
		return ret;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (getActivity() instanceof OnProgressDialogCancel) {
			((OnProgressDialogCancel) getActivity()).onProgressDialogCancel(getArguments().getString(ARG_DIALOG_TAG), getArguments().getBundle(ARG_DIALOG_EXTRAS));
		}
	}
}
