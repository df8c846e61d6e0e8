package com.lingku.apploadlib.base;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for the app loader library com.lingku.apploadlib (not served): keeps the application
 * given at start-up, so the loader can read its records and ask the PackageManager before
 * AppLoader.init brings its settings.
 */
public class AppLoadManager {

    private static Context context;

    public static void init(Application application) {
        context = application.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
