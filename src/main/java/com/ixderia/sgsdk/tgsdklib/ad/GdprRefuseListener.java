/*
 * Handles the consent dialog's negative button: it records consent as "no", then preloads all SDKs
 * through the owner, the same way as acceptance.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

import android.content.DialogInterface;

import com.ixderia.sgsdk.tgsdklib.TGSDK;

class GdprRefuseListener implements DialogInterface.OnClickListener {
    final GdprConsentDialog dialog;
    GdprRefuseListener(GdprConsentDialog dialog) {
        this.dialog = dialog;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        TGSDK.setUserGDPRConsentStatus("no");
        GdprConsentDialog d = this.dialog;
        d.owner.preloadAllSdks(d.activity, d.preloadAll);
    }
}
