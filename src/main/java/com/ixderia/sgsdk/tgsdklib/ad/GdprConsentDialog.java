/*
 * Shows a non-cancelable AlertDialog with the given title, message and button labels. The accept,
 * refuse and cancel outcomes each go to a listener that reads owner, activity and preloadAll back
 * from this object. Accept and refuse first record consent as "yes" or "no", and all three then
 * call owner.preloadAllSdks. Because run shows a dialog, it has to execute on the activity's UI
 * thread.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

import android.app.Activity;
import android.app.AlertDialog;

class GdprConsentDialog implements Runnable {
    final String title;
    final String message;
    final String positiveLabel;
    final String negativeLabel;
    final Activity activity;
    final boolean preloadAll;
    final TGSDKAD owner;
    /**
     * preloadAll comes between positiveLabel and negativeLabel, so mixing up the argument order
     * swaps the labels with nothing to catch it except the types.
     */
    GdprConsentDialog(TGSDKAD owner, Activity activity, String title, String message, String positiveLabel, boolean preloadAll, String negativeLabel) {
        this.owner = owner;
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.positiveLabel = positiveLabel;
        this.preloadAll = preloadAll;
        this.negativeLabel = negativeLabel;
    }

    @Override
    public void run() {
        // setCancelable(false) blocks back-key and outside-touch dismissal, so the user normally
        // leaves through one of the two buttons.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveLabel, new GdprAcceptListener(this))
                .setNegativeButton(negativeLabel, new GdprRefuseListener(this))
                .setOnCancelListener(new GdprCancelListener(this))
                .show();
    }
}
