/*
 * Stand-in for com.avast.android.dialogs.fragment.SimpleDialogFragment (and its SimpleDialogBuilder) of
 * android-styled-dialogs (not served): a small android.support DialogFragment with a title, a message and a
 * positive button, whose click the hosting activity hears through ISimpleDialogListener with the request code.
 */
package com.avast.android.dialogs.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.avast.android.dialogs.iface.ISimpleDialogListener;

/**
 * A dialog with a title, a message and a positive button. Made and shown with {@link SimpleDialogBuilder}.
 */
public class SimpleDialogFragment extends DialogFragment {
	/**
	 * The request code of a dialog built without one.
	 */
	private static final int DEFAULT_REQUEST_CODE = -42;
	private static final String TAG = "simple_dialog";
	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_POSITIVE_BUTTON = "positive_button";
	private static final String ARG_REQUEST_CODE = "request_code";

	public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
		return new SimpleDialogBuilder(context, fragmentManager);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(args.getCharSequence(ARG_TITLE))
				.setMessage(args.getCharSequence(ARG_MESSAGE));
		CharSequence positiveButtonText = args.getCharSequence(ARG_POSITIVE_BUTTON);
		if (positiveButtonText != null) {
			builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (getActivity() instanceof ISimpleDialogListener) {
						((ISimpleDialogListener) getActivity()).onPositiveButtonClicked(args.getInt(ARG_REQUEST_CODE));
					}
				}
			});
		}
		return builder.create();
	}

	/**
	 * Gathers the texts and request code of a new dialog, then shows it.
	 */
	public static class SimpleDialogBuilder {
		private final Context context;
		private final FragmentManager fragmentManager;
		private CharSequence title;
		private CharSequence message;
		private CharSequence positiveButtonText;
		private int requestCode = DEFAULT_REQUEST_CODE;

		SimpleDialogBuilder(Context context, FragmentManager fragmentManager) {
			this.context = context;
			this.fragmentManager = fragmentManager;
		}

		public SimpleDialogBuilder setTitle(int titleResId) {
			title = context.getString(titleResId);
			return this;
		}

		public SimpleDialogBuilder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public SimpleDialogBuilder setMessage(int messageResId) {
			message = context.getText(messageResId);
			return this;
		}

		public SimpleDialogBuilder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public SimpleDialogBuilder setPositiveButtonText(int textResId) {
			positiveButtonText = context.getString(textResId);
			return this;
		}

		/**
		 * @param requestCode what the activity's ISimpleDialogListener gets back
		 */
		public SimpleDialogBuilder setRequestCode(int requestCode) {
			this.requestCode = requestCode;
			return this;
		}

		/**
		 * Shows the dialog, even when the activity's state has already been saved.
		 */
		public DialogFragment showAllowingStateLoss() {
			Bundle args = new Bundle();
			args.putCharSequence(ARG_TITLE, title);
			args.putCharSequence(ARG_MESSAGE, message);
			args.putCharSequence(ARG_POSITIVE_BUTTON, positiveButtonText);
			args.putInt(ARG_REQUEST_CODE, requestCode);
			SimpleDialogFragment fragment = new SimpleDialogFragment();
			fragment.setArguments(args);
			fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
			return fragment;
		}
	}
}
