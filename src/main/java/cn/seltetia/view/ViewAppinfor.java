/*
 * A RelativeLayout that reports whether it is currently VISIBLE and can play the vanish_out
 * animation on itself, with an AppinforMissListener attached to that animation.
 */
package cn.seltetia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import cn.seltetia.R;

/**
 * 带动画的view
 */
public class ViewAppinfor extends RelativeLayout{
	
	//是否可见
	public final boolean isVisibleNow(){
		return getVisibility() == VISIBLE;
	}
	
	/**
	 * Each call loads a new animation instance, and the listener receives this view.
	 */
	public void setMiss(){
		Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.vanish_out);
		animation.setAnimationListener(new AppinforMissListener(this));
		startAnimation(animation);
	}

	public ViewAppinfor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
