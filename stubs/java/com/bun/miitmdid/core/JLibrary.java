package com.bun.miitmdid.core;

import android.content.Context;

/**
 * Stand-in for the MSA device-id SDK's loader. On a device it loads the SDK's native part; here
 * there is none, so it only keeps the application context for the id lookups.
 */
public class JLibrary {
    static Context context;

    public static void InitEntry(Context context) {
        JLibrary.context = context;
    }
}
