/*
 * Shows a full-screen overlay on top of an activity after a screenshot is taken. It displays the
 * captured image, an optional example image loaded from a URL and an optional HTML message. The
 * constructor builds and attaches the overlay. show() then supplies the bitmap, file path and task
 * identifiers that upload() sends as a multipart request. setMiss() deletes the screenshot file
 * and animates the overlay away, both on cancel and after a successful upload. On success, the
 * version decides whether a review-progress page opens and which event is posted. On error, the
 * buttons are re-enabled so the user can retry.
 */
package com.fc.seltetia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.seltetia.R;
import com.fc.seltetia.base.ZKBaseActivity;
import com.fc.seltetia.constants.AppConstants;
import com.fc.seltetia.model.tagPic;
import com.fc.seltetia.picmonitor.UploadCallback;
import com.fc.seltetia.picmonitor.UploadExecutor;
import com.fc.seltetia.state.AppState;
import com.fc.seltetia.ui.WebActivity;
import com.fc.seltetia.ui.high.HighTaskInforActivity;
import com.fc.seltetia.utils.ActivityNavigator;
import com.brasarel.cache.ImageLoader;
import com.brasarel.cache.ImageRequest;
import com.brasarel.cache.LoadCallback;
import com.brasarel.event.MessageCenter;
import com.brasarel.util.SystemUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ViewShotSuccess extends RelativeLayout {
    private ZKBaseActivity activity;
    private String content;

    /**
     * Set by show(). This is the only file that upload() sends, and the file that setMiss()
     * deletes.
     */
    private String filePath;

    /**
     * Upload timestamp in seconds. It is assigned only while still zero, so every retry after the
     * first upload() sends the same value.
     */
    private long tokenTime;

    private Button dialogButton;

    private RelativeLayout exampleLayout;
    private ImageView exampleImage;
    private ImageView shotPic;
    private TextView dialogContent;
    private Button submitButton;

    private tagPic examplePic;
    /**
     * Set by show(). Values of 4 and above select the gaoe endpoint; lower values select jietu.
     * onUploadSuccess branches on it again.
     */
    private int version;
    private String appId;
    private String taskId;
    private int usbMode;//是否连接usb

    private boolean submitting;//提交状态

    /**
     * content may be empty, which hides the message view. examplePic may be null, which hides the
     * example frame.
     */
    public ViewShotSuccess(ZKBaseActivity activity, String content, tagPic examplePic) {
        super(activity);
        this.activity = activity;
        this.examplePic = examplePic;
        this.content = content;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dlgView = inflater.inflate(R.layout.dialog_notitle_onebtn_shotsuccess, this);
        // Because inflate was given this view as its root, it returns this view. Adding dlgView as
        // content therefore stacks this overlay full-screen over the activity's existing views.
        activity.addContentView(dlgView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        RelativeLayout container = (RelativeLayout) dlgView.findViewById(R.id.rl);
        // Consuming every touch keeps taps from reaching the activity's views underneath while the
        // overlay is visible.
        container.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        bindViews();
    }

    private void bindViews() {
        dialogContent = (TextView) findViewById(R.id.dialog_content);
        exampleLayout = (RelativeLayout) findViewById(R.id.exampleRL);
        exampleImage = (ImageView) findViewById(R.id.exampleImage);
        shotPic = (ImageView) findViewById(R.id.shotPic);
        dialogButton = (Button) findViewById(R.id.dialog_btn);
        submitButton = (Button) findViewById(R.id.submit);

        if (TextUtils.isEmpty(content)) {
            dialogContent.setVisibility(View.GONE);
        } else {
            // content is treated as HTML, so its tags are rendered as styled text.
            dialogContent.setText(Html.fromHtml(content));
        }
        // Frame width comes from the screen width minus a 75dp margin. For example, with a 1080px
        // screen and 225px for the margin, width is 855. Each frame is then 427 wide and 855*5/6 =
        // 712 tall.
        int width = AppState.screenWidth - SystemUtil.dip2px(getContext(), 75.0F);
        // The example frame is shown only for a URL starting with "http" that has positive height
        // and width. Otherwise only the screenshot frame remains.
        if (examplePic != null && !TextUtils.isEmpty(examplePic.Src) && examplePic.High > 0 && examplePic.Width > 0 && examplePic.Src.startsWith("http")) {
            ViewGroup.LayoutParams layoutParams = exampleLayout.getLayoutParams();
            layoutParams.width = width / 2;
            layoutParams.height = width * 5 / 6;
            exampleLayout.setLayoutParams(layoutParams);

            ImageRequest request = new ImageRequest(examplePic.Src, 1, 0, 0, 0);
            // bitmapCallback is already assigned here, because field initializers run before the
            // constructor body calls bindViews().
            ImageLoader.getInstance().load(request, bitmapCallback);

        } else {
            exampleLayout.setVisibility(View.GONE);
        }

        // The screenshot frame always gets the same size as the example frame, whether or not the
        // example is shown.
        ViewGroup.LayoutParams layoutParams = shotPic.getLayoutParams();
        layoutParams.width = width / 2;
        layoutParams.height = width * 5 / 6;
        shotPic.setLayoutParams(layoutParams);

        dialogButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setMiss();
            }
        });

        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons stay disabled while the upload runs, which blocks a second submit
                // and blocks dismissal. Only onError turns them back on.
                submitting = true;
                dialogButton.setClickable(false);
                submitButton.setClickable(false);
                submitButton.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
                submitButton.setText("提交截图中，请稍后");

                upload();
            }
        });

    }

    /**
     * If the load fails or is still in progress, the example image stays empty.
     */
    LoadCallback bitmapCallback = new LoadCallback() {
        @Override
        public void onLoadProgress(ImageRequest request, int percent) {
        }

        @Override
        public void onLoadFailed(ImageRequest request, int errorCode) {
        }

        @Override
        public void onImageLoaded(ImageRequest request, Bitmap bitmap) {
            exampleImage.setImageBitmap(bitmap);
        }
    };

    /**
     * Used both by the cancel button and after a successful upload.
     */
    public void setMiss() {
        try {
            // A null filePath, as happens before show() is called, makes the File constructor
            // throw. The catch swallows it so the dismiss animation still runs.
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
        }

        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.activity_zoom_out);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view is only hidden, not removed, so a later show() can make it visible
                // again.
                setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(anim);
    }

    public boolean isShowing() {
        return this.getVisibility() == VISIBLE;
    }

    /**
     * Must be called before submitting, because upload() reads every value stored here.
     */
    public void show(int version, Bitmap bitmap, String filePath, String appId, String taskId, int usbMode) {
        this.version = version;
        this.filePath = filePath;
        this.appId = appId;
        this.taskId = taskId;
        this.usbMode = usbMode;
        shotPic.setImageBitmap(bitmap);
        setVisibility(VISIBLE);
    }

    public void upload() {
        if(tokenTime == 0){
            tokenTime = System.currentTimeMillis()/1000;
        }
        Map<String, Object> datas = new HashMap<>();
        datas.put("appId", appId);
        datas.put("taskId", taskId);
        datas.put("tokenTime", tokenTime + "");
        // Only usbMode 2 is sent as conUsb "1". Every other value is sent as "0".
        if(usbMode == 2) {
            datas.put("conUsb", "1");
        }else{
            datas.put("conUsb", "0");
        }

        List<String> files = new ArrayList<>();
        files.add(filePath);

        String url;
        // For example, version 5 sends newVersion "1" to gaoe/upload, while version 3 sends no
        // newVersion to jietu/upload.
        if(version >= 4) {
            datas.put("newVersion", "1");
            url = AppConstants.apiBaseUrl + "gaoe/upload";
        }else{
            url = AppConstants.apiBaseUrl + "jietu/upload";
        }

        UploadExecutor.getInstance().upload(datas, files, url, 0, 2, new UploadCallback() {
            @Override
            public void onSuccess(int resultCode, int reqCode, Object result) {
                onUploadSuccess((JSONObject) result);
            }

            @Override
            public void onFailure(int resultCode, int errorCode, int stateCode) {
            }

            @Override
            public void onError(int resultCode, int errorCode, int stateCode, String message) {
                // The request failed, so the submit controls are restored and the button text asks
                // for a resubmit. The failure is also reported with the same endpoint URL.
                submitting = false;
                dialogButton.setClickable(true);
                submitButton.setClickable(true);
                submitButton.setBackgroundResource(R.drawable.selector_shape_red);
                submitButton.setText("提交失败，重新提交");

                reportUploadError(message, stateCode);
            }
        });
    }

    /**
     * Recomputes the URL with the same version rule as upload(), so the error report names the
     * endpoint that was called.
     */
    private void reportUploadError(String message, int state) {
        String url;
        if(version >= 4) {
            url = AppConstants.apiBaseUrl + "gaoe/upload";
        }else{
            url = AppConstants.apiBaseUrl + "jietu/upload";
        }
        activity.reportError(url, message, state);
    }

    /**
     * The overlay is dismissed first, then the version picks the follow-up.
     */
    public void onUploadSuccess(JSONObject data) {
        setMiss();

        // Above 4: the review-progress page opens, an event carrying appId is posted, and the
        // hosting activity is finished.
        if(version > 4){
            openAuditProgress();
            MessageCenter.getInstance().post(11, 4, 0, "" + appId);

            ActivityNavigator.finishActivity(activity);
        }else if(version == 4){
            openAuditProgress();
            ((HighTaskInforActivity)activity).onScreenshotSubmitted();
            MessageCenter.getInstance().post(11, version, 0, "" + appId);
        }else {
            activity.onBack();

            String content = data.optString("Content", "");
            MessageCenter.getInstance().post(8, version, 0, appId + "@%" + taskId + "@%" + content);
        }
    }

    /**
     * Opens the web page at AppState.reviewProgressUrl under a fixed title, passing a doNext flag
     * of 1.
     */
    private void openAuditProgress() {
        Bundle bundle = new Bundle();
        bundle.putInt("doNext", 1);
        bundle.putString("url", AppState.reviewProgressUrl);
        bundle.putString("title", "审核进度");
        ActivityNavigator.startActivityWithBundle(activity, WebActivity.class, bundle);
    }
}
