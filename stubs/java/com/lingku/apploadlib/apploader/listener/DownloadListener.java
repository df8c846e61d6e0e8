package com.lingku.apploadlib.apploader.listener;

import com.lingku.apploadlib.apploader.AppLoader;
import com.lingku.apploadlib.apploader.task.DownloadTask;

/**
 * Stand-in for the app loader library com.lingku.apploadlib (not served): the callbacks of the
 * loader, all on the main thread, for every task of the loader (a listener tells its own task by
 * the url, task id or package name). A refresh of a task calls again the callback of the state it
 * is in, so a screen can set its buttons from them alone.
 */
public interface DownloadListener {

    /** The download waits for a free place (state 1). */
    default void onWaiting(DownloadTask task) {
    }

    /** The download runs (state 2). */
    default void onDownloadStart(DownloadTask task) {
    }

    /** Bytes arrived: total size of the file (-1 while unknown) and bytes downloaded so far. */
    default void onProgress(DownloadTask task, long total, long done) {
    }

    /** The download stopped before its end and can go on (state 5). */
    default void onDownloadPaused(DownloadTask task) {
    }

    /** The file is complete and waits to be installed (state 6). */
    default void onDownloadComplete(DownloadTask task) {
    }

    /**
     * A task with auto-install finished its download. A listener that does not take this over
     * installs at once.
     */
    default void onInstallRequest(DownloadTask task) {
        AppLoader.install(task.getUrl());
    }

    /** The system installer was started (state 7). */
    default void onInstalling(DownloadTask task) {
    }

    /** The task's package turned up installed after its download; packageName is that package. */
    default void onInstalled(DownloadTask task, String packageName) {
    }

    /** The task's package is installed and can be opened (state 8). */
    default void onReadyToOpen(DownloadTask task) {
    }

    /** The installed package is older than the downloaded one (state 10). */
    default void onOldVersionFound(DownloadTask task) {
    }

    /** The task's app was opened through the loader's PackageUtil.openApp. */
    default void onAppLaunched(DownloadTask task) {
    }

    /** The download failed; the task is paused afterwards (onDownloadPaused follows). */
    default void onError(DownloadTask task, DownloadError error) {
    }
}
