/*
 * Full-screen overlay shown after a screenshot task, letting the user confirm and upload the
 * captured image. The constructor inflates the layout, adds it over the activity's content and
 * sizes the sample and result frames from the screen width. It starts loading the sample picture
 * when that picture's data is usable. show() must run before uploadScreenshot(), since it supplies
 * the task type, ids, connect type and file path that the upload and submitDone() read. After a
 * successful upload, submitDone() deletes the local file, fades the overlay out, resets the
 * screenshot manager and posts a completion event chosen by task type.
 */
package cn.seltetia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.seltetia.R;
import cn.seltetia.base.ZKBaseActivity;
import cn.seltetia.config.AppConfig;
import cn.seltetia.net.UploadApiClient;
import cn.seltetia.model.tagPic;
import cn.seltetia.ui.HighTaskInforActivity;
import cn.seltetia.utils.ActivityUtils;
import cn.seltetia.utils.ScreenshotManager;

import com.brasarel.download.DownloadListener;
import com.brasarel.download.DownloadRequest;
import com.brasarel.download.TaskScheduler;
import com.brasarel.event.EventBus;
import com.brasarel.util.DisplayUtils;
import com.brasarel.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewShotSuccess extends RelativeLayout {

	private ZKBaseActivity activity;
	private tagPic picture;
	private String tipHtml;

	private TextView tipText;
	private RelativeLayout picFrame;
	private ImageView resultImage;
	ImageView previewImage;
	Button submitButton;
	Button closeButton;

	private int taskType;
	boolean pending;
	private String appId;
	private String taskId;
	private int connectType;
	private String filePath;
	/**
	 * Seconds since the epoch, set on the first upload and reused by later uploads from the same
	 * overlay.
	 */
	private long tokenTime;

	/**
	 * Receives the sample picture requested in the constructor.
	 */
	DownloadListener imageListener = new ShotImageLoadListener(this);
	private boolean contentAdded;

	public ViewShotSuccess(ZKBaseActivity activity, String tipHtml,
			tagPic picture) {
		super(activity);
		this.activity = activity;
		this.picture = picture;
		this.tipHtml = tipHtml;

		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View root = inflater.inflate(R.layout.view_shot_success, this);

		if (!contentAdded) {
			contentAdded = true;
			// The inflated root is this view itself, so the whole overlay is laid over the
			// activity's content at full size.
			this.activity.addContentView(root, new LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		RelativeLayout empty = (RelativeLayout) root
				.findViewById(R.id.container);
		empty.setOnTouchListener(new ShotTouchListener(this));
		tipText = (TextView) findViewById(R.id.successTipText);
		picFrame = (RelativeLayout) findViewById(R.id.pictureFrame);
		previewImage = (ImageView) findViewById(R.id.previewImage);
		resultImage = (ImageView) findViewById(R.id.resultImage);
		submitButton = (Button) findViewById(R.id.submitButton);
		closeButton = (Button) findViewById(R.id.closeButton);

		if (TextUtils.isEmpty(tipHtml))
			tipText.setVisibility(View.GONE);
		else
			tipText.setText(Html.fromHtml(tipHtml));

		// Frame width is the screen width minus 75dp. With 1080 px at density 3 this gives 1080 -
		// 225 = 855, so each frame becomes 427 wide and 712 tall (855*5/6 in integer division).
		int width = AppConfig.screenWidth
				- DisplayUtils.dip2px(getContext(), 75.0F);

		// The sample is shown only when it has a source starting with http and positive
		// dimensions. Otherwise its frame is removed and only the result image remains.
		if (picture != null && !TextUtils.isEmpty(picture.Src)
				&& picture.High > 0 && picture.Width > 0
				&& picture.Src.startsWith("http")) {
			ViewGroup.LayoutParams params = picFrame.getLayoutParams();
			params.width = width / 2;
			params.height = width * 5 / 6;
			picFrame.setLayoutParams(params);
			TaskScheduler.getInstance().load(
					new DownloadRequest(picture.Src, 1, 0, 0), imageListener);
		} else {
			picFrame.setVisibility(View.GONE);
		}

		// The result image always gets the same half-width, five-sixths-height box as the sample
		// frame.
		ViewGroup.LayoutParams rparams = resultImage.getLayoutParams();
		rparams.width = width / 2;
		rparams.height = width * 5 / 6;
		resultImage.setLayoutParams(rparams);

		submitButton.setOnClickListener(new ShotConfirmListener(this));
		closeButton.setOnClickListener(new ShotCloseListener(this));
	}

	public final void show(int taskType, Bitmap image, String fileName,
			String appId, String taskId, int connectType) {
		this.taskType = taskType;
		filePath = fileName;
		this.appId = appId;
		this.taskId = taskId;
		this.connectType = connectType;
		resultImage.setImageBitmap(image);
		setVisibility(View.VISIBLE);
	}

	public final boolean isShowing() {
		return getVisibility() == View.VISIBLE;
	}

	public final void uploadScreenshot() {
		// Zero means not yet set, so a repeated upload keeps the first token time.
		if (tokenTime == 0) {
			tokenTime = System.currentTimeMillis() / 1000;
		}
		Map<String, Object> postData = new HashMap<String, Object>();
		postData.put("appId", appId);
		postData.put("taskId", taskId);
		postData.put("tokenTime", new StringBuilder(String.valueOf(tokenTime))
				.toString());
		// Connect type 2 is sent as conUsb "1". Every other value, including the default 0 before
		// show(), sends "0".
		if (connectType == 2) {
			postData.put("conUsb", "1");
		} else {
			postData.put("conUsb", "0");
		}

		List<String> filePaths = new ArrayList<String>();
		filePaths.add(filePath);
		// Task types 4 and above use the first upload endpoint, and lower types use the second.
		String uploadUrl = taskType >= 4 ? "http://api.app.example/api/lee/v1/gaoe/upload"
				: "http://api.app.example/api/lee/v1/jietu/upload";
		UploadApiClient.getInstance().upload(postData, filePaths, uploadUrl,
				new ShotUploadCallback(this));
	}

	public final void submitDone() {
		setMiss();
		ToastUtils.getInstance().show("提交成功，请等待审核！",Toast.LENGTH_SHORT);

		ScreenshotManager.getInstance().reset();
		// There are three outcomes. Above 4, the code posts event 11 with type 4 and finishes the
		// activity. At exactly 4, the activity must be a HighTaskInforActivity; it releases and
		// closes, then event 11 is posted with type 4. Below 4, the page closes and event 8 is
		// posted with the task type. Every payload joins appId and taskId with "@%", for example
		// "12@%34".
		if (taskType > 4) {
			EventBus.getInstance().post(11, 4,
					new StringBuilder(String.valueOf(appId)).append("@%")
							.append(taskId).toString());
			ActivityUtils.finish(activity);

		} else if (taskType == 4) {
			((HighTaskInforActivity) activity).releaseAndClose();
			EventBus.getInstance().post(11, taskType,
					new StringBuilder(String.valueOf(appId)).append("@%")
							.append(taskId).toString());

		} else {
			activity.closePage();
			EventBus.getInstance().post(8, taskType,
					new StringBuilder(String.valueOf(appId)).append("@%")
							.append(taskId).toString());
		}
	}

	public void setMiss() {
		try {
			// Any exception here is swallowed so the fade-out still runs. This includes a null
			// filePath when show() was never called, because new File(null) throws.
			File file = new File(filePath);
			if (file.exists())
				file.delete();
		} catch (Exception e) {

		}
		Animation animation = AnimationUtils.loadAnimation(getContext(),
				R.anim.alpha_out);
		animation.setAnimationListener(new ShotHideAnimationListener(this));
		startAnimation(animation);
	}
}
