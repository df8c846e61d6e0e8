package com.bun.miitmdid.core;

import android.content.Context;

/**
 * Stand-in for the MSA device identifier SDK (com.bun.miitmdid, not served): its start-up entry,
 * which the app calls from attachBaseContext. The stand-in needs no set-up.
 */
public class JLibrary {

    public static void InitEntry(Context context) {
    }
}
