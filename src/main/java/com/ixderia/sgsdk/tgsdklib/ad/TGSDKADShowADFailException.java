/*
 * Checked exception carrying a message when showing an ad fails.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

public class TGSDKADShowADFailException extends Exception {

    public TGSDKADShowADFailException(String message) {
        super(message);
    }
}
