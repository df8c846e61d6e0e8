/*
 * Static pair that reads and writes one string preference through the PrefsHelper singleton.
 */
package com.fc.seltetia.utils;

import com.fc.seltetia.constants.AppConstants;

/**
 * Keeps the user's encrypted id (encryptId of the login reply) under AppConstants.zkuIdKey, so the
 * next login sends it back.
 */
public class UidStore {

    public static String getUid() {
        // A key that was never saved reads back as an empty string.
        return PrefsHelper.getInstance().getString(AppConstants.zkuIdKey, "");
    }

    public static void saveUid(String uid) {
        PrefsHelper.getInstance().putString(AppConstants.zkuIdKey, uid);
    }
}
