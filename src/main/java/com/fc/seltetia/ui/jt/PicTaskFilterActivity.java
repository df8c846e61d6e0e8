/*
 * Lets the user pick a recent screenshot from the device's MediaStore images and returns its path
 * and rotation to the activity that started it. initListener calls startScan, which starts a
 * ScanThread that fills screenshots through scanScreenshots and then posts an empty message to the
 * Handler built in initView. handleMessage then hides the loading bar and either gives the list to
 * the adapter or shows the empty view. The scan filters read AppState values that
 * PicTaskGalleryAty.bindTaskInfo sets. Tapping a grid cell or pressing back ends in onBack, which
 * sets RESULT_OK with "path" and "rotate" extras.
 */
package com.fc.seltetia.ui.jt;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.fc.seltetia.R;
import com.fc.seltetia.adapter.PicFilterAdapter;
import com.fc.seltetia.base.ZKBaseActivity;
import com.fc.seltetia.state.AppState;
import com.fc.seltetia.ui.TaskListActivity;
import com.fc.seltetia.utils.ActivityNavigator;
import com.fc.seltetia.utils.PrefsHelper;
import com.fc.seltetia.utils.TimeUtil;
import com.fc.seltetia.view.DialogHelper;
import com.fc.seltetia.view.DialogListener;
import com.fc.seltetia.view.Refreshable;
import com.fc.seltetia.view.ViewTitle;
import com.lingku.apploadlib.log.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class PicTaskFilterActivity extends ZKBaseActivity implements Handler.Callback {

	private GridView gridView;
	private PicFilterAdapter adapter;
	/**
	 * -1 means nothing was picked. onBack then returns path "null" and rotate 0.
	 */
	private int selectedIndex = -1;
	/**
	 * Holds upper-case suffixes, compared against the upper-cased text after the last dot of each
	 * display name.
	 */
	private LinkedList<String> supportedExtensions;
	/**
	 * Filled on the scan thread and read after the handler message. Grid positions index into it
	 * because the adapter is given this same list.
	 */
	private List<PicFilterAdapter.PicFilterItem> screenshots;
	private LinearLayout emptyView;
	private Handler handler;

	@Override
	protected void initView() {
		// Built here because ScanThread posts to it when scanning ends, so it must exist before
		// startScan runs. Messages go to handleMessage.
		handler = new Handler(this);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		setContentView(R.layout.activity_picfilter);
		GridEventListener listenter = new GridEventListener();
		ViewTitle title = (ViewTitle) findViewById(R.id.title);
		title.setTitleText(this, "选择截图");
		// A positive titleBgColor is applied as an RGB value; zero or below falls back to the
		// title_bg colour resource.
		if (TaskListActivity.titleBgColor > 0)
			title.setBgColorRgb(TaskListActivity.titleBgColor);
		else
			title.setBgColor(R.color.title_bg);

		gridView = (GridView) findViewById(R.id.grid);
		adapter = new PicFilterAdapter(this);
		gridView.setAdapter(adapter);

		supportedExtensions = new LinkedList<String>();
		supportedExtensions.add("JPEG");
		supportedExtensions.add("JPG");
		supportedExtensions.add("PNG");

		screenshots = new ArrayList<PicFilterAdapter.PicFilterItem>();

		gridView.setOnScrollListener(listenter);
		gridView.setOnItemClickListener(listenter);
		emptyView = (LinearLayout) findViewById(R.id.noPic);
		// Stays hidden until a finished scan turns out to have found nothing.
		emptyView.setVisibility(View.GONE);

	}

	@Override
	protected void initListener() {
		startScan();
	}

	private void startScan() {
		// The loading bar stays up until handleMessage dismisses it after the scan thread
		// finishes.
		showLoadingBar("", 2);
		new ScanThread().start();
		// The tip dialog is shown while the scan runs in the background.
		showScreenshotTip();
	}

	public void showScreenshotTip() {
		// Once the user has ticked the dialog's checkbox, the tip is never shown again.
		if (PrefsHelper.getInstance().getBoolean("galleryScreenshotTip", false))
			return;

		final DialogHelper dialog = new DialogHelper(this);
		dialog.show(8, new DialogListener() {

			@Override
			public void onCancel() {
				super.onCancel();
				// Both buttons store the preference only when the checkbox is ticked, so closing
				// the dialog without ticking it shows the tip again on the next visit.
				if (dialog.isChecked())
					PrefsHelper.getInstance().putBoolean("galleryScreenshotTip", true);
				dialog.dismiss();
			}

			@Override
			public void onConfirm() {
				super.onConfirm();
				if (dialog.isChecked())
					PrefsHelper.getInstance().putBoolean("galleryScreenshotTip", true);
				dialog.dismiss();
			}
		});
		dialog.showScreenshotWarning();
		dialog.showDialog();
	}

	@Override
	public void onBack() {
		// The literal string "null" is what PicTaskGalleryAty.onActivityResult checks for to mean
		// no selection.
		String path = "null";
		int rotate = 0;
		if (selectedIndex != -1) {
			path = screenshots.get(selectedIndex).imageKey;
			rotate = screenshots.get(selectedIndex).rotation;
		}
		Intent backIntent = new Intent();
		backIntent.putExtra("path", path);
		backIntent.putExtra("rotate", rotate);
		// RESULT_OK is set even when nothing was picked, so the caller must tell the cases apart
		// by the "null" path.
		setResult(RESULT_OK, backIntent);
		ActivityNavigator.finishActivity(this);
	}

	class GridEventListener implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// position indexes screenshots directly, since the adapter shows that list in order.
			selectedIndex = position;
			onBack();
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// Images are refreshed only when scrolling comes to rest.
				loadVisibleImages();
				break;

			}
		}
	}

	@Override
	public void setNeedReload(boolean reload) {

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back goes through onBack, so the caller still gets a result, with path "null" if nothing
		// was chosen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.onBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Runs on ScanThread and fills screenshots from MediaStore, newest modification first. An
	 * image is kept only if it meets all of these: it was added within AppState.screenshotTimeLimit
	 * seconds (this check is skipped when DATE_ADDED is 0); its lower-cased parent folder name is
	 * in AppState.screenshotDirs; its bounds match the screenWidth/screenHeight pair in either
	 * orientation; its name ends in JPEG, JPG or PNG; and its added and modified times differ by
	 * at most 5 seconds.
	 */
	public void scanScreenshots() {
		Cursor cursor = null;
		String[] mediaColumns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID,
				MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATE_MODIFIED };

		// Sorting by DATE_MODIFIED descending puts the newest images first in the grid.
		cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaColumns, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " desc");
		if (cursor != null) {
			while (cursor.moveToNext()) {

				boolean isScreenshot = false;
				boolean isAppInstalled = false;

				int displayNameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
				int dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				int dataAddTimeIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
				int dateModifiedTimeIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
				PicFilterAdapter.PicFilterItem item = new PicFilterAdapter.PicFilterItem();
				String fName = cursor.getString(displayNameIndex);
				String path = cursor.getString(dataIndex);
				long add = cursor.getLong(dataAddTimeIndex);
				long modiTime = cursor.getLong(dateModifiedTimeIndex);
				LogUtil.debug("tag", "add ==" + add + ",modiTime==" + modiTime);
				if (add != 0) {
					// Times are in seconds. For example, with add = 1,000,000 and now = 1,000,100,
					// the interval is 100, so the image is kept only if screenshotTimeLimit is at
					// least 100.
					long timeInterval = (System.currentTimeMillis() / 1000) - add;
					if (timeInterval > AppState.screenshotTimeLimit) {
						LogUtil.debug("tag", ">3600");
						continue;
					}
				}
				LogUtil.debug("tag", "add ==" + add + ",modiTime==" + modiTime);
				// 1,获取截图路径：file.getParentFile().getName();
				try {
					File file = new File(path);
					// If the path has no parent, getParentFile returns null. The resulting
					// exception is caught and the row is dropped, because isAppInstalled stays
					// false.
					String dirName = file.getParentFile().getName().toLowerCase(Locale.getDefault());
					if (AppState.screenshotDirs != null && AppState.screenshotDirs.contains(dirName)) {
						isAppInstalled = true;
						item.imageKey = path;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (isAppInstalled) {
					// 只保留尺寸符合要求的截图，并记录需要旋转的角度
					try {
						BitmapFactory.Options opt = new BitmapFactory.Options();
						// Only the image bounds are read, so no pixel memory is allocated for
						// every candidate.
						opt.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(path, opt);
						int h = opt.outHeight;
						int w = opt.outWidth;
						// Height screenWidth and width screenHeight is the swapped orientation, so
						// the image is marked for a 90 degree turn.
						if (h == AppState.screenWidth && w == AppState.screenHeight) {
							item.rotation = 90;
							isScreenshot = true;
						}
						// Example with screenWidth 1080 and screenHeight 1920: an image 1080 wide
						// and 1920 high gets rotation 0, while one 1920 wide and 1080 high was
						// already given 90 above.
						if (!isScreenshot && h == AppState.screenHeight && w == AppState.screenWidth) {
							item.rotation = 0;
							isScreenshot = true;
						}
						// With deviceInLimitList set, the other side may exceed screenHeight, as long
						// as one side equals screenWidth exactly.
						if (!isScreenshot && AppState.deviceInLimitList) {
							if (h == AppState.screenWidth && w >= AppState.screenHeight) {
								item.rotation = 90;
								isScreenshot = true;
							} else if (h >= AppState.screenHeight && w == AppState.screenWidth) {
								item.rotation = 0;
								isScreenshot = true;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (!isScreenshot)
					continue;

				if (!TextUtils.isEmpty(fName) && fName.contains(".")) {
					// For example, "shot.final.png" gives "PNG", because only the text after the
					// last dot is used.
					String suffix = fName.substring(fName.lastIndexOf(".") + 1).toUpperCase();

					if (supportedExtensions.contains(suffix)) {
						LogUtil.info("tag", "add====" + cursor.getLong(dataAddTimeIndex) + "--------modfi====="
								+ cursor.getLong(dateModifiedTimeIndex));
						logFileTime(1, fName, cursor.getLong(dataAddTimeIndex));
						logFileTime(2, fName, cursor.getLong(dateModifiedTimeIndex));
						// sc is the absolute gap in seconds between the added and modified times.
						// For example, added 100 and modified 103 gives 3.
						long sc = Math.abs((cursor.getLong(dataAddTimeIndex) - cursor.getLong(dateModifiedTimeIndex)));
						LogUtil.info("tag", "sc time==" + sc);
						// 添加时间与修改时间相差不超过 5 秒才保留
						if (sc <= 5) {
							screenshots.add(item);
						}
					}
				}

			}
			// The cursor is closed only after every row has been read.
			cursor.close();
		}

	}

	private void logFileTime(int flag, String f, long dataTime) {

		// A flag of 1 labels the time as added; any other value labels it as modified.
		String add = TimeUtil.formatTime(dataTime, "yyyy-MM-dd HH:mm:ss");

		if (flag == 1)
			LogUtil.info("tag", "fName==" + f + " addtime=" + add);
		else
			LogUtil.info("tag", "fName==" + f + " modifiedTime=" + add);

	}

	/**
	 * Called when scrolling stops and right after the adapter receives the scan results.
	 */
	private void loadVisibleImages() {
		if (gridView != null) {
			Refreshable.refreshChildren(gridView);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Any message ends the loading state. The message's content is ignored.
		dismissProgress();
		if (screenshots.size() > 0) {
			adapter.setItems(screenshots);
			adapter.notifyDataSetChanged();
			loadVisibleImages();
		} else {
			emptyView.setVisibility(View.VISIBLE);
		}

		return true;
	}

	private class ScanThread extends Thread {

		@Override
		public void run() {
			scanScreenshots();
			// The message is sent even when no screenshot was found, so handleMessage can show the
			// empty view.
			handler.sendEmptyMessage(0);
		}

	}

}
