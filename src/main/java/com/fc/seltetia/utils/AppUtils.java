/*
 * Static helpers shared by the app's screens, holding no state except two static fields: the time
 * of the last accepted click and whether the install tip has been shown in this run. Package
 * queries (version, signature MD5, install check, launch, market page) go through PackageManager.
 * Images are read from a content Uri in two passes, first the bounds and then the sampled pixels.
 * Failure dialogs are all built through DialogHelper in one order: listener first, then content,
 * then showDialog. getHoldInstallBitmap and showHoldInstallDialog work as a pair through
 * holdInstallShown, and getShareImageDir reads back the root path that createSdCardDir writes.
 */
package com.fc.seltetia.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.brasarel.base.FCApplication;
import com.brasarel.cache.ImageLoader;
import com.brasarel.cache.ImageRequest;
import com.brasarel.cache.LoadCallback;
import com.brasarel.request.HttpRequest;
import com.brasarel.request.RequestDispatcher;
import com.brasarel.util.AppPreferences;
import com.brasarel.util.DeviceInfo;
import com.brasarel.util.SystemUtil;
import com.fc.seltetia.R;
import com.fc.seltetia.base.ZKBaseActivity;
import com.fc.seltetia.model.tagLoginInfor;
import com.fc.seltetia.state.AppState;
import com.fc.seltetia.ui.FrontService;
import com.fc.seltetia.ui.TestActivity;
import com.fc.seltetia.ui.WebActivity;
import com.fc.seltetia.view.DialogHelper;
import com.fc.seltetia.view.DialogListener;
import com.lingku.apploadlib.log.LogUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Package and app-identity helpers, and the helpers shared by the screens: the dialogs for
 * request and download failures, bitmaps, files, the task status report and the foreground
 * service.
 */
public class AppUtils {

    /**
     * Time of the last click that isFastRepeatClick let through; it is static, so every screen in
     * the process shares one window.
     */
    private static long lastClickTime;
    /**
     * The install tip is shown once per run; afterwards getHoldInstallBitmap gives null, so the
     * caller goes on to install.
     */
    private static boolean holdInstallShown;

    /**
     * versionName of this app, "" if it can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName is optional in the manifest and may be null, so it is mapped to "" and
            // callers can concatenate it safely.
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The distribution channel, from the UMENG_CHANNEL meta-data; "" when there is none.
     */
    public static String getChannel(Context context) {
        String channel = SystemUtil.getMetaDataString(context, "UMENG_CHANNEL");
        return channel == null ? "" : channel;
    }

    /**
     * MD5 of this app's signing certificate, as 32 lower-case hex characters; "" if it can't be
     * read.
     */
    public static String getAppSignature(Context context) {
        try {
            // GET_SIGNATURES fills info.signatures, and only the first certificate is hashed, so
            // an app signed with several certificates is identified by its first one alone.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            byte[] digest = MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xFF turns the signed byte into 0..255, so each byte gives exactly
                // two digits: -1 becomes "ff" and 10 becomes "0a".
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Folder for images to share and for picked/cropped pictures: "share" under the app's root
     * folder on the SD card, or under the app's own files folder when there is no root folder.
     * Created when missing.
     */
    public static String getShareImageDir() {
        // createSdCardDir stores this key only when an SD card is present; while the key is empty,
        // the app's private files folder is used instead.
        String root = AppPreferences.getInstance().getString(AppPreferences.ROOT_PATH_KEY, "");
        if (TextUtils.isEmpty(root)) {
            root = FCApplication.getInstance().getFilesDir().getAbsolutePath();
        }
        File dir = new File(root, "share");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        // An empty name is answered without asking PackageManager.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the app's launcher screen. Returns false when it has none or can't be started.
     */
    public static boolean launchApp(Activity activity, String packageName) {
        try {
            // getLaunchIntentForPackage gives null for a package that is missing or has no
            // launcher activity.
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) {
                LogUtil.log("tag", "no launch intent for " + packageName);
                return false;
            }
            // The started app gets its own task instead of joining this app's back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * For a request that failed with code 51 (network): a "click to refresh" dialog. Refresh shows
     * the loading bar again under the same tag and stage the screen used (see
     * ZKBaseActivity.showLoadingBar) and sends the same request again.
     */
    public static void showNetRetryDialog(final String tag, final int stage, final ZKBaseActivity activity, final HttpRequest request) {
        final DialogHelper dialog = new DialogHelper(activity);
        dialog.show(2, new DialogListener() {
            @Override
            public void onConfirm() {
                // The dialog is closed before the loading bar shows, so the two never overlap; the
                // same request object is then enqueued again.
                dialog.dismiss();
                activity.showLoadingBar(tag, stage);
                RequestDispatcher.getInstance().enqueue(activity, request);
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
        // All dialogs here follow this order: show() sets the kind and listener, the content
        // setters fill it, and showDialog() puts it on screen.
        dialog.showNetTimeout();
        dialog.showDialog();
    }

    /**
     * This version may no longer be used: the dialog can't be closed, its button opens the url
     * (where the new version is) in the browser.
     */
    public static void showOpenUrlDialog(final ZKBaseActivity activity, final String url) {
        final DialogHelper dialog = new DialogHelper(activity);
        dialog.show(2, new DialogListener() {
            @Override
            public void onConfirm() {
                // The dialog is not dismissed, so when the user comes back from the browser the
                // same dialog is still there.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
        dialog.showVersionBroken();
        dialog.showDialog();
    }

    /**
     * The account may not log in: names the user id and the support QQ, and the button (or back)
     * ends the app.
     */
    public static void showAccountBlockedDialog(final ZKBaseActivity activity, String userId, String qq) {
        final DialogHelper dialog = new DialogHelper(activity);
        dialog.show(2, new DialogListener() {
            @Override
            public void onConfirm() {
                exit();
            }

            @Override
            public void onCancel() {
                exit();
            }

            // Confirm and cancel both come here. Finishing the screen alone would leave the rest
            // of the app running, so killProcess ends the whole process.
            private void exit() {
                dialog.dismiss();
                activity.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        dialog.setCancelable(false);
        dialog.setCancelableOnTouchOutside(false);
        dialog.setTitle("账号异常");
        dialog.setContent("您的账号（ID：" + userId + "）已被限制使用，如有疑问请联系QQ客服：" + qq);
        dialog.setButtonText("退出");
        dialog.setButtonTextColor(activity.getResources().getColor(R.color.purple_6447b5));
        dialog.showDialog();
    }

    /**
     * A system property (android.os.SystemProperties), "" when missing or unreadable.
     */
    public static String getSystemProperty(String key) {
        try {
            // SystemProperties is not part of the public SDK, so it is reached by reflection. Any
            // failure on the way, such as a missing class or method or refused access, falls to
            // the catch and gives "".
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class, String.class);
            String value = (String) get.invoke(null, key, "");
            return value == null ? "" : value;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Decodes the image, sampled down by powers of two while the longer side stays at least maxSize.
     * Null if it can't be read.
     */
    public static Bitmap decodeSampledBitmap(Uri uri, int maxSize) {
        // This first pass reads only the dimensions. A stream can be consumed only once, so the
        // pixels are read below from a newly opened stream.
        int[] size = getImageSize(uri);
        if (size[0] == 0 || size[1] == 0) {
            return null;
        }
        int sample = 1;
        if (maxSize > 0) {
            // Doubles the sample while halving once more still leaves at least maxSize. Example:
            // 4000x3000 with maxSize 1000 gives 2000 (sample 2), then 1000 (sample 4), then stops
            // at 500, so the result is 1000x750. A maxSize of 0 or less keeps the full size.
            while (Math.max(size[0], size[1]) / (sample * 2) >= maxSize) {
                sample *= 2;
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        InputStream in = null;
        try {
            in = FCApplication.getInstance().getContentResolver().openInputStream(uri);
            // An inSampleSize of n keeps every n-th pixel in each direction, so memory drops by
            // about n squared.
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * {width, height} of the image; {0, 0} if it can't be read.
     */
    public static int[] getImageSize(Uri uri) {
        int[] size = new int[]{0, 0};
        InputStream in = null;
        try {
            in = FCApplication.getInstance().getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inJustDecodeBounds fills outWidth and outHeight without allocating pixels;
            // decodeStream then returns null, which is why its result is ignored.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            // If the stream is not a decodable image, the out sizes are not positive and {0, 0}
            // stays.
            if (options.outWidth > 0 && options.outHeight > 0) {
                size[0] = options.outWidth;
                size[1] = options.outHeight;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(in);
        }
        return size;
    }

    /**
     * Scales down, keeping the aspect ratio, so the longer side is maxSize. Smaller images come
     * back as they are.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxSize) {
        // A null bitmap or a maxSize of 0 or less is passed straight back.
        if (bitmap == null || maxSize <= 0) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longer = Math.max(width, height);
        if (longer <= maxSize) {
            return bitmap;
        }
        // Example: 4000x3000 with maxSize 1000 gives a scale of 0.25, so the result is 1000x750.
        float scale = maxSize * 1.0f / longer;
        // Math.max(1, …) stops a very thin image from rounding to a zero side, which
        // createScaledBitmap rejects. For example, 3000x1 at maxSize 1000 gives 1000x1 instead of
        // 1000x0.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
    }

    /**
     * The name, or, when dir already holds a file of that name, the name with "(1)", "(2)"…
     * before its extension. Example: "a.png" taken gives "a(1).png".
     */
    public static String buildUniqueFileName(String dir, String name) {
        if (!new File(dir, name).exists()) {
            return name;
        }
        // Only a dot after the first character starts an extension, so ".nomedia" becomes
        // ".nomedia(1)" and "a.tar.gz" becomes "a.tar(1).gz".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        int i = 1;
        String candidate;
        // Counts up from 1 until a free name is found; with a(1).png and a(2).png both taken, the
        // result is a(3).png.
        do {
            candidate = base + "(" + i + ")" + ext;
            i++;
        } while (new File(dir, candidate).exists());
        return candidate;
    }

    /**
     * Writes the bitmap at full quality; returns the path, or null if it could not be written.
     */
    public static String saveBitmapToFile(String path, Bitmap bitmap, Bitmap.CompressFormat format) {
        FileOutputStream out = null;
        try {
            File file = new File(path);
            // Missing parent folders are created before the stream is opened, because
            // FileOutputStream cannot create them.
            if (file.getParentFile() != null && !file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            out = new FileOutputStream(file);
            // Quality 100 is the highest; PNG ignores the quality value.
            if (!bitmap.compress(format, 100, out)) {
                return null;
            }
            out.flush();
            return path;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Makes two parts of the text links: positions {start1, end1, start2, end2} (end exclusive)
     * bracket 《用户协议》 and 《隐私政策》, which open the user agreement and the privacy policy
     * pages.
     */
    public static void setProtocolText(final Activity activity, TextView textView, String text, int[] positions) {
        SpannableString spannable = new SpannableString(text);
        // positions must hold four offsets inside text, each start before its end; otherwise
        // setSpan throws.
        spannable.setSpan(new PageLink(activity, R.string.user_agreement_title, R.string.user_agreement_url),
                positions[0], positions[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new PageLink(activity, R.string.privacy_policy_title, R.string.privacy_policy_url),
                positions[2], positions[3], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannable);
        // Without LinkMovementMethod, the TextView does not pass taps on to ClickableSpan.onClick.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight keeps a pressed link from flashing a background color.
        textView.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * A clickable part of the protocol text. It keeps only resource ids and reads the strings when
     * clicked.
     */
    private static class PageLink extends ClickableSpan {
        private final Activity activity;
        private final int titleRes;
        private final int urlRes;

        PageLink(Activity activity, int titleRes, int urlRes) {
            this.activity = activity;
            this.titleRes = titleRes;
            this.urlRes = urlRes;
        }

        @Override
        public void onClick(View widget) {
            Bundle bundle = new Bundle();
            bundle.putString("url", activity.getString(urlRes));
            bundle.putString("title", activity.getString(titleRes));
            // WebActivity receives the page through the "url" and "title" bundle keys.
            ActivityNavigator.startActivityWithBundle(activity, WebActivity.class, bundle);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Replaces the default link look (theme link color with underline) with the app's
            // purple and no underline.
            ds.setColor(activity.getResources().getColor(R.color.purple_6447b5));
            ds.setUnderlineText(false);
        }
    }

    /**
     * This app's name as the launcher shows it.
     */
    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * True where the app can't see which app is in front: Android 5.0 and later without usage
     * access. Such devices get the usage-access header and the "open the app" tips.
     */
    public static boolean isUnsupportedDevice(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !SystemUtil.hasUsageAccess(context);
    }

    /**
     * Starts FrontService, whose ongoing notification names the app being tried.
     */
    public static void startFrontService(Context context, int type, String appName) {
        // The two values travel as the extras "type" and "appName". Calling this again while the
        // service runs delivers the new extras to the same service; no second one is started.
        Intent intent = new Intent(context, FrontService.class);
        intent.putExtra("type", type);
        intent.putExtra("appName", appName);
        context.startService(intent);
    }

    public static void stopFrontService(Context context) {
        // Stopping a service that is not running does nothing.
        context.stopService(new Intent(context, FrontService.class));
    }

    /**
     * Reports a step of a task to the statistics (Umeng event "task_status"). type is the task
     * kind (1 try-app, 2 sign, 3 screenshot, 4 high-reward, 5 large, 6 market); status the step
     * (1 download started, 2 downloaded, 3 installed, 4 opened).
     */
    public static void reportTypedStatus(int type, int status, String taskId) {
        Map<String, String> map = new HashMap<String, String>();
        // Umeng event attributes are strings, so the numbers are sent as text, and a null taskId
        // is sent as "".
        map.put("type", type + "");
        map.put("status", status + "");
        map.put("taskId", taskId == null ? "" : taskId);
        LogUtil.log("tag", "task status type=" + type + ",status=" + status + ",taskId=" + taskId);
        MobclickAgent.onEvent(FCApplication.getInstance().getApplicationContext(), "task_status", map);
    }

    /**
     * Downloaded share in percent, 0..100. The two sizes may come in either order (the smaller is
     * the downloaded part); 0 while the total is unknown.
     */
    public static int calcDownloadPercent(long size1, long size2) {
        // Example: (420, 1000) and (1000, 420) both give 42. A total of 0 or less, or a negative
        // smaller size such as (-1, 500), gives 0.
        long total = Math.max(size1, size2);
        long done = Math.min(size1, size2);
        if (total <= 0 || done < 0) {
            return 0;
        }
        // Integer division rounds down: 999 of 1000 shows 99, and 100 appears only when both sizes
        // are equal.
        return (int) (done * 100 / total);
    }

    /**
     * The text of a download button while downloading, e.g. "已下载42%". Sizes in either order, as
     * calcDownloadPercent.
     */
    public static String formatDownloadProgress(long size1, long size2) {
        return "已下载" + calcDownloadPercent(size1, size2) + "%";
    }

    /**
     * A failed task download: tells the user to check the network.
     */
    public static void handleDownloadError(ZKBaseActivity activity, Object task, Object error) {
        // task and error are only logged; the dialog text is the same whatever the cause.
        LogUtil.log("tag", "download failed: " + task + ", " + error);
        final DialogHelper dialog = new DialogHelper(activity);
        dialog.show(2, new DialogListener() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
        dialog.showDownloadFailed();
        dialog.showDialog();
    }

    /**
     * After the task app is installed, deletes its apk when the "delete apk after install" setting
     * is on (the default).
     */
    public static void deleteApkAfterInstall(String appName, String packageName, String apkPath) {
        // The setting "deleteApk" defaults to true; an empty path leaves nothing to delete.
        if (!PrefsHelper.getInstance().getBoolean("deleteApk", true) || TextUtils.isEmpty(apkPath)) {
            return;
        }
        File apk = new File(apkPath);
        // isFile keeps a folder at that path from being touched; the result of the delete is only
        // logged.
        if (apk.exists() && apk.isFile()) {
            boolean deleted = apk.delete();
            LogUtil.log("tag", "delete apk of " + appName + "(" + packageName + "):" + apkPath + " " + deleted);
        }
    }

    /**
     * The picture of the install tip (login config HoldInstall), once it is in the image cache and
     * the tip has not been shown in this run; null otherwise. A picture not yet cached is fetched
     * for next time.
     */
    public static Bitmap getHoldInstallBitmap() {
        // Once showHoldInstallDialog has set the flag, every later call returns null until the
        // process restarts.
        if (holdInstallShown || AppState.loginInfo == null) {
            return null;
        }
        tagLoginInfor.tagInstallConfig config = AppState.loginInfo.HoldInstall;
        if (config == null || TextUtils.isEmpty(config.Pic)) {
            return null;
        }
        // Only a picture already in the cache is returned, so the caller never waits for the
        // network.
        Bitmap bitmap = ImageLoader.getInstance().getBitmap(config.Pic);
        if (bitmap == null) {
            // On a cache miss, the picture is loaded into the cache and this call still returns
            // null. The callbacks are empty because the next call picks the picture up from the
            // cache.
            ImageLoader.getInstance().load(new ImageRequest(config.Pic, 0, 0, 0, 0), new LoadCallback() {
                @Override
                public void onLoadProgress(ImageRequest request, int percent) {
                }

                @Override
                public void onImageLoaded(ImageRequest request, Bitmap bitmap) {
                }

                @Override
                public void onLoadFailed(ImageRequest request, int errorCode) {
                }
            });
        }
        return bitmap;
    }

    /**
     * The install tip: how to get through the system installer, with its picture.
     */
    public static void showHoldInstallDialog(ZKBaseActivity activity, Bitmap bitmap) {
        // The flag is set before the dialog shows, so getHoldInstallBitmap returns null from now
        // on even if this dialog is closed at once.
        holdInstallShown = true;
        final DialogHelper dialog = new DialogHelper(activity);
        dialog.show(11, new DialogListener() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
        // When login info is missing, no title or text is set and only the picture is given.
        tagLoginInfor.tagInstallConfig config = AppState.loginInfo != null ? AppState.loginInfo.HoldInstall : null;
        if (config != null) {
            dialog.setTitle(config.name);
            dialog.setContent(config.Content);
        }
        dialog.setPicture(bitmap);
        dialog.showDialog();
    }

    /**
     * True when called again within 500 ms of the last accepted click.
     */
    public static boolean isFastRepeatClick() {
        long now = System.currentTimeMillis();
        // Example: for clicks at 0, 300 and 600 ms, the first is accepted, the second is rejected
        // (300 < 500), and the third is accepted because a rejected click does not move
        // lastClickTime.
        if (now - lastClickTime < 500) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    /**
     * Opens the app's page in the given market app. False when that can't be started.
     */
    public static boolean openMarket(Activity activity, String marketPackage, String appPackage) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage));
            if (!TextUtils.isEmpty(marketPackage)) {
                intent.setPackage(marketPackage);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static long getFileSize(File file) {
        // A null or missing file counts as size 0.
        if (file == null || !file.exists()) {
            return 0;
        }
        return file.length();
    }

    /**
     * Example: 0 gives "0B", 1536 gives "1.50KB", 3 * 1024 * 1024 gives "3.00MB".
     */
    public static String formatFileSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        if (size <= 0) {
            return "0B";
        } else if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            // 1048575 bytes is still below 1024*1024 and prints as "1024.00KB", because 1023.999
            // rounds to two decimals.
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "MB";
        }
        return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    /**
     * Creates the app's root folder "seltetia" on the SD card and keeps its path under
     * AppPreferences.ROOT_PATH_KEY (the image cache, the loader's downloads and the settings' cache
     * size live under it). Without an SD card nothing changes.
     */
    public static void createSdCardDir() {
        if (!SystemUtil.hasSdcard()) {
            return;
        }
        File root = new File(Environment.getExternalStorageDirectory(), "seltetia");
        if (!root.exists()) {
            root.mkdirs();
        }
        // The path is stored on every call, so it always follows the current external storage
        // root.
        AppPreferences.getInstance().putString(AppPreferences.ROOT_PATH_KEY, root.getAbsolutePath());
    }

    /**
     * Puts a launcher shortcut on the home screen once (pref "shotcut"), and keeps the screen size in
     * AppState.screenWidth and AppState.screenHeight.
     */
    public static void initShortcutAndScreen(ZKBaseActivity activity) {
        // The pref "shotcut" is set only after the broadcast is sent, so the shortcut broadcast
        // goes out once per app data.
        if (!PrefsHelper.getInstance().getBoolean("shotcut", false)) {
            Context context = activity.getApplicationContext();
            Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            // "duplicate" false asks the launcher not to add a second icon when one with this name
            // already exists.
            shortcutIntent.putExtra("duplicate", false);
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
            Parcelable icon = Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_launcher);
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
            // The shortcut opens TestActivity as a launcher entry (MAIN with CATEGORY_LAUNCHER).
            Intent launchIntent = new Intent(context, TestActivity.class);
            launchIntent.setAction(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
            context.sendBroadcast(shortcutIntent);
            PrefsHelper.getInstance().putBoolean("shotcut", true);
        }
        // The screen size is refreshed on every call, whether or not the shortcut step ran.
        int[] size = DeviceInfo.getScreenSize(activity);
        AppState.screenWidth = size[0];
        AppState.screenHeight = size[1];
    }

    /**
     * Null is accepted so finally blocks can call this even when opening the stream failed; close
     * errors are dropped because the result has already been decided.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // nothing to do
            }
        }
    }
}
