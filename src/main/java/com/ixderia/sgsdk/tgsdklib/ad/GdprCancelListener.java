/*
 * Handles cancellation of the consent dialog: it starts preloading through the owner just as the
 * buttons do, but records no consent status.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

import android.content.DialogInterface;

class GdprCancelListener implements DialogInterface.OnCancelListener {
    final GdprConsentDialog dialog;
    GdprCancelListener(GdprConsentDialog dialog) {
        this.dialog = dialog;
    }
    @Override
    public void onCancel(DialogInterface dialog) {
        GdprConsentDialog d = this.dialog;
        d.owner.preloadAllSdks(d.activity, d.preloadAll);
    }
}
