/*
 * Lets an activity pick an image from the system gallery, optionally send it through
 * ImgCutActivity for cropping, and hand back a scaled JPEG through a CropCallback. The caller must
 * call setCropTarget before pickImage and must forward its own onActivityResult calls here.
 * cropConfig.mode records which screen was launched last (2 for the gallery, 3 for the crop
 * screen), and that mode decides how the returned Intent is read. Every delivered result goes
 * through deliverResult or deliverResultWithData. Both save the bitmap under cropConfig.fileName,
 * call the callback, then delete the file at tempPath.
 */
package com.fc.seltetia.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.fc.seltetia.base.ZKBaseActivity;
import com.fc.seltetia.state.AppState;
import com.fc.seltetia.ui.crop.CropCallback;
import com.fc.seltetia.ui.crop.CropConfig;
import com.fc.seltetia.ui.crop.CropResult;
import com.fc.seltetia.ui.crop.ImgCutActivity;
import com.brasarel.util.Toaster;
import com.lingku.apploadlib.log.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImagePicker {

    /**
     * Launches the chooser and the crop screen, so its onActivityResult must be routed back to
     * this instance.
     */
    private ZKBaseActivity activity;
    /**
     * Fixed once per instance; it serves as the crop screen's output file and the camera file
     * location, and is deleted after each delivered result.
     */
    private String tempPath;
    /**
     * cropConfig and cropCallback come only from setCropTarget; both are dereferenced without a
     * null check once a pick or a delivery starts.
     */
    private CropConfig cropConfig;
    private CropCallback cropCallback;

    public ImagePicker(ZKBaseActivity activity) {
        this.activity = activity;
        // Computed once in the constructor, so repeated picks on the same instance reuse the same
        // temp file.
        this.tempPath = AppUtils.getShareImageDir() + "/temp_" + createTempFileName();
    }

    public static String createTempFileName() {
        // The name has one-second precision, so two calls in the same second produce the same
        // name.
        Date date = new Date(TimeUtil.getServerTimeMillis());
        String filename = new SimpleDateFormat("'TMPIMG'_yyyyMMdd_HHmmss")
                .format(date);
        return filename + ".jpg";
    }

    public void setCropTarget(CropConfig cropConfig, CropCallback callback) {
        this.cropConfig = cropConfig;
        this.cropCallback = callback;
    }

    public void pickImage() {
        launchGalleryPicker(cropConfig);
    }

    // 调用图片裁剪界面
    private void launchCrop(Uri data) {
        // The cropped image is written to tempPath, which deliverResult deletes afterwards.
        launchCropActivity(data, cropConfig, tempPath);
    }

    /**
     * 系统相册
     */
    private void launchGalleryPicker(CropConfig cropConfig) {
        try {
            // Mode 2 tells onActivityResult that the next result for this request code came from
            // the gallery.
            cropConfig.mode = 2;
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            // The gallery and the crop screen share one request code, so onActivityResult tells
            // them apart by mode, not by code.
            activity.startActivityForResult(
                    Intent.createChooser(intent, "选择图片"), cropConfig.getRequestCode());
        } catch (ActivityNotFoundException e) {
            Toaster.getInstance().show("很抱歉，无法打开相册", Toast.LENGTH_SHORT);
        }
    }

    private void launchCropActivity(Uri data, CropConfig crop, String path) {
        Uri outputFile = Uri.fromFile(new File(path));
        // Mode 3 together with outputUri lets onActivityResult decode the crop output file when
        // the returned Intent carries only extras.
        crop.mode = 3;
        crop.outputUri = outputFile;
        final Intent intent = new Intent();
        intent.setClass(activity,ImgCutActivity.class);
        // 120 is passed for both outputX and outputY; how ImgCutActivity uses these extras is up
        // to that activity.
        intent.putExtra("outputX", 120);
        intent.putExtra("outputY", 120);
        intent.putExtra("resdata", data);
        intent.putExtra("output", outputFile);
        activity.startActivityForResult(intent, crop.getRequestCode());
    }

    /**
     * There is no result-code parameter, so a cancelled pick arrives as a null Intent. With mode 2
     * or 3 that matches no branch, and the callback is not called. Other request codes, or a null
     * cropConfig, are ignored.
     */
    public void onActivityResult(int requestCode, Intent data) {
        if (cropConfig != null && requestCode == cropConfig.getRequestCode()) {
            CropConfig crop = cropConfig;
            // In mode 1 the image must already exist at tempPath; if the file is missing, nothing
            // is delivered.
            if (crop.mode == 1) {// for camera
                File file = new File(tempPath);
                if (file.exists() && file.isFile()) {
                    Uri resultUri = Uri.fromFile(file);
                    if (crop.directCrop) {
                        launchCrop(resultUri);
                    } else {
                        Bitmap resultBmp = AppUtils.decodeSampledBitmap(resultUri,
                                crop.maxSize);
                        if (resultBmp != null) {
                            //做了Bitmap旋转判断和处理
                            int readPictureDegree = readExifRotation(file.getAbsolutePath());
                            LogUtil.log("PicSelecteUtil", "rorate degree====" + readPictureDegree);
                            // readExifRotation returns only 0, 90, 180 or 270, so 0 leaves the
                            // bitmap untouched.
                            if (readPictureDegree == 90 || readPictureDegree == 180 || readPictureDegree == 270) {
                                resultBmp = rotateBitmap(readPictureDegree, resultBmp);
                            }
                        }
                        deliverResult(resultBmp);
                    }
                }
            } else if (data != null && data.getData() != null
                    && (crop.mode == 2 || crop.mode == 3)) {// for gallery

                // Only a gallery result (mode 2) is sent on to cropping; a result coming back from
                // the crop screen (mode 3) is decoded and delivered, so cropping never repeats.
                Uri originalUri = data.getData();
                // 直接裁剪，不处理bitmap
                if (crop.directCrop && crop.mode == 2) {
                    launchCrop(originalUri);
                } else {
                    Bitmap bitmap = AppUtils.decodeSampledBitmap(originalUri,
                            crop.maxSize);
                    // 只接受符合要求尺寸的图片
                    if (crop.mode == 2 && crop.checkOrientation) {
                        // The orientation check applies only to gallery picks and accepts an image
                        // whose size equals the screen size, or the swapped size after a 90-degree
                        // rotation. For example, with a 720x1280 screen, 1280x720 is rotated and
                        // accepted, but 1080x1920 is rejected.
                        int[] wh = AppUtils.getImageSize(originalUri);
                        // A width of 0 means the size could not be read, so a failure result
                        // (status 0) is delivered.
                        if (wh[0] == 0) {// no image
                            deliverResult(null);
                            return;
                        }

                        boolean match = false;
                        if (wh[0] == AppState.screenWidth && wh[1] == AppState.screenHeight) {
                            match = true;
                        }
                        if (wh[0] == AppState.screenHeight && wh[1] == AppState.screenWidth) {// 横屏旋转后的尺寸
                            bitmap = rotateBitmap(90, bitmap);
                            match = true;
                        }
                        if (match)
                            deliverResultWithData(bitmap,
                                    originalUri.toString());
                        else {
                            // With deviceInLimitList set, taller images are also accepted: the width
                            // must match and the height must be at least the expected height, or
                            // the rotated equivalent. For example, 720x1500 passes against
                            // 720x1280.
                            if (AppState.deviceInLimitList) {
                                match = wh[0] == AppState.screenWidth && wh[1] >= AppState.screenHeight;
                                if (!match) {
                                    match = wh[0] >= AppState.screenHeight && wh[1] == AppState.screenWidth;
                                    if (match)
                                        bitmap = rotateBitmap(90, bitmap);
                                }
                            }

                            if (match) {
                                deliverResultWithData(bitmap,
                                        originalUri.toString());
                            } else {
                                // A rejected image is recycled and the method returns without
                                // calling the callback, so the caller gets no result and the temp
                                // file stays.
                                if (bitmap != null) {
                                    bitmap.recycle();
                                }
                                return;
                            }

                        }

                    } else {
                        deliverResultWithData(bitmap, originalUri.toString());
                    }
                }
            } else if (data != null && crop.mode == 3
                    && data.getAction() != null
                    && (data.getAction().indexOf("content") != -1 || data
                    .getAction().indexOf("file") != -1)) {
                // In this path the crop screen returned the output location as the Intent's action
                // string; it is parsed as a Uri.
                Bitmap bitmap = AppUtils.decodeSampledBitmap(Uri.parse(data.getAction()),
                        crop.maxSize);
                deliverResult(bitmap);

            } else if (data != null && data.getExtras() != null) {
                // After a crop with outputUri set, the output file is read. Otherwise the bitmap
                // stored under the "data" extra is used.
                if (crop.mode == 3 && crop.outputUri != null) {
                    Bitmap bitmap = AppUtils.decodeSampledBitmap(crop.outputUri,
                            crop.maxSize);
                    deliverResult(bitmap);
                } else {
                    Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                    deliverResult(bitmap);
                }
            }
        }
    }

    /*
     * 缩放并保存bitmap，把结果交给回调，并删除临时文件
     */
    private void deliverResult(Bitmap b) {
        // Status is 1 only when the bitmap is non-null and saveBitmap returned a path. The
        // callback runs in every case, before the temp file is deleted.
        CropResult result = new CropResult();
        result.tag = cropConfig.tag;
        if (b != null) {
            b = AppUtils.scaleBitmap(b,
                    cropConfig.maxSize);
            String filePath = saveBitmap(cropConfig.fileName, b, cropConfig.maxKb);
            if (filePath != null) {
                result.status = 1;
                result.filePath = filePath;
                result.bitmap = b;
            } else {
                result.status = 0;
            }
        } else {
            result.status = 0;
        }

        cropCallback.onCropResult(result);
        File file = new File(tempPath);
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }

    /*
     * 从图库返回时，结果中附带原图地址
     */
    private void deliverResultWithData(Bitmap b, String dataUri) {
        // Works like deliverResult but also records the original gallery Uri, which is set even
        // when status is 0.
        CropResult result = new CropResult();
        result.tag = cropConfig.tag;
        result.dataUri = dataUri;
        if (b != null) {
            b = AppUtils.scaleBitmap(b,
                    cropConfig.maxSize);
            String filePath = saveBitmap(cropConfig.fileName, b, cropConfig.maxKb);
            if (filePath != null) {
                result.status = 1;
                result.filePath = filePath;
                result.bitmap = b;
            } else {
                result.status = 0;
            }
        } else {
            result.status = 0;
        }

        cropCallback.onCropResult(result);
        File file = new File(tempPath);
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }

    /**
     * Writes to the share image directory, overwriting any file with that name. The JPEG starts at
     * quality 100 and drops by 5 until its size in whole KB is at most maxKb. Any exception
     * returns null.
     */
    public static String saveBitmap(String name, Bitmap bitmap, int maxKb) {
        String outPath = AppUtils.getShareImageDir() + "/" + name;
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(outPath);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            int quality = 100;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
            // 逐步降低质量，直到不超过maxKb
            while (os.toByteArray().length / 1024 > maxKb) {
                // Integer division lets up to 1023 extra bytes pass; with maxKb 100, 103423 bytes
                // gives 100 and stops the loop.
                os.reset();
                quality -= 5;
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
            }
            fout.write(os.toByteArray());
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            // Flush and close run on both success and failure; errors here are only logged and do
            // not change the returned path.
            try {
                if (fout != null) {
                    fout.flush();
                    fout.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return outPath;
    }

    public static Bitmap rotateBitmap(int angle, Bitmap bitmap) {
        //旋转图片 动作
        Matrix matrix = new Matrix();
        // Positive angles rotate clockwise on screen; 90 or 270 swaps width and height. The input
        // bitmap is not recycled here.
        matrix.postRotate(angle);
        // 创建新的图片
        return Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static int readExifRotation(String path) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            // 读取图片中相机方向信息
            int ori = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Flipped or transposed orientations, a missing tag (ORIENTATION_NORMAL) and read
            // failures all give 0.
            switch (ori) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }
}
