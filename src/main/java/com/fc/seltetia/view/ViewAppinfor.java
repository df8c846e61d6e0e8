/*
 * A RelativeLayout that hides itself with an animation: setMiss plays the activity_out_quickdown
 * animation and switches the view to GONE only when it ends, while isVisible reports whether the
 * view is currently VISIBLE.
 */
package com.fc.seltetia.view;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.fc.seltetia.R;

public class ViewAppinfor extends RelativeLayout {

    protected ViewAppinfor() {
        super(null);
    }

    public void setMiss() {
        Animation animation= AnimationUtils.loadAnimation(getContext(), R.anim.activity_out_quickdown);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding waits for the end of the animation, so isVisible still returns true while
                // it plays.
                setVisibility(GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(animation);
    }

    public final boolean isVisible(){
        return getVisibility() == VISIBLE;
    }
}
