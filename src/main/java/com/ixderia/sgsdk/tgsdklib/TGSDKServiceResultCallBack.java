/*
 * Callback contract reporting success with a string map, or failure with an error string.
 */
package com.ixderia.sgsdk.tgsdklib;

import java.util.Map;

public interface TGSDKServiceResultCallBack {
    void onSuccess(final Object msg, final Map<String, String> result);

    void onFailure(final Object msg, final String error);
}
