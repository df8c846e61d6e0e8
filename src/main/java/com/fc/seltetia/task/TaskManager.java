package com.fc.seltetia.task;

import android.content.pm.PackageInfo;

import com.fc.seltetia.cache.InstalledAppCache;
import com.brasarel.base.FCApplication;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tasks that watch installed apps, by key. AppInstallReceiver updates each of them on every
 * package broadcast, then calls refreshInstalledPackages.
 */
public class TaskManager {

    private static TaskManager instance;

    public final Map<String, TaskWatcher> watchers = new ConcurrentHashMap<String, TaskWatcher>();

    private TaskManager() {
    }

    public static synchronized TaskManager getInstance() {
        if (instance == null) {
            instance = new TaskManager();
        }
        return instance;
    }

    /**
     * Re-reads the installed packages from the PackageManager into InstalledAppCache, so a removed
     * package leaves the cache.
     */
    public static void refreshInstalledPackages() {
        List<PackageInfo> packages = FCApplication.getInstance().getPackageManager().getInstalledPackages(0);
        Map<String, String> installed = new ConcurrentHashMap<String, String>();
        for (PackageInfo info : packages) {
            installed.put(info.packageName, "");
        }
        InstalledAppCache.installedPackages.keySet().retainAll(installed.keySet());
        InstalledAppCache.installedPackages.putAll(installed);
    }
}
