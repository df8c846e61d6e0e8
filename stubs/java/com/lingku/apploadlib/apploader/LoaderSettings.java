package com.lingku.apploadlib.apploader;

/**
 * Stand-in for the app loader library com.lingku.apploadlib (not served): settings changed while
 * the loader runs.
 */
public class LoaderSettings {

    /** Downloads started from now on run only on Wi-Fi (true) or on any network (false). */
    public static void setWifiOnly(boolean wifiOnly) {
        AppLoader.wifiOnly = wifiOnly;
    }
}
