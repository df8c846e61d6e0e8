/*
 * Wraps one private SharedPreferences file named FCSetting behind a lazily created singleton, with
 * typed get and put calls for booleans, strings and longs. The singleton takes its context from
 * FCApplication, so it must not be first requested before that application's onCreate has run.
 * Each call reopens the file by name instead of keeping the SharedPreferences object.
 */
package com.brasarel.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.brasarel.base.FCApplication;

public class AppPreferences {

    /**
     * Public and not final, so any caller can change this key name for all later lookups.
     */
    public static String ROOT_PATH_KEY = "rootPath";

    private static AppPreferences instance;
    private final String fileName;
    private Context appContext;

    private AppPreferences() {
        fileName = "FCSetting";
        this.appContext = FCApplication.getInstance().getApplicationContext();
    }

    public static AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences();
        }
        return instance;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return appContext.getSharedPreferences(fileName, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }


    public boolean putBoolean(String key, boolean value) {
        SharedPreferences preferences = appContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously and returns false if the write failed, and each put method
        // passes that result on.
        return editor.commit();
    }

    public String getString(String key, String defaultValue) {
        return appContext.getSharedPreferences(fileName, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public boolean putString(String key, String value) {
        SharedPreferences preferences = appContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        return editor.commit();
    }

    public long getLong(String key, long defaultValue) {
        return appContext.getSharedPreferences(fileName, Context.MODE_PRIVATE).getLong(key, defaultValue);
    }

    public boolean putLong(String key, long value) {
        SharedPreferences preferences = appContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        return editor.commit();
    }
}
