/*
 * One static factory builds, shows and returns an AlertDialog whose three outcomes, positive
 * button, negative button and cancel, are all turned into a single DialogActionListener callback
 * with an int code.
 */
package com.zaldedex.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Builds the app's two-button alert dialogs.
 */
public class AppDialog {

    /**
     * Shows a dialog with a title, a message and two buttons. The listener gets 0 for the positive
     * button and 1 for the negative one, or for the Back key or a touch outside.
     *
     * @return the dialog, already showing.
     */
    public static AlertDialog createAndShowAlertDialog(Context context, String title, String message,
                                                       String positiveText, String negativeText,
                                                       final DialogActionListener listener) {
        // listener is final because the anonymous callbacks below capture it; it is only called
        // when the user acts, not while building.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Positive button reports 0.
                        listener.onClick(0);
                    }
                })
                .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        listener.onClick(1);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        listener.onClick(1);
                    }
                })
                .create();
        // show runs before returning, so the caller gets a dialog already on screen and can keep
        // it to dismiss later.
        dialog.show();
        return dialog;
    }
}
