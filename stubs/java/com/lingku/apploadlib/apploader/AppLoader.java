package com.lingku.apploadlib.apploader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lingku.apploadlib.apploader.config.LoaderConfig;
import com.lingku.apploadlib.apploader.listener.DownloadError;
import com.lingku.apploadlib.apploader.listener.DownloadListener;
import com.lingku.apploadlib.apploader.task.DownloadTask;
import com.lingku.apploadlib.base.AppLoadManager;
import com.lingku.apploadlib.util.PackageUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app loader library com.lingku.apploadlib (not served): the loader. It downloads
 * each task's url over HTTP on a thread of its own into the download folder, tells its listeners
 * on the main thread, keeps a record of every task in the app's SharedPreferences (so a task and
 * its file are known again after a restart), installs through the system installer and reads
 * installed packages from the PackageManager. Tasks are keyed by their url. Listeners hear each
 * call's outcome posted to the main thread, after the call has returned.
 */
public class AppLoader {

    /** Not downloaded: a download click starts it. */
    public static final int STATE_NONE = 0;
    /** Waits for a free place among the running downloads. */
    public static final int STATE_WAITING = 1;
    /** Downloading. */
    public static final int STATE_DOWNLOADING = 2;
    /** Stopped before its end (paused or failed): a download click goes on with it. */
    public static final int STATE_PAUSED = 5;
    /** The file is complete: an install click installs it. */
    public static final int STATE_DOWNLOADED = 6;
    /** The system installer was started for it. */
    public static final int STATE_INSTALLING = 7;
    /** The task's package is installed. */
    public static final int STATE_INSTALLED = 8;
    /** The task's package is installed in a lower version than the downloaded file. */
    public static final int STATE_OLD_VERSION = 10;

    private static final String RECORDS = "apploader_records";

    static volatile boolean wifiOnly;
    private static LoaderConfig config;
    private static Context loadedFor;
    private static final List<DownloadListener> listeners = new ArrayList<>();
    private static final Map<String, Entry> entries = new LinkedHashMap<>();
    private static final LinkedList<Entry> queue = new LinkedList<>();
    private static int running;

    /** What the loader keeps of one task. */
    private static class Entry {
        DownloadTask task;
        int state;
        boolean complete;
        /** The task's credential package was installed when the loader last looked. */
        boolean credentialInstalled;
        boolean removed;
        volatile boolean stop;
        volatile long total = -1;
        volatile long done;

        Entry(DownloadTask task) {
            this.task = task;
        }
    }

    public static void init(LoaderConfig loaderConfig) {
        context();
        config = loaderConfig;
        wifiOnly = loaderConfig.wifiOnly;
    }

    public static void addListener(DownloadListener listener) {
        context();
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    /**
     * Adds the task, or puts it in place of the task of the same url, which keeps its state and
     * file; the install of a new task's credential package is counted from now.
     */
    public static void addTask(DownloadTask task) {
        context();
        Entry e = entries.get(task.getUrl());
        if (e == null) {
            e = new Entry(task);
            e.credentialInstalled = PackageUtil.isInstalled(task.getCredentialId());
            entries.put(task.getUrl(), e);
        } else {
            if (!TextUtils.equals(e.task.getCredentialId(), task.getCredentialId())) {
                e.credentialInstalled = PackageUtil.isInstalled(task.getCredentialId());
            }
            e.task = task;
        }
        save(e);
    }

    /** The task of the url as the loader keeps it, with its file; null if there is none. */
    public static DownloadTask getRecord(DownloadTask task) {
        context();
        Entry e = entries.get(task.getUrl());
        return e == null ? null : e.task;
    }

    /** The state of the url's task (STATE_*); STATE_NONE for an unknown url. */
    public static int getState(String url) {
        context();
        Entry e = entries.get(url);
        return e == null ? STATE_NONE : resolve(e);
    }

    /**
     * Reads the task's state again (its file, the PackageManager) and calls the listeners'
     * callback of that state; onInstalled first when the package turned up since the download,
     * or the task's credential package since the loader last looked (a market task's app).
     */
    public static void refreshState(String url) {
        context();
        final Entry e = entries.get(url);
        if (e == null) {
            return;
        }
        int before = e.state;
        int resolved = resolve(e);
        if (resolved == STATE_INSTALLING) {
            // Back from the installer without the package: the file waits again.
            resolved = STATE_DOWNLOADED;
        }
        final int state = resolved;
        final boolean installed = state == STATE_INSTALLED && (before == STATE_DOWNLOADED || before == STATE_INSTALLING);
        final String credential = e.task.getCredentialId();
        boolean credentialNow = !TextUtils.equals(credential, packageOf(e.task)) && PackageUtil.isInstalled(credential);
        final boolean credentialNew = credentialNow && !e.credentialInstalled;
        e.credentialInstalled = credentialNow;
        e.state = state;
        save(e);
        tell(new Runnable() {
            @Override
            public void run() {
                callState(e, state, installed, credentialNew ? credential : null);
            }
        });
    }

    private static void callState(Entry e, int state, boolean installed, String credential) {
        List<DownloadListener> ls = new ArrayList<>(listeners);
        for (DownloadListener l : ls) {
            if (installed) {
                l.onInstalled(e.task, packageOf(e.task));
            }
            if (credential != null) {
                l.onInstalled(e.task, credential);
            }
        }
        for (DownloadListener l : ls) {
            switch (state) {
                case STATE_WAITING:
                    l.onWaiting(e.task);
                    break;
                case STATE_DOWNLOADING:
                    l.onProgress(e.task, e.total, e.done);
                    break;
                case STATE_PAUSED:
                    l.onDownloadPaused(e.task);
                    break;
                case STATE_DOWNLOADED:
                    l.onDownloadComplete(e.task);
                    break;
                case STATE_INSTALLED:
                    l.onReadyToOpen(e.task);
                    break;
                case STATE_OLD_VERSION:
                    l.onOldVersionFound(e.task);
                    break;
            }
        }
    }

    /** Starts the url's download, or goes on with it after a pause. */
    public static void startDownload(String url) {
        context();
        final Entry e = entries.get(url);
        if (e == null) {
            return;
        }
        // A running download is not started again. A complete one is announced as downloaded
        // again (its installer opens once more). Nor is one started whose package is installed,
        // but for the app's own package (its update).
        if (e.state == STATE_WAITING || e.state == STATE_DOWNLOADING) {
            return;
        }
        if (e.complete && fileOf(url).exists()) {
            tell(new Runnable() {
                @Override
                public void run() {
                    finished(e, STATE_DOWNLOADED, null);
                }
            });
            return;
        }
        String packageName = packageOf(e.task);
        if (PackageUtil.isInstalled(packageName) && !packageName.equals(loadedFor.getPackageName())) {
            return;
        }
        if (wifiOnly && !onWifi()) {
            e.state = STATE_PAUSED;
            save(e);
            tell(new Runnable() {
                @Override
                public void run() {
                    finished(e, STATE_PAUSED, new DownloadError(DownloadError.ERROR_WIFI_ONLY, "downloads are set to Wi-Fi only"));
                }
            });
            return;
        }
        if (running >= maxDownloads()) {
            e.state = STATE_WAITING;
            queue.add(e);
            tell(new Runnable() {
                @Override
                public void run() {
                    for (DownloadListener l : new ArrayList<>(listeners)) {
                        l.onWaiting(e.task);
                    }
                }
            });
            return;
        }
        begin(e);
    }

    /** Pauses the url's download; it goes on from where it stopped. */
    public static void pauseDownload(String url) {
        final Entry e = entries.get(url);
        if (e == null) {
            return;
        }
        if (e.state == STATE_DOWNLOADING) {
            e.stop = true;
        } else if (e.state == STATE_WAITING) {
            queue.remove(e);
            e.state = STATE_PAUSED;
            save(e);
            tell(new Runnable() {
                @Override
                public void run() {
                    finished(e, STATE_PAUSED, null);
                }
            });
        }
    }

    /**
     * Starts the system installer for the url's downloaded file (file:// uri, new task). Does
     * nothing unless the file is complete and its installer not started already.
     */
    public static void install(String url) {
        Context context = context();
        final Entry e = entries.get(url);
        if (e == null || !e.complete || !fileOf(url).exists() || e.state == STATE_INSTALLING) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(fileOf(url)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        e.state = STATE_INSTALLING;
        save(e);
        tell(new Runnable() {
            @Override
            public void run() {
                for (DownloadListener l : new ArrayList<>(listeners)) {
                    l.onInstalling(e.task);
                }
            }
        });
    }

    /**
     * Stops the url's download and forgets the task and its record. A complete file stays where
     * it is; an unfinished one is deleted.
     */
    public static void removeTask(String url) {
        context();
        Entry e = entries.remove(url);
        if (e == null) {
            return;
        }
        e.removed = true;
        e.stop = true;
        queue.remove(e);
        if (!e.complete && e.state != STATE_DOWNLOADING) {
            fileOf(url).delete();
        }
        records().edit().remove(url).apply();
    }

    /** Forgets the tasks that were added but never downloaded. */
    public static void cleanUp() {
        context();
        Iterator<Entry> it = entries.values().iterator();
        while (it.hasNext()) {
            Entry e = it.next();
            if (resolve(e) == STATE_NONE) {
                it.remove();
                records().edit().remove(e.task.getUrl()).apply();
            }
        }
    }

    /** Tells the listeners that the package's app was opened (from PackageUtil.openApp). */
    public static void appLaunched(String packageName) {
        context();
        for (final Entry e : new ArrayList<>(entries.values())) {
            if (TextUtils.equals(packageName, packageOf(e.task))) {
                tell(new Runnable() {
                    @Override
                    public void run() {
                        for (DownloadListener l : new ArrayList<>(listeners)) {
                            l.onAppLaunched(e.task);
                        }
                    }
                });
            }
        }
    }

    /** The file the url downloads to. */
    public static File fileOf(String url) {
        File dir;
        if (config != null && !TextUtils.isEmpty(config.downloadDir)) {
            dir = new File(config.downloadDir);
        } else {
            Context context = context();
            dir = context.getExternalFilesDir("apk");
            if (dir == null) {
                dir = new File(context.getFilesDir(), "apk");
            }
        }
        return new File(dir, Integer.toHexString(url.hashCode()) + ".apk");
    }

    // ---- inside the loader ----

    /**
     * The application context. When the application is a new one (the app started again), the
     * loader starts over from its records.
     */
    private static Context context() {
        Context context = AppLoadManager.getContext();
        if (context == null && config != null) {
            context = config.context;
        }
        if (context != loadedFor) {
            loadedFor = context;
            if (config != null && config.context != context) {
                config = null;
            }
            listeners.clear();
            entries.clear();
            queue.clear();
            running = 0;
            load();
        }
        return context;
    }

    private static SharedPreferences records() {
        return loadedFor.getSharedPreferences(RECORDS, Context.MODE_PRIVATE);
    }

    private static void load() {
        for (Map.Entry<String, ?> kv : records().getAll().entrySet()) {
            try {
                JSONObject o = new JSONObject(String.valueOf(kv.getValue()));
                DownloadTask task = new DownloadTask(kv.getKey())
                        .setTaskId(o.optString("taskId", null))
                        .setPackageName(o.optString("packageName", null))
                        .setCredentialId(o.optString("credentialId", null))
                        .setAppId(o.optString("appId", null))
                        .setAutoInstall(o.optBoolean("autoInstall"));
                Entry e = new Entry(task);
                e.state = o.optInt("state");
                if (e.state == STATE_WAITING || e.state == STATE_DOWNLOADING) {
                    e.state = STATE_PAUSED;
                } else if (e.state == STATE_INSTALLING) {
                    e.state = STATE_DOWNLOADED;
                }
                e.complete = o.optBoolean("complete");
                e.credentialInstalled = o.optBoolean("credentialInstalled");
                e.total = o.optLong("total", -1);
                e.done = o.optLong("done");
                entries.put(kv.getKey(), e);
            } catch (JSONException ignored) {
                // not a record of this loader
            }
        }
    }

    private static void save(Entry e) {
        JSONObject o = new JSONObject();
        try {
            o.put("taskId", e.task.getTaskId());
            o.put("packageName", e.task.getPackageName());
            o.put("credentialId", e.task.getCredentialId());
            o.put("appId", e.task.getAppId());
            o.put("autoInstall", e.task.isAutoInstall());
            o.put("state", e.state);
            o.put("complete", e.complete);
            o.put("credentialInstalled", e.credentialInstalled);
            o.put("total", e.total);
            o.put("done", e.done);
        } catch (JSONException ignored) {
            // keys and values are plain
        }
        records().edit().putString(e.task.getUrl(), o.toString()).apply();
    }

    private static String packageOf(DownloadTask task) {
        return !TextUtils.isEmpty(task.getPackageName()) ? task.getPackageName() : task.getCredentialId();
    }

    /** The state from the task's file and the PackageManager; running downloads keep theirs. */
    private static int resolve(Entry e) {
        if (e.state == STATE_WAITING || e.state == STATE_DOWNLOADING) {
            return e.state;
        }
        File file = fileOf(e.task.getUrl());
        boolean complete = e.complete && file.exists();
        String packageName = packageOf(e.task);
        if (PackageUtil.isInstalled(packageName)) {
            return complete && olderInstalled(file, packageName) ? STATE_OLD_VERSION : STATE_INSTALLED;
        }
        if (complete) {
            return e.state == STATE_INSTALLING ? STATE_INSTALLING : STATE_DOWNLOADED;
        }
        return file.exists() ? STATE_PAUSED : STATE_NONE;
    }

    private static boolean olderInstalled(File apk, String packageName) {
        PackageManager pm = loadedFor.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), 0);
        if (archive == null) {
            return false;
        }
        try {
            return pm.getPackageInfo(packageName, 0).versionCode < archive.versionCode;
        } catch (PackageManager.NameNotFoundException x) {
            return false;
        }
    }

    private static boolean onWifi() {
        ConnectivityManager cm = (ConnectivityManager) loadedFor.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static int maxDownloads() {
        return config != null ? config.maxDownloadCount : 2;
    }

    private static int timeout() {
        return config != null ? config.timeout : 10000;
    }

    private static void begin(final Entry e) {
        running++;
        e.state = STATE_DOWNLOADING;
        e.stop = false;
        e.complete = false;
        save(e);
        final File file = fileOf(e.task.getUrl());
        final int timeout = timeout();
        tell(new Runnable() {
            @Override
            public void run() {
                for (DownloadListener l : new ArrayList<>(listeners)) {
                    l.onDownloadStart(e.task);
                }
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(e, file, timeout);
            }
        }, "apploader").start();
    }

    /** On the download thread: fetches the url into the file, going on from a partial file. */
    private static void download(final Entry e, File file, int timeout) {
        HttpURLConnection conn = null;
        try {
            file.getParentFile().mkdirs();
            long have = file.exists() ? file.length() : 0;
            conn = (HttpURLConnection) new URL(e.task.getUrl()).openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            if (have > 0) {
                conn.setRequestProperty("Range", "bytes=" + have + "-");
            }
            int code = conn.getResponseCode();
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IOException("HTTP " + code);
            }
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            if (!append) {
                have = 0;
            }
            long length = conn.getContentLengthLong();
            e.total = length < 0 ? -1 : have + length;
            e.done = have;
            OutputStream out;
            try {
                out = new FileOutputStream(file, append);
            } catch (IOException x) {
                post(e, STATE_PAUSED, new DownloadError(DownloadError.ERROR_STORAGE, x.toString()));
                return;
            }
            InputStream in = conn.getInputStream();
            try {
                byte[] buf = new byte[8192];
                long lastPost = 0;
                int n;
                while ((n = in.read(buf)) != -1) {
                    if (e.stop) {
                        post(e, STATE_PAUSED, null);
                        return;
                    }
                    out.write(buf, 0, n);
                    e.done += n;
                    long now = SystemClock.uptimeMillis();
                    if (now - lastPost >= 200) {
                        lastPost = now;
                        post(e, STATE_DOWNLOADING, null);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (e.total < 0) {
                e.total = e.done;
            }
            post(e, STATE_DOWNLOADED, null);
        } catch (IOException x) {
            post(e, STATE_PAUSED, new DownloadError(DownloadError.ERROR_NETWORK, x.toString()));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** Tells the listeners on the main thread, after the caller's call has returned. */
    private static void tell(Runnable callbacks) {
        new Handler(Looper.getMainLooper()).post(callbacks);
    }

    /** From the download thread to the main thread: progress, the end, a pause or a failure. */
    private static void post(final Entry e, final int state, final DownloadError error) {
        tell(new Runnable() {
            @Override
            public void run() {
                if (state == STATE_DOWNLOADING) {
                    if (!e.removed && e.state == STATE_DOWNLOADING) {
                        for (DownloadListener l : new ArrayList<>(listeners)) {
                            l.onProgress(e.task, e.total, e.done);
                        }
                    }
                    return;
                }
                running--;
                if (!e.removed) {
                    finished(e, state, error);
                }
                while (running < maxDownloads() && !queue.isEmpty()) {
                    begin(queue.poll());
                }
            }
        });
    }

    private static void finished(Entry e, int state, DownloadError error) {
        e.state = state;
        e.complete = state == STATE_DOWNLOADED;
        save(e);
        // One set of listeners for the whole end, so a listener that leaves on onDownloadComplete
        // still hears onInstallRequest.
        List<DownloadListener> ls = new ArrayList<>(listeners);
        if (state == STATE_DOWNLOADED) {
            for (DownloadListener l : ls) {
                l.onProgress(e.task, e.total, e.done);
            }
            for (DownloadListener l : ls) {
                l.onDownloadComplete(e.task);
            }
            if (e.task.isAutoInstall() || (config != null && config.autoInstall)) {
                for (DownloadListener l : ls) {
                    l.onInstallRequest(e.task);
                }
            }
            return;
        }
        if (error != null) {
            for (DownloadListener l : ls) {
                l.onError(e.task, error);
            }
        }
        for (DownloadListener l : ls) {
            l.onDownloadPaused(e.task);
        }
    }
}
