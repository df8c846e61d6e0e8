/*
 * Draws a progress bar overlay on an activity, inflated and added to its content the first time it
 * is used. It has two modes: setProgress sets the bar width as a share of the screen width, and
 * startLoading runs an endless slide-in and slide-out loop until hide or hideByTag. A stage number
 * chooses which of three full-screen layers swallows touches. Hiding resets the stage to 0, so
 * none of them do.
 */
package com.fc.seltetia.view;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fc.seltetia.R;
import com.fc.seltetia.base.ZKBaseActivity;
import com.fc.seltetia.state.AppState;

public class LoadingView {
	
	private ZKBaseActivity activity;
	private RelativeLayout firstTouchBlocker;
	private RelativeLayout secondTouchBlocker;
	private RelativeLayout thirdTouchBlocker;
	private ImageView progressImage;
	/**
	 * Guards initView so the layout is added to the activity only once and later calls reuse the
	 * same views.
	 */
	private boolean inflated;
	private TranslateAnimation slideInAnim;
	private TranslateAnimation slideOutAnim;
	/**
	 * Read by the animation end listeners; once true, no further pass is started.
	 */
	private boolean stopped;
	/**
	 * Values 1 to 3 make the matching blocker consume touches; 0, set on hide, lets every touch
	 * through.
	 */
	private int stage;
	/**
	 * Tag of the latest startLoading call; hideByTag acts only when it matches.
	 */
	private String tag;
	
	public LoadingView(ZKBaseActivity activity) {
		this.activity = activity;
	}
	
	private void initView(){
		LayoutInflater inflater = LayoutInflater.from(activity);
		View loadingView = inflater.inflate(R.layout.view_zk_loading, null);
		this.progressImage = (ImageView) loadingView.findViewById(R.id.imgProgress);
		this.firstTouchBlocker = (RelativeLayout) loadingView.findViewById(R.id.firstInterrupt);
		this.secondTouchBlocker = (RelativeLayout) loadingView.findViewById(R.id.secondInterrupt);
		this.thirdTouchBlocker = (RelativeLayout) loadingView.findViewById(R.id.thirdInterrupt);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// MATCH_PARENT makes the overlay cover the whole content area, on top of the views already
		// there.
		activity.addContentView(loadingView, param);
		inflated = true;
		firstTouchBlocker.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the event, so views beneath receive no touch; false
				// passes it on.
				return LoadingView.this.stage ==1;
			}
		});
		secondTouchBlocker.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return LoadingView.this.stage==2;
			}
		});
		thirdTouchBlocker.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return LoadingView.this.stage==3;
			}
		});
	}
	
	public void show(){
		if(!inflated){
			initView();
		}
		// show leaves the stage and stopped as they are, so on its own it does not change touch
		// blocking.
		progressImage.setVisibility(View.VISIBLE);
		setProgress(0);
	}
	
	public void setProgress(int percent){
		// progressImage exists only after show or startLoading has run, so one of them must be
		// called first.
		int width = AppState.screenWidth;
		ViewGroup.LayoutParams params = progressImage.getLayoutParams();
		// AppState.screenWidth is taken as the full bar width in pixels. For example, width 600 at
		// percent 50 gives 300.
		params.width = (int) (width*percent*1.0/100);
		progressImage.setLayoutParams(params);
	}
	
	public void startLoading(String tag,int stage){
		this.tag = tag;
		this.stage = stage;
		if(!inflated){
			initView();
		}
		progressImage.setVisibility(View.VISIBLE);
		// The bar slides in from -screenWidth to 0 over 3 s, then out to +screenWidth. Each end
		// listener starts the other animation, so the loop runs until stopped is set.
		slideInAnim = new TranslateAnimation(-AppState.screenWidth, .0f, .0f, .0f);
		slideInAnim.setDuration(3000);
		slideInAnim.setInterpolator(new LinearInterpolator());
		progressImage.startAnimation(slideInAnim);
		slideOutAnim = new TranslateAnimation(.0f, AppState.screenWidth, .0f, .0f);
		slideOutAnim.setDuration(3000);
		slideOutAnim.setInterpolator(new LinearInterpolator());
		slideInAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if(!stopped){
					progressImage.startAnimation(slideOutAnim);
				}
			}
		});
		slideOutAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if(!stopped){
					progressImage.startAnimation(slideInAnim);
				}
			}
		});
		// Cleared after the listeners are set, which still happens well before the first 3-second
		// pass ends.
		stopped = false;
	}
	
	public void hide(){
		// Reset before the null check, so touch blocking ends even if the view was never inflated.
		stage = 0;
		if(progressImage != null){
			// Set before clearing the animation, so an end listener cannot start the next pass.
			stopped = true;
			progressImage.clearAnimation();
			progressImage.setVisibility(View.INVISIBLE);
		}
	}
	
	public void hideByTag(String tag){
		// The tag must be non-null. A tag from an earlier request leaves the current loading
		// shown.
		if(tag.equals(this.tag)){
			stage = 0;
			if(progressImage != null){
				stopped = true;
				progressImage.clearAnimation();
				progressImage.setVisibility(View.INVISIBLE);
			}
		}
	}

}
