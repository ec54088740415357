/*
 * Handles the consent dialog's positive button: it records consent as "yes" through TGSDK, then
 * asks the dialog's owner to preload all SDKs, using the activity and preloadAll flag stored on
 * the dialog.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

import android.content.DialogInterface;

import com.ixderia.sgsdk.tgsdklib.TGSDK;

class GdprAcceptListener implements DialogInterface.OnClickListener {
    final GdprConsentDialog dialog;
    GdprAcceptListener(GdprConsentDialog dialog) {
        this.dialog = dialog;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The consent status is recorded before preloading starts.
        TGSDK.setUserGDPRConsentStatus("yes");
        GdprConsentDialog d = this.dialog;
        d.owner.preloadAllSdks(d.activity, d.preloadAll);
    }
}
