/*
 * An IOException whose message joins tag and msg with " : ".
 */
package com.ixderia.sgsdk.tgsdklib.request;

import java.io.IOException;

public class TGHttpException extends IOException {
	public TGHttpException(String tag, String msg) {
		super(tag + " : " + msg);
	}
}
