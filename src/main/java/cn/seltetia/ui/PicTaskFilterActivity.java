package cn.seltetia.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import cn.seltetia.R;
import cn.seltetia.adapter.PicAdapter;
import cn.seltetia.adapter.PicItem;
import cn.seltetia.base.ZKBaseActivity;
import cn.seltetia.config.AppConfig;
import cn.seltetia.utils.ActivityUtils;
import cn.seltetia.utils.Prefs;
import cn.seltetia.utils.TimeUtils;
import cn.seltetia.view.GridViewHelper;
import cn.seltetia.view.MessageDialog;
import cn.seltetia.view.ViewTitle;

import com.brasarel.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Lists recent screenshots and returns the picked one's path and rotation as the activity result.
 */
public class PicTaskFilterActivity extends ZKBaseActivity implements Handler.Callback {
  /** 图片过滤适配器 */
  private PicAdapter gridAdapter;
  /** 截图 */
  private List<PicItem> screenshots;
  // 截图文件名后缀可用值
  private LinkedList<String> allowedExtensions;
  private ViewTitle titleBar;
  /**
   * 图片截屏展示列表
   */
  private GridView gridView;
  private PicGridListener gridListener;
  private LinearLayout emptyView;
  // -1 表示未选中
  int selectedIndex = -1;
  Handler handler;

  /** 刷新截图列表的显示 */
  final void loadVisibleImages() {
    if (gridView != null) {
      GridViewHelper.refresh(gridView);
    }
  }

  @Override
  protected final void initViews() {
    handler = new Handler(this);
  }

  @Override
  protected final void initData() {
    setContentView(R.layout.activity_task_filter);
    // 设置监听器
    gridListener = new PicGridListener(this);
    titleBar = (ViewTitle) findViewById(R.id.view_title);
    titleBar.attachTitle(this, "选择截图");
    if (TaskListActivity.titleBg > 0) {
      titleBar.setBackgroundRgb(TaskListActivity.titleBg);
    } else {
      titleBar.setBgColor(R.color.black);
    }
    // 截图列表
    gridView = (GridView) findViewById(R.id.gallery_pic_filter);
    gridAdapter = new PicAdapter(this);
    gridView.setAdapter(gridAdapter);
    // 允许的截图后缀
    allowedExtensions = new LinkedList<String>();
    allowedExtensions.add("JPEG");
    allowedExtensions.add("JPG");
    allowedExtensions.add("PNG");
    screenshots = new ArrayList<PicItem>();
    gridView.setOnScrollListener(gridListener);
    gridView.setOnItemClickListener(gridListener);
    // 没有截屏时显示的view
    emptyView = (LinearLayout) findViewById(R.id.layout_task_select_pic_empty);
    emptyView.setVisibility(View.GONE);
  }

  @Override
  protected final void initListeners() {
    showMessage("", 2);
    new PicLoadThread(this, (byte) 0).start();
    // 弹出新手提示框
    if (!Prefs.getInstance().getBoolean("galleryScreenshotTip", false)) {
      MessageDialog dialog = new MessageDialog(this);
      dialog.setButtons(8, new ScreenshotTipListener(this, dialog));
      dialog.setTitleText(R.string.dialog_screenshot_title);
      dialog.setContentText(R.string.dialog_screenshot_content);
      dialog.setContentGravity(Gravity.LEFT);
      dialog.setConfirmText(R.string.dialog_button_confirm);
      dialog.showDialog();
    }
  }

  /** 更新文件列表 */
  @Override
  public boolean handleMessage(Message msg) {
    hideLoading();
    // 如果查找到图片
    if (screenshots.size() > 0) {
      gridAdapter.setData(screenshots);
      gridAdapter.notifyDataSetChanged();
      loadVisibleImages();
    } else {
      emptyView.setVisibility(View.VISIBLE);
    }
    return true;
  }

  @Override
  public final void closePage() {
    // With no selection, the caller receives the literal text "null" as the path and rotate 0,
    // still with RESULT_OK.
    String path = "null";
    int rotate = 0;
    if (selectedIndex != -1) {
      path = screenshots.get(selectedIndex).path;
      rotate = screenshots.get(selectedIndex).rotate;
    }
    Intent i = new Intent();
    i.putExtra("path", path);
    i.putExtra("rotate", rotate);
    setResult(Activity.RESULT_OK, i);
    ActivityUtils.finish(this);
  }

  @Override
  public final void refresh() {

  }

  /**
   * 按键监听
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back returns the current selection, or none, as the result instead of cancelling.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      closePage();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Scans MediaStore images, newest modified first. A file is kept only if it is recent enough,
   * sits in an allowed folder, matches the screen size in either orientation, has an allowed
   * extension, and was added and modified within 5 s of each other.
   */
  public final void scanScreenshots() {
    final String[] projection = {MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.TITLE,
            MediaStore.Images.ImageColumns.DISPLAY_NAME,
            MediaStore.Images.ImageColumns.DATE_ADDED, MediaStore.Images.ImageColumns.DATE_MODIFIED};
    final String orderBy = MediaStore.Images.ImageColumns.DATE_MODIFIED + " desc";
    final Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection, null, null, // selection,selectionArgs
            orderBy);
    if (null == cursor) {
      return;
    }
    while (cursor.moveToNext()) {
      int nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME);
      int dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
      int addedIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_ADDED);
      int modifiedIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_MODIFIED);
      PicItem tmp = new PicItem();
      String fName = cursor.getString(nameIndex);
      String filePath = cursor.getString(dataIndex);
      long addTime = cursor.getLong(addedIndex);
      long modifiedTime = cursor.getLong(modifiedIndex);
      Logger.debug("tag", "add ==" + addTime + ",modiTime==" + modifiedTime);
      // DATE_ADDED is in seconds. With screenshotMaxAge 3600, a file added 4000 s ago is skipped;
      // an addTime of 0 bypasses the age check.
      if (addTime != 0
              && (System.currentTimeMillis() / 1000) - addTime > AppConfig.screenshotMaxAge) {
        // 媒体库更新的时间已经过期，无法匹配
        Logger.debug("tag", ">3600");
        continue;
      }
      Logger.debug("tag", "add ==" + addTime + ",modiTime==" + modifiedTime);
      boolean isAvailable = false;
      // filePath:比如：/mnt/sdcard/DCIM/Camera/1401519644081.jpg
      try {
        // 父目录名称
        String parentFile = new File(filePath).getParentFile().getName()
                .toLowerCase(Locale.getDefault());
        if (AppConfig.screenshotDirs != null && AppConfig.screenshotDirs.contains(parentFile)) {
          tmp.path = filePath;
          // 在允许的目录中
          isAvailable = true;
        }
      } catch (Exception e) {
        e.printStackTrace();
        isAvailable = false;
      }
      boolean sizeMatched = false;
      // 允许 判断分辨率
      if (isAvailable) {
        try {
          BitmapFactory.Options bfOptions = new BitmapFactory.Options();
          // Only the bounds are decoded, so no bitmap memory is used. On a decode failure the
          // sizes are -1 and nothing matches.
          bfOptions.inJustDecodeBounds = true;
          BitmapFactory.decodeFile(filePath, bfOptions);
          // 只解析图片边沿，获取宽、高
          int imageWidth = bfOptions.outWidth;
          int imageHeight = bfOptions.outHeight;
          // Swapped dimensions mean landscape. On a 1080x1920 screen, a 1920-wide, 1080-high image
          // gets rotate 90. On a square screen both checks match and rotate ends at 0.
          if (imageHeight == AppConfig.screenWidth && imageWidth == AppConfig.screenHeight) {
            sizeMatched = true;
            tmp.rotate = 90;
          }
          if (imageHeight == AppConfig.screenHeight && imageWidth == AppConfig.screenWidth) {
            sizeMatched = true;
            tmp.rotate = 0;
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      // The extension is the text after the last dot, upper-cased, so "a.Png" becomes "PNG".
      if (sizeMatched && fName.indexOf(".") >= 0) {
        String extension = fName.substring(fName.lastIndexOf(".") + 1, fName.length())
                .toUpperCase();
        if (allowedExtensions.contains(extension)) {
          Logger.info("tag",
                  "add====" + cursor.getLong(addedIndex) + "--------" + "modfi====="
                          + cursor.getLong(modifiedIndex));
          logFileTime(1, fName, cursor.getLong(addedIndex));
          logFileTime(2, fName, cursor.getLong(modifiedIndex));
          // 检测时间：添加与修改时间相差不超过 5 秒才算截图
          long dTime = Math.abs(cursor.getLong(addedIndex) - cursor.getLong(modifiedIndex));
          Logger.info("tag", "sc time==" + dTime);
          // The times are in seconds: added 100 and modified 104 gives 4 and the file is kept,
          // while a gap of 6 is rejected.
          if (dTime <= 5) {
            screenshots.add(tmp);
          }
        }
      }
    }
    cursor.close();
  }

  /**
   * p == 1 logs the time as added time; any other value logs it as modified time.
   */
  private static void logFileTime(int p, String fName, long addtime) {
    if (p == 1) {
      Logger.info("tag",
              "fName==" + fName + " addtime="
                      + TimeUtils.format(addtime, "yyyy-MM-dd HH:mm:ss"));
    } else {
      Logger.info("tag",
              "fName==" + fName + " modifiedTime="
                      + TimeUtils.format(addtime, "yyyy-MM-dd HH:mm:ss"));
    }
  }
}
