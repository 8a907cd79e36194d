/*
 * Callback that receives a dialog's request code once that dialog has been completely drawn.
 */
package com.avast.android.dialogs.iface;

public interface IDialogCompletelyDrawnListener {
    void onDialogCompletelyDrawn(int requestCode);
}
