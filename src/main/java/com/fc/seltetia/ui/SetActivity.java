/*
 * Shows a settings screen with three on/off toggles and a row that clears cached files. initData
 * loads the three flags from PrefsHelper into the settings array and paints each icon from it.
 * Clicks flip entries in that array, and onBack, also reached through the back key, writes them
 * back and finishes the activity. The push toggle instead saves its flag at once and registers or
 * unregisters push, and turning it off first needs confirmation in a dialog. initListener reads
 * cacheText, so it relies on initData having run first.
 */
package com.fc.seltetia.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.seltetia.R;
import com.fc.seltetia.base.ZKBaseActivity;
import com.fc.seltetia.push.PushRegistrar;
import com.fc.seltetia.utils.ActivityNavigator;
import com.fc.seltetia.utils.AppUtils;
import com.fc.seltetia.utils.PrefsHelper;
import com.fc.seltetia.view.DialogHelper;
import com.fc.seltetia.view.DialogListener;
import com.fc.seltetia.view.ViewTitle;
import com.brasarel.util.AppPreferences;
import com.lingku.apploadlib.apploader.LoaderSettings;

import java.io.File;

public class SetActivity extends ZKBaseActivity {

    private SettingClickListener listener;
    private ViewTitle titleView;
    /**
     * layouts and icons share indexes with settings: 0 is nonWifiDown, 1 is baiduPush, 2 is
     * deleteApk; layouts[3] is the cache-clear row, which has no icon.
     */
    private RelativeLayout[] layouts;
    private ImageView[] icons;
    private boolean[] settings;
    /**
     * Indexed by a flag as 0 or 1, so false shows the off image and true shows the on image.
     */
    private int[] stateImages = new int[]{R.drawable.setting_check_off, R.drawable.setting_check_on};

    /**
     * Stays 0 when the extra is absent or empty, which makes initData fall back to the default
     * title colour.
     */
    private int titleBg;
    private TextView cacheText;
    /**
     * Sum of AppUtils.getFileSize over the counted files, shown through AppUtils.formatFileSize.
     */
    private long cacheSize;

    @Override
    protected void initView() {
        if (getIntent() != null) {
            String bgColor = getIntent().getStringExtra("titleBg");
            if (!TextUtils.isEmpty(bgColor))
                titleBg = Integer.valueOf(bgColor);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_set);

        titleView = findViewById(R.id.title);
        titleView.setTitleText(this, "\u8bbe\u7f6e");
        // Only a positive parsed value is applied as an RGB colour; 0 or a negative value uses
        // R.color.title_bg.
        if (titleBg > 0) {
            titleView.setBgColorRgb(titleBg);
        } else {
            titleView.setBgColor(R.color.title_bg);
        }

        layouts = new RelativeLayout[4];
        layouts[0] = findViewById(R.id.set_down_rl);
        layouts[1] = findViewById(R.id.set_msg_rl);
        layouts[2] = findViewById(R.id.set_apk_rl);
        layouts[3] = findViewById(R.id.set_statement_rl);

        icons = new ImageView[]{(ImageView) findViewById(R.id.set_down_img),
                (ImageView) findViewById(R.id.set_msg_img),
                (ImageView) findViewById(R.id.set_apk_img)};

        cacheText = findViewById(R.id.cache);

        // Each flag defaults to true when nothing has been stored under its key.
        settings = new boolean[]{
                PrefsHelper.getInstance().getBoolean("nonWifiDown", true),
                PrefsHelper.getInstance().getBoolean("baiduPush", true),
                PrefsHelper.getInstance().getBoolean("deleteApk", true)
        };

        icons[0].setImageResource(stateImages[settings[0] ? 1 : 0]);
        icons[1].setImageResource(stateImages[settings[1] ? 1 : 0]);
        icons[2].setImageResource(stateImages[settings[2] ? 1 : 0]);

        listener = new SettingClickListener();
        // All four rows share one listener, which tells them apart by view id.
        for (int i = 0; i < 4; i++) {
            layouts[i].setOnClickListener(listener);
        }
        TextView userProtocol = findViewById(R.id.userProtocol);
        AppUtils.setProtocolText(this, userProtocol, " 《用户协议》 与 《隐私政策》 ", new int[]{1, 7, 10, 16});
    }

    /**
     * Adds the sizes of regular files directly inside the folder and does not descend into
     * subfolders; a missing path or a non-directory returns 0.
     */
    private long getFolderSize(String filePath) {
        long size = 0;
        File fileDir = new File(filePath);
        boolean exist = fileDir.exists();
        boolean isDir = fileDir.isDirectory();
        //判断是否存在和目录
        if (exist) {
            if (isDir) {
                File[] files = fileDir.listFiles();
                if (files != null && files.length > 0) {
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].isFile()) {
                            size += AppUtils.getFileSize(files[i]);
                        }
                    }
                }
            }
        }
        return size;
    }

    /**
     * Deletes regular files directly inside root/app/cache and then root/app, keeping subfolders
     * and the folders themselves; delete results are ignored, and an empty root path does nothing.
     */
    private void clearCache() {
        String cacheDir = AppPreferences.getInstance().getString(AppPreferences.ROOT_PATH_KEY, "");
        if (!TextUtils.isEmpty(cacheDir)) {
            File fileDir = new File(cacheDir + "/app/cache");
            boolean exist = fileDir.exists();
            boolean isDir = fileDir.isDirectory();
            //判断是否存在和目录
            if (exist) {
                if (isDir) {
                    File[] files = fileDir.listFiles();
                    if (files != null && files.length > 0) {
                        for (int i = 0; i < files.length; i++) {
                            if (files[i].isFile()) {
                                files[i].delete();
                            }
                        }
                    }
                }
            }
            File appDir = new File(cacheDir + "/app");
            if (appDir.exists() && appDir.isDirectory()) {
                File[] files = appDir.listFiles();
                if (files != null && files.length > 0) {
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].isFile()) {
                            files[i].delete();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void initListener() {
        // With no stored root path nothing is summed, so the text shows the formatted size of 0.
        String cacheDir = AppPreferences.getInstance().getString(AppPreferences.ROOT_PATH_KEY, "");
        if (!TextUtils.isEmpty(cacheDir)) {
            // For example, two files in app/cache plus one file in app give the size of all three
            // files.
            cacheSize = getFolderSize(cacheDir + "/app/cache");
            // getFolderSize counts only files directly inside each folder, so files in app/cache are
            // not counted again under app.
            cacheSize += getFolderSize(cacheDir + "/app");
        }
        cacheText.setText(AppUtils.formatFileSize(cacheSize));
    }

    @Override
    public void onBack() {
        // The flags are written only here, except baiduPush, which the click handler and dialog
        // also save as soon as it changes.
        PrefsHelper.getInstance().putBoolean("nonWifiDown", settings[0]);
        // Inverted: allowing downloads off Wi-Fi (true) sets wifi-only to false, and the reverse.
        LoaderSettings.setWifiOnly(!settings[0]);
        PrefsHelper.getInstance().putBoolean("baiduPush", settings[1]);
        PrefsHelper.getInstance().putBoolean("deleteApk", settings[2]);
        ActivityNavigator.finishActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed so every exit goes through onBack, which saves settings and
            // finishes the activity itself.
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void setNeedReload(boolean reload) {

    }

    class SettingClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.set_down_rl:
                    // Changes only the in-memory flag and icon; the value reaches preferences in
                    // onBack.
                    settings[0] = !settings[0];
                    icons[0].setImageResource(stateImages[settings[0] ? 1 : 0]);
                    break;
                case R.id.set_msg_rl:
                    // Switching push on takes effect at once, while switching it off waits for the
                    // dialog's right button.
                    if (settings[1]) {
                        confirmClosePush();
                    } else {
                        settings[1] = !settings[1];
                        icons[1].setImageResource(stateImages[settings[1] ?
                                1 : 0]);
                        PrefsHelper.getInstance().putBoolean("baiduPush",
                                settings[1]);
                        setPushEnabled(true);
                    }
                    break;
                case R.id.set_apk_rl:
                    settings[2] = !settings[2];
                    icons[2].setImageResource(stateImages[settings[2] ? 1 : 0]);
                    break;
                case R.id.set_statement_rl:
                    // isFastRepeatClick keeps a quick second tap from running the deletion again.
                    if (!AppUtils.isFastRepeatClick()) {
                        // The shown size is reset to 0 before deleting rather than measured again
                        // afterwards.
                        cacheSize = 0;
                        cacheText.setText(AppUtils.formatFileSize(cacheSize));
                        clearCache();
                    }
                    break;
            }
        }
    }

    /**
     * true registers push and false unregisters it, both with the application context.
     */
    private void setPushEnabled(boolean isEnabled) {
        //打开或关闭推送
        if (isEnabled) {
            //重新注册
            PushRegistrar.register(getApplicationContext());
        } else {
            //解除注册
            PushRegistrar.unregister(getApplicationContext());
        }
    }

    private void confirmClosePush() {
        final DialogHelper dialog = new DialogHelper(this);
        // Only onRightClick changes state; onCancel and onLeftClick just dismiss, leaving push on.
        dialog.show(1, new DialogListener() {
            @Override
            public void onCancel() {
                super.onCancel();
                dialog.dismiss();
            }

            @Override
            public void onRightClick() {
                super.onRightClick();
                dialog.dismiss();
                // The dialog is opened only while settings[1] is true, so this flip turns push
                // off.
                settings[1] = !settings[1];
                icons[1].setImageResource(stateImages[settings[1] ?
                        1 : 0]);
                PrefsHelper.getInstance().putBoolean("baiduPush",
                        settings[1]);
                setPushEnabled(false);
            }

            @Override
            public void onLeftClick() {
                super.onLeftClick();
                dialog.dismiss();
            }
        });
        dialog.showClosePushConfirm();
        dialog.showDialog();
    }
}
