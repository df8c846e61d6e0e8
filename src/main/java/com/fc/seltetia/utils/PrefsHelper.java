/*
 * A lazy singleton over the SharedPreferences file "FCSetting". getInstance creates it on first
 * use and is synchronized, so two threads cannot build two wrappers. Every put commits at once,
 * blocks the calling thread while writing, and returns whether the value reached storage.
 */
package com.fc.seltetia.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.brasarel.base.FCApplication;

/**
 * The app's settings (switches, day counters, shown tips). Kept in the same preference file as
 * com.brasarel.util.AppPreferences ("FCSetting"), so both see one set of keys. Must not be used
 * before FCApplication.onCreate has run.
 */
public class PrefsHelper {

    private static PrefsHelper instance;
    /**
     * Opened once in the constructor from the application context, so the wrapper holds no
     * reference to any screen.
     */
    private final SharedPreferences preferences;

    private PrefsHelper() {
        preferences = FCApplication.getInstance().getApplicationContext().getSharedPreferences("FCSetting", Context.MODE_PRIVATE);
    }

    public static synchronized PrefsHelper getInstance() {
        if (instance == null) {
            instance = new PrefsHelper();
        }
        return instance;
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public boolean putInt(String key, int value) {
        return preferences.edit().putInt(key, value).commit();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean putString(String key, String value) {
        return preferences.edit().putString(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public boolean putBoolean(String key, boolean value) {
        return preferences.edit().putBoolean(key, value).commit();
    }
}
