/*
 * Shows a settings screen with three on/off switches read from Prefs and a cache-size line. The
 * cache size is the sum of the plain files directly in root/app and root/app/cache, and
 * clearCacheFiles deletes those same files. SettingItemClickListener receives taps on all four
 * rows and works on switchStates, checkIcons and cacheSize through this activity.
 */
package cn.seltetia.ui;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.seltetia.R;
import cn.seltetia.base.ZKBaseActivity;
import cn.seltetia.utils.ActivityUtils;
import cn.seltetia.utils.Prefs;
import cn.seltetia.utils.RootUtils;
import cn.seltetia.view.MessageDialog;
import cn.seltetia.view.ViewTitle;
import com.brasarel.util.StorageConfig;

import java.io.File;

/**
 * Settings screen. Three switches are written to Prefs only when the screen is left through
 * closePage.
 */
public class SetActivity extends ZKBaseActivity {
	/**
	 * Indexed by a switch state: 0 is off and 1 is on.
	 */
	int[] checkImageIds = new int[] { R.drawable.setting_check_off,
			R.drawable.setting_check_on };
	/**
	 * The order is nonWifiDown, baiduPush, deleteApk, which matches checkIcons and the writes in
	 * closePage.
	 */
	boolean[] switchStates;
	/**
	 * There are four clickable rows but only three check icons, so only the first three rows have
	 * a switch.
	 */
	private RelativeLayout[] settingItems;
	ImageView[] checkIcons;
	TextView cacheSizeText;
	long cacheSize;
	private ViewTitle titleBar;
	private int titleBgColor;
	private SettingItemClickListener itemClickListener;

	void showClearCacheDialog() {
		MessageDialog dialog = new MessageDialog(this);
		dialog.init(1, new ClearCacheDialogListener(this, dialog));
		dialog.setClearCacheStyle();
		dialog.showDialog();
	}

	/**
	 * Counts only plain files directly inside the directory; subdirectories are skipped, and a
	 * missing directory gives 0.
	 */
	private static long getDirSize(String dirPath) {
		long size = 0;
		File dir = new File(dirPath);
		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();
			if (files != null && files.length > 0) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isFile()) {
						size += (long) RootUtils.getFileSize(files[i]);
					}
				}
			}
		}
		return size;
	}

	void resetCacheSize() {
		cacheSize = 0;
	}

	/**
	 * An empty root path does nothing. Only plain files directly in the two directories are
	 * deleted, and failed deletes are ignored.
	 */
	static void clearCacheFiles() {
		String path = StorageConfig.getInstance().getString(StorageConfig.KEY_ROOT_PATH, "");
		if (!TextUtils.isEmpty(path)) {
			File cacheDir = new File(path + "/app/cache");
			if (cacheDir.exists() && cacheDir.isDirectory()) {
				File[] files = cacheDir.listFiles();
				if (files != null && files.length > 0) {
					for (int i = 0; i < files.length; i++) {
						if (files[i].isFile()) {
							files[i].delete();
						}
					}
				}
			}
			File appDir = new File(path + "/app");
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
	protected final void initViews() {
		if (getIntent() != null) {
			String value = getIntent().getStringExtra("titleBg");
			if (!TextUtils.isEmpty(value)) {
				// Integer.valueOf throws NumberFormatException for a non-numeric extra.
				titleBgColor = Integer.valueOf(value);
			}
		}
	}

	@Override
	protected final void initData() {
		setContentView(R.layout.activity_settings);
		titleBar = (ViewTitle) findViewById(R.id.view_title);
		titleBar.attachTitle(SetActivity.this, "设置");
		// Only a positive colour replaces the theme colour.
		if (titleBgColor > 0) {
			titleBar.setBackgroundRgb(titleBgColor);
		} else {
			titleBar.setBgColor(R.color.theme_main_color);
		}
		settingItems = new RelativeLayout[] {
				(RelativeLayout) findViewById(R.id.set_1),
				(RelativeLayout) findViewById(R.id.set_2),
				(RelativeLayout) findViewById(R.id.set_3),
				(RelativeLayout) findViewById(R.id.set_4) };
		checkIcons = new ImageView[] {
				(ImageView) findViewById(R.id.set_checkimg1),
				(ImageView) findViewById(R.id.set_checkimg2),
				(ImageView) findViewById(R.id.set_checkimg3) };
		cacheSizeText = (TextView) findViewById(R.id.set_cachetext);
		switchStates = new boolean[] { // 从配置信息中获取开关状态值
		Prefs.getInstance().getBoolean("nonWifiDown", true),
				Prefs.getInstance().getBoolean("baiduPush", true),
				Prefs.getInstance().getBoolean("deleteApk", true) };
		checkIcons[0].setImageResource(checkImageIds[switchStates[0] ? 1 : 0]);
		checkIcons[1].setImageResource(checkImageIds[switchStates[1] ? 1 : 0]);
		checkIcons[2].setImageResource(checkImageIds[switchStates[2] ? 1 : 0]);
		itemClickListener = new SettingItemClickListener(this);
		for (int i = 0; i < settingItems.length; i++) {
			settingItems[i].setOnClickListener(itemClickListener);
		}
	}

	@Override
	protected final void initListeners() {
		String path = StorageConfig.getInstance().getString(StorageConfig.KEY_ROOT_PATH, "");
		if (!TextUtils.isEmpty(path)) {
			// For example, 3 MB in app/cache and 1 MB in app give a cacheSize of 4 MB; with no
			// root path, it stays 0.
			long tmp = getDirSize(path + "/app/cache");
			cacheSize = getDirSize(path + "/app") + tmp;
		}
		cacheSizeText.setText(RootUtils.formatSize(cacheSize));
	}

	@Override
	public final void closePage() {
		Prefs.getInstance().putBoolean("nonWifiDown", switchStates[0]);
		Prefs.getInstance().putBoolean("baiduPush", switchStates[1]);
		Prefs.getInstance().putBoolean("deleteApk", switchStates[2]);
		ActivityUtils.finishActivity(this);
	}

	@Override
	public final void refresh() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back always goes through closePage, so the switches are saved on every exit by this key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closePage();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

}
