/*
 * Publishes the running Application through a static field, which stays null until onCreate runs.
 */
package com.brasarel.base;

import android.app.Application;

public class FCApplication extends Application {
    private static FCApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static FCApplication getInstance() {
        return instance;
    }
}
