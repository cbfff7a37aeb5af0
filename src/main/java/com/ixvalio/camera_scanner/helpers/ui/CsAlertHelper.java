/*
 * Builds and shows a two-button alert on the given activity in one call. Each button runs its own
 * listener. The shown dialog is not returned, so the caller keeps no handle to dismiss it.
 */
package com.ixvalio.camera_scanner.helpers.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class CsAlertHelper {

    /**
     * Shows a dialog with a positive and a negative button.
     */
    public static void show(Activity activity, String title, String message,
                            String positiveText, DialogInterface.OnClickListener positiveListener,
                            String negativeText, DialogInterface.OnClickListener negativeListener) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .show();
    }
}
