/*
 * Full-screen overlay that shows one example picture from a tagPic over the activity. The image
 * view is sized from the picture's declared width and height before the bitmap is fetched through
 * ImageLoader. A touch on the backdrop or the close button plays a zoom-out animation and then
 * hides the overlay. show makes it visible again.
 */
package com.fc.seltetia.view;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.seltetia.R;
import com.fc.seltetia.base.ZKBaseActivity;
import com.fc.seltetia.model.tagPic;
import com.fc.seltetia.state.AppState;
import com.brasarel.cache.ImageLoader;
import com.brasarel.cache.ImageRequest;
import com.brasarel.cache.LoadCallback;
import com.lingku.apploadlib.log.LogUtil;

public class ViewPicExample extends RelativeLayout {
	private tagPic picTag;
	private ZKBaseActivity activity;
	private ImageView image;
	private TextView closeButton;
	/**
	 * Stops the zoom-out from restarting when touches or clicks arrive while it runs; show clears
	 * it.
	 */
	private boolean closing;
	private TextView loadingText;

	public ViewPicExample(ZKBaseActivity activity, tagPic picTag) {
		super(activity);
		this.activity = activity;
		this.picTag = picTag;
		initViews();
	}

	private void initViews() {
		View view = LayoutInflater.from(activity).inflate(R.layout.view_picexample, this);
		image = (ImageView) view.findViewById(R.id.image);
		closeButton = (TextView) view.findViewById(R.id.close);
		loadingText = (TextView) view.findViewById(R.id.loading);
		RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.rl);
		// Any touch on the backdrop dismisses the overlay.
		rl.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				setMiss();
				return true;// 拦截掉touch事件
			}
		});

		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// Inflating with this view as root returns this view, so the whole overlay is laid over
		// the activity's content and fills it.
		activity.addContentView(view, llp);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setMiss();
			}
		});
		// The box is sized from the picture's declared dimensions before the bitmap arrives; the
		// loaded bitmap is then stretched into it.
		adjustImageSize();
		ImageLoader.getInstance().load(new ImageRequest(picTag.Src, 1, 0, 0, 0), loadListener);
	}

	// 根据图片大小设置其fitXy的大小
	private void adjustImageSize() {
		// Fits the image inside a box bounded by AppState.screenWidth (width) and
		// AppState.screenHeight (height), keeping the aspect ratio.
		int width = picTag.Width;
		int height = picTag.High;
		int maxWidth = AppState.screenWidth;
		int maxHeight = AppState.screenHeight;
		int targetW, targetH;
		double w = 1.0;
		double h;
		// Compares screen and picture height-to-width ratios. On a 1080x1920 screen, a 500x500
		// picture passes (1.78 > 1.0) and fills the width at 1080x1080. A 500x2000 picture fails
		// the test and is scaled by 0.96 to 480x1920.
		if ((double) maxHeight / (double) maxWidth > (double) height * w / (double) width) {
			// 以宽为基准设置
			h = (double) maxWidth * w / (double) width;
			targetW = maxWidth;
			targetH = (int) (height * h);
		} else {
			// 以高为基准设置
			w = (double) maxHeight / (double) height;
			targetW = (int) (width * w);
			targetH = maxHeight;
		}
		LogUtil.log("tag", "newH===" + targetH + "----newW==" + targetW);
		LayoutParams params = (LayoutParams) image.getLayoutParams();
		params.height = targetH;
		params.width = targetW;
		image.setLayoutParams(params);
	}

	LoadCallback loadListener = new LoadCallback() {

		// Progress and failures are ignored, so after a failed load the loading text stays
		// visible.
		@Override
		public void onLoadProgress(ImageRequest req, int percent) {
		}

		@Override
		public void onLoadFailed(ImageRequest req, int errorCode) {
		}

		@Override
		public void onImageLoaded(ImageRequest req, Bitmap result) {
			loadingText.setVisibility(View.GONE);
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			image.setImageBitmap(result);
		}
	};

	public void show() {
		closing = false;
		setVisibility(VISIBLE);
	}

	/**
	 * Animates the whole overlay and hides it only when the animation ends; further calls are
	 * ignored until show runs.
	 */
	public void setMiss() {
		if (closing) return;
		closing = true;
		Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.activity_zoom_out);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				setVisibility(GONE);
			}
		});
		startAnimation(animation);
	}

	/**
	 * Returns true only when it started a dismissal, so a caller can treat the event as consumed.
	 */
	public boolean hideIfVisible() {
		if (getVisibility() == VISIBLE) {
			setMiss();
			return true;
		}
		return false;
	}
}
