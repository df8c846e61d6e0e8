/*
 * Shows a spinning overlay on an activity, inflating it and adding it once on the first show. show
 * sets whether the overlay swallows touches and whether it may be cancelled, and starts the
 * rotation only if it is not already running. hide stops the rotation, hides the layer and clears
 * both flags, so isCancelable reports the last show's setting until then.
 */
package com.fc.seltetia.view;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fc.seltetia.R;
import com.brasarel.base.BaseActivity;

public class WebLoadingView {

	private BaseActivity activity;
	private RelativeLayout touchLayer;
	private ImageView animImage;
	private RotateAnimation rotateAnim;

	private boolean inflated;
	private boolean blockTouch;
	private boolean cancelable;
	/**
	 * Keeps repeated show calls from restarting the rotation from its first frame.
	 */
	private boolean animating;

	public WebLoadingView(BaseActivity activity) {
		this.activity = activity;
	}

	private void initView() {
		LayoutInflater inflater = LayoutInflater.from(activity);
		View webLoadingView = inflater.inflate(R.layout.view_web_loading, null);
		this.animImage = (ImageView) webLoadingView.findViewById(R.id.webAnim);
		this.touchLayer = (RelativeLayout)webLoadingView.findViewById(R.id.webCallRL);
		this.touchLayer.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming the touch keeps it from the views beneath the full-screen layer.
				if (WebLoadingView.this.blockTouch) {
					return true;
				}
				return false;
			}
		});
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		activity.addContentView(webLoadingView, param);
		inflated = true;

		// Loaded once and reused on every show; the cast requires the resource to define a rotate
		// animation.
		rotateAnim = (RotateAnimation) AnimationUtils
				.loadAnimation(activity.getApplicationContext(),
						R.anim.web_refresh_rotate_ani);

	}

	public void show(boolean blockTouch, boolean cancelable) {
		if (!inflated) {
			initView();
		}
		this.blockTouch = blockTouch;
		this.cancelable = cancelable;
		this.touchLayer.setVisibility(View.VISIBLE);
		if (!animating) {
			animating = true;
			this.animImage.startAnimation(rotateAnim);
		}
	}

	public void hide() {
		blockTouch = false;
		cancelable = false;
		if (animating) {
			animating = false;
			// These null checks let hide run before any show, when no views exist yet.
			if (animImage != null) {
				animImage.clearAnimation();
			}
		}
		if (touchLayer != null) {
			touchLayer.setVisibility(View.INVISIBLE);
		}
	}

	public boolean isCancelable() {
		return cancelable;
	}

}
