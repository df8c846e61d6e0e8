/*
 * Row with an example image on one side and a user picture slot on the other. setData stores the
 * callback, the row position and the example URL, and starts loading the example. A tap on the
 * slot asks the callback to pick a picture for that position. A tap on the example asks it to show
 * the example. The pick comes back through onActivityResult, which decodes, rotates and saves a
 * compressed copy. The row then shows that copy, and getPicPath returns its path.
 */
package com.fc.seltetia.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fc.seltetia.R;
import com.fc.seltetia.state.AppState;
import com.fc.seltetia.ui.high.ResultCallback;
import com.fc.seltetia.utils.ImagePicker;
import com.brasarel.cache.ImageLoader;
import com.brasarel.cache.ImageRequest;
import com.brasarel.cache.LoadCallback;
import com.brasarel.util.SystemUtil;
import com.brasarel.util.Toaster;
import com.lingku.apploadlib.log.LogUtil;

public class ViewChoicePicItem extends LinearLayout {
    private RelativeLayout exampleLayout;
    private RelativeLayout picLayout;
    private ImageView flagIcon;
    private ImageView exampleImage;
    private ImageView picImage;
    private ImageView openIcon;
    private TextView exampleLoadingText;

    /**
     * Set only by setData, so setData must run before either layout can be tapped, since both
     * click handlers call it.
     */
    private ResultCallback listener;
    /**
     * Also serves as the request code that onActivityResult accepts.
     */
    private int position;
    /**
     * Path of the saved compressed copy, not of the picked file, which lastPath holds.
     */
    private String picPath;
    private String lastPath;
    private String exampleUrl;

    /**
     * Only updates the example side. A failure shows the no-example text and hides flagIcon.
     * Success clears the loading text and shows the bitmap.
     */
    LoadCallback imageLoadCallback = new LoadCallback() {
        @Override
        public void onLoadProgress(ImageRequest request, int percent) {
        }

        @Override
        public void onLoadFailed(ImageRequest request, int errorCode) {
            exampleLoadingText.setText("暂无示例图");
            flagIcon.setVisibility(INVISIBLE);
        }

        @Override
        public void onImageLoaded(ImageRequest request, Bitmap bitmap) {
            exampleLoadingText.setText("");
            exampleImage.setImageBitmap(bitmap);
        }
    };

    public ViewChoicePicItem(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_piclist_item, this);

        initViews();
    }

    private void initViews() {
        exampleLayout = (RelativeLayout) this.findViewById(R.id.exampleRL);
        picLayout = (RelativeLayout) this.findViewById(R.id.picRL);
        flagIcon = (ImageView) this.findViewById(R.id.flag);
        exampleImage = (ImageView) this.findViewById(R.id.exPic);
        picImage = (ImageView) this.findViewById(R.id.pic);
        openIcon = (ImageView) this.findViewById(R.id.open);
        exampleLoadingText = (TextView) this.findViewById(R.id.exPicLoading);

        int paddingX = SystemUtil.dip2px(getContext(), 75.0f);
        // Both boxes share one size: half of (AppState.screenWidth minus 75dp) wide and three
        // quarters of it high. With 1080 and 75dp as 200px, that is 440 by 660.
        int w = (int) ((AppState.screenWidth - paddingX) / 2.0);
        int h = (int) ((AppState.screenWidth - paddingX) * 0.75);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) exampleLayout.getLayoutParams();
        params.width = w;
        params.height = h;
        exampleLayout.setLayoutParams(params);

        params = (LinearLayout.LayoutParams) picLayout.getLayoutParams();
        params.width = w;
        params.height = h;
        picLayout.setLayoutParams(params);

        picLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPickPicture(position);
            }
        });

        exampleLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no example URL, taps on the example do nothing.
                if (!TextUtils.isEmpty(exampleUrl)) {
                    listener.onShowExample(exampleUrl);
                }
            }
        });
    }

    public void setData(ResultCallback listener, int position, String exampleUrl) {
        this.listener = listener;
        this.position = position;
        this.exampleUrl = exampleUrl;
        if (!TextUtils.isEmpty(exampleUrl)) {
            exampleLoadingText.setText("示例图加载中");
            // The result arrives later through imageLoadCallback.
            ImageLoader.getInstance().load(new ImageRequest(exampleUrl, 1, 0, 0, 0), imageLoadCallback);
        } else {
            exampleLoadingText.setText("暂无示例图");
            flagIcon.setVisibility(INVISIBLE);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result whose request code is another row's position is ignored here.
        if (resultCode == Activity.RESULT_OK && requestCode == position) {
            String path = data.getExtras().getString("path");
            // A path equal to the literal string "null" counts as no selection and leaves the row
            // unchanged.
            if (!path.equals("null")) {
                int rotate = data.getExtras().getInt("rotate");
                processPic(path, rotate);
            }
        }
    }

    public boolean hasPicPath() {
        return !TextUtils.isEmpty(picPath);
    }

    public String getPicPath() {
        return picPath;
    }

    private void processPic(String path, int rotate) {
        // Picking again the same source file as the last successful pick is skipped, and the
        // existing saved copy is kept.
        if (!TextUtils.isEmpty(lastPath) && lastPath.equals(path)) {
            LogUtil.log("tag", "choice same pic ");
            return;
        }

        // A sample size of 2 takes the decodeHalfSize branch of loadBitmap.
        Bitmap bitmap = loadBitmap(path, 2, rotate);
        if (bitmap == null) {
            Toaster.getInstance().show("获取截图失败，请重新选择", Toast.LENGTH_SHORT);
            return;
        }
        // picPath is overwritten before the check, so after a failed save hasPicPath returns false
        // even if an earlier pick had succeeded.
        picPath = savePic(bitmap);
        if (TextUtils.isEmpty(picPath)) {
            Toaster.getInstance().show("保存截图失败，请重新选择", Toast.LENGTH_SHORT);
            return;
        }
        // Updated only after both decode and save succeed, so a failed attempt with the same file
        // can be retried.
        lastPath = path;
        openIcon.setVisibility(INVISIBLE);
        picImage.setImageBitmap(bitmap);
    }

    /**
     * A sampleSize of 0 uses decodeAndCache, a positive value uses decodeHalfSize, and a negative
     * value decodes nothing and returns null.
     */
    private Bitmap loadBitmap(String path, int sampleSize, int rotate) {
        Bitmap bitmap = null;
        if (sampleSize == 0)
            bitmap = ImageLoader.getInstance().decodeAndCache(path);
        else if (sampleSize > 0)
            bitmap = ImageLoader.getInstance().decodeHalfSize(path, sampleSize);

        if (null == bitmap)
            return null;

        // -1 means the rotation is unknown: guess it from the orientation
        if (rotate == -1) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // A landscape bitmap gets 90 and a portrait one 0. A square bitmap keeps -1 and so is
            // left unrotated by the check below.
            if (w > h) {
                rotate = 90;
            }
            if (h > w) {
                rotate = 0;
            }
        }

        // Only positive angles rotate; 0 and -1 return the bitmap as decoded.
        if (rotate > 0) {
            bitmap = ImagePicker.rotateBitmap(rotate, bitmap);
        }
        return bitmap;
    }

    private String savePic(Bitmap bitmap) {
        // Size cap in kilobytes for saveBitmap: a screenHeight of 1920 gives 200, and 1280 or less
        // gives 100.
        int maxKb = 100;
        if (AppState.screenHeight > 1280) {
            maxKb = 200;
        }
        String fileName = ImagePicker.createTempFileName();
        // processPic treats a null or empty result as a failed save.
        return ImagePicker.saveBitmap(fileName, bitmap, maxKb);
    }
}
