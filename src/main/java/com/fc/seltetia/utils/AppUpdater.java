/*
 * Runs the app-update flow that follows a login response. checkUpdate stores the activity, update
 * info and mode in this singleton, then shows a forced or an optional prompt depending on mode and
 * updateType. Confirming a prompt reports the choice to the server and hands the APK URL to
 * AppLoader, while a progress dialog with a frame animation shows the percentage that the shared
 * download listener passes in. On completion or error the listener is detached and the progress
 * dialog closed; an error then offers to open the URL in a browser, and either choice ends the
 * process. Each checkUpdate call overwrites the fields that the dialogs and listener read later.
 */
package com.fc.seltetia.utils;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Process;
import android.text.TextUtils;
import android.widget.ImageView;

import com.fc.seltetia.R;
import com.fc.seltetia.base.ZKBaseActivity;
import com.fc.seltetia.constants.AppConstants;
import com.fc.seltetia.model.tagLoginInfor;
import com.fc.seltetia.view.DialogHelper;
import com.fc.seltetia.view.DialogListener;
import com.brasarel.request.HttpRequest;
import com.brasarel.request.RequestDispatcher;
import com.lingku.apploadlib.apploader.AppLoader;
import com.lingku.apploadlib.apploader.listener.DownloadError;
import com.lingku.apploadlib.apploader.listener.DownloadListener;
import com.lingku.apploadlib.apploader.task.DownloadTask;
import com.lingku.apploadlib.log.LogUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AppUpdater {

    /**
     * Created on first use by getInstance, which uses double-checked locking so only one instance
     * is built.
     */
    private static AppUpdater instance;
    /**
     * Holds only the download-progress dialog made in downloadApk; updateProgress and
     * cleanupDownload use it, while the prompt dialogs use locals.
     */
    private DialogHelper dialog;
    /**
     * 1 shows only forced updates (updateType 0), 2 shows optional updates (updateType 1) unless
     * that version was skipped, and 3 always shows the optional dialog.
     */
    private int mode;
    /**
     * One listener is reused for every download; ensureDownloadListener creates it before it is
     * first needed.
     */
    private UpdateDownloadListener downloadListener;
    private ZKBaseActivity activity;
    private tagLoginInfor.tagUpdate updateInfo;

    public static AppUpdater getInstance() {
        if (instance == null) {
            synchronized (AppUpdater.class) {
                if (instance == null) {
                    instance = new AppUpdater();
                }
            }
        }
        return instance;
    }

    private AppUpdater() {
    }

    /**
     * Sends the update type and a status to ver/updatecount with no callback. Status 1 is sent
     * when a prompt is shown and status 2 when a download starts.
     */
    private void reportUpdateCount(int type, int status) {
        Map<String, String> params = new HashMap<>();
        params.put("type", type + "");
        params.put("status", status + "");
        String sortParams = HttpRequest.buildParams(params, "leeencry");
        RequestDispatcher.getInstance().request(activity, AppConstants.apiBaseUrl + "ver/updatecount", sortParams,
                null);

    }

    private void showForceUpdateDialog() {
        reportUpdateCount(updateInfo.updateType, 1);
        // Version name, size and update notes are joined with nothing between them.
        String content = updateInfo.versionName + "" + updateInfo.apkSize + "" + updateInfo.updateContent;
        DialogHelper dialog = new DialogHelper(activity);
        dialog.show(2, new DialogListener() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                startDownload(true);
            }
        });
        dialog.showForceUpdate();
        dialog.setContent(content);
        dialog.showDialog();
    }

    private void showOptionalUpdateDialog() {
        reportUpdateCount(updateInfo.updateType, 1);
        String content = updateInfo.versionName + "" + updateInfo.apkSize + "" + updateInfo.updateContent;
        DialogHelper dialog = new DialogHelper(activity);
        dialog.show(1, new DialogListener() {
            @Override
            public void onLeftClick() {
                dialog.dismiss();
                // A skip is recorded only for an optional update raised automatically (mode 2), so
                // mode 3 never stores one. Example: skipping version "2.1" stops the mode 2 prompt
                // while "2.1" is offered again, but "2.2" is shown.
                if (updateInfo.updateType == 1 && mode == 2) {
                    PrefsHelper.getInstance().putString("ignoreVersion", updateInfo.versionName);
                }
            }

            @Override
            public void onRightClick() {
                dialog.dismiss();
                startDownload(false);
            }

            @Override
            public void onCancel() {
                if (updateInfo.updateType == 1 && mode == 2) {
                    PrefsHelper.getInstance().putString("ignoreVersion", updateInfo.versionName);
                }
                dialog.dismiss();
            }
        });
        dialog.showNormalUpdate();
        dialog.setContent(content);
        dialog.showDialog();
    }

    private void ensureDownloadListener() {
        if (downloadListener == null) {
            downloadListener = new UpdateDownloadListener();
        }
    }

    /**
     * The fields are assigned before the null check, so even a call that shows nothing replaces
     * the stored activity, info and mode.
     */
    public void checkUpdate(ZKBaseActivity activity, tagLoginInfor.tagUpdate updateInfo, int mode) {
        ensureDownloadListener();
        this.activity = activity;
        this.updateInfo = updateInfo;
        this.mode = mode;
        // With no info or an empty APK URL, no dialog appears in any mode.
        if (updateInfo == null || TextUtils.isEmpty(updateInfo.apkUrl)) {
            return;
        }
        // Mode values other than 1, 2 and 3 show nothing.
        switch (mode) {
            case 1:
                if (updateInfo.updateType == 0) {
                    showForceUpdateDialog();
                }
                break;
            case 2:
                if (updateInfo.updateType == 1 && !(PrefsHelper.getInstance().getString("ignoreVersion", "")).equals(updateInfo
                        .versionName)) {
                    showOptionalUpdateDialog();
                }
                break;
            case 3:
                showOptionalUpdateDialog();
                break;
        }
    }

    /**
     * Reports status 2 before the download starts.
     */
    private void startDownload(final boolean force) {
        reportUpdateCount(updateInfo.updateType, 2);
        downloadApk(force);
    }

    private void downloadApk(final boolean force) {
        DownloadTask request = new DownloadTask(updateInfo.apkUrl);
        request.setPackageName(activity.getPackageName());
        request.setAutoInstall(true);
        // The listener is registered before the download starts and is removed again in
        // cleanupDownload.
        AppLoader.addListener(downloadListener);
        AppLoader.addTask(request);
        AppLoader.refreshState(updateInfo.apkUrl);
        dialog = new DialogHelper(activity);
        // Type 7 is the progress dialog; cancelling it closes it only for an optional update, and
        // the download itself is not stopped here.
        dialog.show(7, new DialogListener() {
            @Override
            public void onCancel() {
                if (!force) {
                    dialog.dismiss();
                }
            }
        });
        // Shows empty progress text until the first progress callback arrives.
        updateProgress("");
        // A forced update cannot be dismissed by the back key or by touching outside the dialog.
        if (force) {
            dialog.setCancelable(false);
            dialog.setCancelableOnTouchOutside(false);
        }
        startProgressAnimation();
        dialog.showDialog();
        AppLoader.startDownload(updateInfo.apkUrl);
    }

    /**
     * Puts the progress animation list on the dialog's image view and starts it; the cast requires
     * that resource to be an AnimationDrawable.
     */
    private void startProgressAnimation() {
        ImageView imageView = (ImageView) dialog.getDialog().findViewById(R.id.dialog_picc);
        imageView.setBackgroundResource(R.drawable.app_update_progress);
        AnimationDrawable background = (AnimationDrawable) imageView.getBackground();
        background.start();
    }

    /**
     * Reads the same background set by startProgressAnimation and stops it only if it is running.
     */
    private void stopProgressAnimation() {
        ImageView imageView = (ImageView) dialog.getDialog().findViewById(R.id.dialog_picc);
        AnimationDrawable background = (AnimationDrawable) imageView.getBackground();
        if (background.isRunning()) {
            background.stop();
        }
    }

    /**
     * Does nothing before the first download has created the progress dialog.
     */
    public void updateProgress(String progress) {
        if (dialog != null) {
            dialog.showUpgradeProgress(progress);
        }
    }

    /**
     * Confirming opens the APK URL with ACTION_VIEW, then finishes the activity and kills the
     * process; cancelling also finishes and kills it.
     */
    private void showDownloadFailedDialog() {
        DialogHelper dialog = new DialogHelper(activity);
        dialog.show(2, new DialogListener() {
            @Override
            public void onConfirm() {
                dialog.dismiss();

                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateInfo.apkUrl));
                activity.startActivity(webIntent);
                activity.finish();
                Process.killProcess(Process.myPid());
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
                activity.finish();
                Process.killProcess(Process.myPid());
            }
        });
        dialog.setTitle("");
        dialog.setContent("监测您当前网络无法自动升级，建议您手动下载安装最新版本");
        dialog.setButtonText("");
        dialog.setButtonTextColor(activity.getResources().getColor(R.color.purple_6447b5));
        dialog.showDialog();
    }

    /**
     * Detaches the listener, then stops the animation and dismisses the progress dialog; the
     * dialog field is left set.
     */
    private void cleanupDownload() {
        AppLoader.removeListener(downloadListener);
        if (dialog != null) {
            stopProgressAnimation();
            dialog.dismiss();
        }
    }

    private class UpdateDownloadListener implements DownloadListener {

        @Override
        public void onProgress(DownloadTask request, long total, long current) {
            // Float division, formatted with no decimals: 512 of 2048 bytes gives 25.0, shown as
            // "25", and 1 of 3 gives 33.33, shown as "33".
            String percent = String.format(Locale.getDefault(), "%.0f", current * 100f / total);
            LogUtil.debug("tag", "percent==" + percent);
            updateProgress(percent);
        }

        @Override
        public void onDownloadComplete(DownloadTask request) {
            cleanupDownload();
        }

        @Override
        public void onError(DownloadTask request, DownloadError error) {
            cleanupDownload();
            // Cleanup runs first, so the progress dialog is gone before the failure dialog
            // appears.
            showDownloadFailedDialog();
        }

    }
}
