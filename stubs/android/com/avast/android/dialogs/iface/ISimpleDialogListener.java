/*
 * Stand-in for com.avast.android.dialogs.iface.ISimpleDialogListener of android-styled-dialogs (not served):
 * what the activity hosting a SimpleDialogFragment hears when a button is clicked.
 */
package com.avast.android.dialogs.iface;

/**
 * Hears the buttons of a dialog, with the request code the dialog was built with.
 */
public interface ISimpleDialogListener {
	void onPositiveButtonClicked(int requestCode);

	void onNegativeButtonClicked(int requestCode);

	void onNeutralButtonClicked(int requestCode);
}
