package com.rd.veuisdk.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

/**
 * The panels' dialogs.
 */
public class SysAlertDialog {
    private static Dialog sLoadingDialog;

    /**
     * A two-button dialog; the caller shows it.
     */
    public static Dialog createAlertDialog(Context context, String title, String message,
                                           String negativeText, DialogInterface.OnClickListener negativeListener,
                                           String positiveText, DialogInterface.OnClickListener positiveListener,
                                           boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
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
     * Dismisses the shared loading dialog if it is showing; may be called from any thread.
     */
    public static void cancelLoadingDialog() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sLoadingDialog != null) {
                    if (sLoadingDialog.isShowing()) {
                        sLoadingDialog.dismiss();
                    }
                    sLoadingDialog = null;
                }
            }
        });
    }
}
