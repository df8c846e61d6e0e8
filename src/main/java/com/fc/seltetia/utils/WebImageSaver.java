/*
 * Offers to save a web page image to the phone's DCIM/Camera folder. handleHitTest reacts to image
 * hits by showing a confirmation dialog, and a "yes" calls saveImage. An "http" URL is downloaded
 * straight to a file through ImageLoader. Any other string is treated as a base64 data URI,
 * decoded and compressed to a file. On success, a media-scanner broadcast makes the file visible
 * to the gallery, and a toast reports the result.
 */
package com.fc.seltetia.utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.fc.seltetia.R;
import com.fc.seltetia.base.ZKBaseActivity;
import com.fc.seltetia.view.DialogHelper;
import com.fc.seltetia.view.DialogListener;
import com.brasarel.cache.ImageLoader;
import com.brasarel.cache.ImageRequest;
import com.brasarel.cache.LoadCallback;
import com.brasarel.util.SystemUtil;
import com.brasarel.util.Toaster;
import com.lingku.apploadlib.log.LogUtil;
import com.tencent.smtt.sdk.WebView;

import java.io.File;

public class WebImageSaver {

    private ZKBaseActivity activity;

    public WebImageSaver(ZKBaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Always returns false, even after showing the dialog; only IMAGE_TYPE hits do anything.
     */
    public boolean handleHitTest(WebView.HitTestResult hitTestResult) {
        if (null == hitTestResult) {
            return false;
        }

        // 5: 图片类型
        if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE) {
            final String extra = hitTestResult.getExtra();
            LogUtil.log("tag", "pic extra===" + extra);
            showSaveDialog(extra);
        }
        return false;
    }

    private void showSaveDialog(final String image) {
        // The left button saves; the right button and cancelling only dismiss the dialog.
        final DialogHelper dialog = new DialogHelper(activity);
        dialog.show(1,
                new DialogListener() {
                    @Override
                    public void onCancel() {
                        super.onCancel();
                        dialog.dismiss();
                    }

                    @Override
                    public void onLeftClick() {
                        super.onLeftClick();
                        dialog.dismiss();
                        saveImage(image);
                    }

                    @Override
                    public void onRightClick() {
                        super.onRightClick();
                        dialog.dismiss();
                    }
                });
        dialog.setTitle("是否保存该图片到您的手机相册？");
        dialog.setContent("");
        dialog.setLeftButtonText("是");
        dialog.setLeftButtonTextColor(activity.getResources().getColor(R.color.purple_6447b5));
        dialog.setRightButtonText("否");
        dialog.showDialog();
    }

    private void saveImage(final String extra) {
        if (TextUtils.isEmpty(extra)) return;
        // Any string containing "http" anywhere counts as a network image; everything else goes
        // down the base64 path.
        if (extra.contains("http")) {// 网络图片
            // Takes everything after the last slash, including any query string: ".../a/b.png?x=1"
            // gives "b.png?x=1".
            String picName = extra.substring(extra.lastIndexOf("/") + 1);
            if (!SystemUtil.hasSdcard()) {
                Toaster.getInstance().show("请插入Sdcard，再进行保存", Toast.LENGTH_LONG);
                return;
            }
            // The result of buildUniqueFileName is appended to the directory path, so it must be a
            // bare file name.
            final String savePath = getCameraDirectory() + AppUtils.buildUniqueFileName(getCameraDirectory(), "seltetia_" + picName);
            ImageLoader.getInstance().loadFromFile(extra, savePath, new LoadCallback() {
                @Override
                public void onLoadProgress(ImageRequest imageRequest, int percent) {

                }

                @Override
                public void onLoadFailed(ImageRequest imageRequest, int errorCode) {
                    showSaveFailed();
                }

                @Override
                public void onImageLoaded(ImageRequest imageRequest, Bitmap bitmap) {
                    // Scanning the saved path makes the downloaded file show up in gallery apps.
                    activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.parse("file://" + savePath)));
                    showSaveSuccess();
                }
            });
        } else {// base64图片
            // Expects "header,payload", as in a data URI; only the first two comma-separated parts
            // are used.
            String[] parts = extra.split(",");
            if (parts.length < 2) {
                showSaveFailed();
                return;
            }
            String header = parts[0];
            String base64str = parts[1];
            LogUtil.log("ViewWeb", "extra=" + extra);
            Bitmap bitmap = decodeBase64Image(base64str);

            if (bitmap != null) {
                // The extension and format follow the header: PNG if it mentions "png", otherwise
                // JPEG.
                String saveName = "seltetia_" + System.currentTimeMillis();
                Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                if (header.contains("png")) {
                    format = Bitmap.CompressFormat.PNG;
                    saveName += ".png";
                } else {
                    format = Bitmap.CompressFormat.JPEG;
                    saveName += ".jpg";
                }

                // Unlike the network path, the storage check here runs after the bitmap is already
                // decoded.
                if (!SystemUtil.hasSdcard()) {
                    Toaster.getInstance().show("请插入Sdcard，再进行保存", Toast.LENGTH_LONG);
                    return;
                }
                String savePath = getCameraDirectory() + saveName;
                String savedPath = AppUtils.saveBitmapToFile(savePath, bitmap, format);
                // A null or empty path from saveBitmapToFile counts as a failed save.
                if (!TextUtils.isEmpty(savedPath)) {//保存成功
                    Intent mediaScanIntent = new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(Uri.parse("file://" + savePath));
                    activity.sendBroadcast(mediaScanIntent);
                    showSaveSuccess();
                } else {
                    showSaveFailed();
                }
            } else {
                showSaveFailed();
            }

        }
    }

    /**
     * The returned path ends with a slash so callers can append a file name directly; the
     * directory is created if it is missing.
     */
    private String getCameraDirectory() {
        File sdcardDir = Environment.getExternalStorageDirectory();
        File path = new File(sdcardDir.toString() + "/DCIM/Camera/");
        String showPath = sdcardDir.toString() + "/DCIM/Camera/";
        if (!path.exists()) {
            path.mkdirs();
        }
        return showPath;
    }

    private void showSaveFailed() {
        Toaster.getInstance().show("保存图片失败，请稍后重试", Toast.LENGTH_SHORT);
    }

    private void showSaveSuccess() {
        Toaster.getInstance().show("保存图片成功", Toast.LENGTH_SHORT);
    }

    /**
     * Returns null if the string is not valid base64 or the bytes do not decode to an image.
     */
    private Bitmap decodeBase64Image(String image) {
        Bitmap bp = null;
        try {
            byte[] buffer = Base64.decode(image, Base64.DEFAULT);
            bp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bp;
    }
}
