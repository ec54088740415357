package com.bun.miitmdid.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.util.UUID;

/**
 * Stand-in for the MSA device-id SDK, which a device's maker provides: it answers each lookup with
 * this install's OAID, VAID and AAID, made once and kept in the app's preferences.
 */
public class MdidSdkHelper {

    public static int InitSdk(Context context, boolean isGetOAID, IIdentifierListener listener) {
        final SharedPreferences prefs = context.getSharedPreferences("msa_device_ids", Context.MODE_PRIVATE);
        for (String key : new String[]{"oaid", "vaid", "aaid"}) {
            if (!prefs.contains(key)) {
                prefs.edit().putString(key, UUID.randomUUID().toString()).apply();
            }
        }
        listener.OnSupport(true, new IdSupplier() {
            @Override
            public String getOAID() {
                return prefs.getString("oaid", "");
            }

            @Override
            public String getVAID() {
                return prefs.getString("vaid", "");
            }

            @Override
            public String getAAID() {
                return prefs.getString("aaid", "");
            }
        });
        return 0;
    }
}
