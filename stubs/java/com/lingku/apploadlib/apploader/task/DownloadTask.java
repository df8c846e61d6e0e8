package com.lingku.apploadlib.apploader.task;

import com.lingku.apploadlib.apploader.AppLoader;

import java.io.File;
import java.util.List;

/**
 * Stand-in for the app loader library com.lingku.apploadlib (not served): one download, keyed by
 * its url, and at the same time its record (the ids and package kept with it; its file is
 * AppLoader.fileOf(url)). The setters return the task, so a task is built in one expression.
 */
public class DownloadTask {

    private final String url;
    private String taskId;
    private String packageName;
    private String credentialId;
    private String appId;
    private boolean autoInstall;
    private List<String> fileUniqueValues;

    public DownloadTask(String url) {
        this.url = url;
    }

    public DownloadTask setTaskId(String taskId) {
        this.taskId = taskId;
        return this;
    }

    public DownloadTask setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public DownloadTask setCredentialId(String credentialId) {
        this.credentialId = credentialId;
        return this;
    }

    public DownloadTask setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    /** Ask the listeners to install as soon as the file is complete (see onInstallRequest). */
    public DownloadTask setAutoInstall(boolean autoInstall) {
        this.autoInstall = autoInstall;
        return this;
    }

    /** Values that tell this task's file apart; kept with the task. */
    public DownloadTask setFileUniqueValues(List<String> values) {
        this.fileUniqueValues = values;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getCredentialId() {
        return credentialId;
    }

    public String getAppId() {
        return appId;
    }

    public boolean isAutoInstall() {
        return autoInstall;
    }

    /** Where the downloaded file lies. */
    public FileInfo getFileInfo() {
        return new FileInfo(AppLoader.fileOf(url));
    }

    public static class FileInfo {
        private final File file;

        FileInfo(File file) {
            this.file = file;
        }

        public String getDirectory() {
            return file.getParent();
        }

        public String getFileName() {
            return file.getName();
        }
    }
}
