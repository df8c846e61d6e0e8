package com.bun.miitmdid.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.bun.miitmdid.supplier.IdSupplier;

import java.util.UUID;

/**
 * Stand-in for the MSA device identifier SDK (com.bun.miitmdid, not served). As on a phone that
 * supports it, InitSdk answers 0 and hands the ids to the listener. The OAID and AAID are made
 * once per install and kept in the stand-in's own preferences; there is no VAID ("").
 */
public class MdidSdkHelper {

    private static final String PREFS = "msa_stub";

    /**
     * isLogOn is ignored here, while in the MSA SDK it turns the SDK's logging on.
     */
    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        final String oaid = getOrCreate(prefs, "oaid");
        final String aaid = getOrCreate(prefs, "aaid");
        if (listener != null) {
            listener.OnSupport(true, new IdSupplier() {
                @Override
                public String getOAID() {
                    return oaid;
                }

                @Override
                public String getVAID() {
                    return "";
                }

                @Override
                public String getAAID() {
                    return aaid;
                }

                @Override
                public void shutDown() {
                }
            });
        }
        return 0;
    }

    private static String getOrCreate(SharedPreferences prefs, String key) {
        String id = prefs.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(key, id).commit();
        }
        return id;
    }
}
