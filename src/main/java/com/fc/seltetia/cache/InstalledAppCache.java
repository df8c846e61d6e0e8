package com.fc.seltetia.cache;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Packages seen by the package broadcasts (AppInstallReceiver) or read from the PackageManager
 * (TaskManager.refreshInstalledPackages), keyed by package name.
 */
public class InstalledAppCache {

    public static ConcurrentHashMap<String, String> installedPackages = new ConcurrentHashMap<String, String>();
}
