/*
 * Builds the panels' platform dialogs. createAlertDialog puts the title, message, both buttons and
 * the cancel handling into an AlertDialog.Builder and returns the dialog without showing it.
 * cancelLoadingDialog has an empty body.
 */
package com.rd.veuisdk.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The panels' dialogs.
 */
public class SysAlertDialog {
    /**
     * A two-button dialog; the caller shows it.
     */
    public static Dialog createAlertDialog(Context context, String title, String message,
                                           String negativeText, DialogInterface.OnClickListener negativeListener,
                                           String positiveText, DialogInterface.OnClickListener positiveListener,
                                           boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        // The cancel listener is set whatever cancelable is. With cancelable false the back key
        // and outside taps do not cancel the dialog, so the listener fires only on an explicit
        // cancel().
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(negativeText, negativeListener)
                .setPositiveButton(positiveText, positiveListener)
                .setCancelable(cancelable)
                .setOnCancelListener(cancelListener)
                .create();
    }

    /**
     * Dismisses the loading dialog; none of the panels shows one, so there is nothing to dismiss.
     */
    public static void cancelLoadingDialog() {
    }
}
