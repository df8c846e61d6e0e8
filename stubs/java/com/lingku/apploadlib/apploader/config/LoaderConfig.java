package com.lingku.apploadlib.apploader.config;

import android.content.Context;

/**
 * Stand-in for the app loader library com.lingku.apploadlib (not served): the loader's settings,
 * made with the Builder and handed to AppLoader.init.
 */
public class LoaderConfig {

    public final Context context;
    public final int maxDownloadCount;
    public final int threadCount;
    public final int timeout;
    public final boolean autoInstall;
    public final boolean wifiOnly;
    public final String downloadDir;

    private LoaderConfig(Builder b) {
        context = b.context;
        maxDownloadCount = b.maxDownloadCount;
        threadCount = b.threadCount;
        timeout = b.timeout;
        autoInstall = b.autoInstall;
        wifiOnly = b.wifiOnly;
        downloadDir = b.downloadDir;
    }

    public static class Builder {
        private final Context context;
        private int maxDownloadCount = 2;
        private int threadCount = 1;
        private int timeout = 10000;
        private boolean autoInstall;
        private boolean wifiOnly;
        private String downloadDir;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        /** How many downloads run at once; more wait (state 1). */
        public Builder setMaxDownloadCount(int count) {
            maxDownloadCount = count;
            return this;
        }

        /** Connections per download; the stand-in downloads each file over one connection. */
        public Builder setThreadCount(int count) {
            threadCount = count;
            return this;
        }

        /** Connect and read timeout in milliseconds. */
        public Builder setTimeout(int millis) {
            timeout = millis;
            return this;
        }

        /** Every task asks to be installed when complete, as DownloadTask.setAutoInstall(true). */
        public Builder setAutoInstall(boolean autoInstall) {
            this.autoInstall = autoInstall;
            return this;
        }

        /** Downloads start only on Wi-Fi. */
        public Builder setWifiOnly(boolean wifiOnly) {
            this.wifiOnly = wifiOnly;
            return this;
        }

        /** The folder of the downloaded files; without it the app's own files folder is used. */
        public Builder setDownloadDir(String dir) {
            downloadDir = dir;
            return this;
        }

        public LoaderConfig build() {
            return new LoaderConfig(this);
        }
    }
}
