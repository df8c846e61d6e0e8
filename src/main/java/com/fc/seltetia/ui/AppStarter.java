/*
 * Sets up the app-download library and the analytics SDK. initAppLoader creates the storage folder
 * and shortcut first, then builds a loader config that downloads into a folder under external
 * storage when an SD card is present. initUmeng starts the analytics SDK with the application
 * context.
 */
package com.fc.seltetia.ui;

import android.os.Environment;
import android.text.TextUtils;

import com.brasarel.util.SystemUtil;
import com.fc.seltetia.base.ZKBaseActivity;
import com.fc.seltetia.utils.AppUtils;
import com.fc.seltetia.utils.PrefsHelper;
import com.lingku.apploadlib.apploader.AppLoader;
import com.lingku.apploadlib.apploader.config.LoaderConfig;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;

public class AppStarter {
    public static void initAppLoader(final ZKBaseActivity activity) {
        AppUtils.createSdCardDir();
        AppUtils.initShortcutAndScreen(activity);
        // Stays empty when there is no SD card, so the loader keeps its own default download
        // folder.
        String cacheDir = "";
        if (SystemUtil.hasSdcard()) {
            // Example: an external storage root of /storage/emulated/0 gives
            // /storage/emulated/0/seltetia/app.
            String zkPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "seltetia";
            cacheDir = zkPath + File.separator + "app";
        }
        // Downloads over mobile data are allowed only when the "nonWifiDown" preference is set.
        LoaderConfig.Builder builder = new LoaderConfig.Builder(activity.getApplicationContext())
                .setMaxDownloadCount(2)
                .setThreadCount(1)
                .setTimeout(10000)
                .setAutoInstall(true)
                .setWifiOnly(!PrefsHelper.getInstance().getBoolean("nonWifiDown", true));
        if (!TextUtils.isEmpty(cacheDir)) {
            builder.setDownloadDir(cacheDir);
        }
        // The preference read above defaults to true, so setWifiOnly gets false and mobile-data
        // downloads are allowed until the setting is turned off.
        AppLoader.init(builder.build());
    }

    public static void initUmeng(final ZKBaseActivity activity) {
        UMConfigure.init(activity.getApplicationContext(), UMConfigure.DEVICE_TYPE_PHONE, null);
    }
}
