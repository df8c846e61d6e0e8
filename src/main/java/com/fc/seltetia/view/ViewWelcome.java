/*
 * Full-screen welcome overlay that swallows touches while visible. It shows a Lottie animation and
 * a separate frame-by-frame loading indicator. show() makes it visible and plays the Lottie
 * animation. startLoading and stopLoading control the indicator independently, and hide() also
 * stops the indicator.
 */
package com.fc.seltetia.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.fc.seltetia.R;

public class ViewWelcome extends RelativeLayout {
    private ImageView loadingImage;
    private LottieAnimationView lottieView;

    private AnimationDrawable loadingAnimation;

    public ViewWelcome(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_welcome, this);
        initViews();
    }

    public ViewWelcome(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.view_welcome, this);
        initViews();
    }

    private void initViews() {
        loadingImage = (ImageView) findViewById(R.id.welcomeLoading);
        lottieView = (LottieAnimationView) findViewById(R.id.welcomeLottie);

        // The welcomeLoading image's drawable must be an AnimationDrawable, or this cast throws
        // while the view is being built.
        loadingAnimation = (AnimationDrawable) loadingImage.getDrawable();

        // Returning true consumes every touch, so views underneath receive none while the overlay
        // is shown.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    public void show(){
        setVisibility(VISIBLE);

        lottieView.playAnimation();
    }

    /**
     * Stops only the loading indicator. The Lottie view is hidden together with this overlay but
     * is not told to stop.
     */
    public void hide(){
        setVisibility(GONE);
        stopLoading();//关闭loading动画
    }

    /**
     * Makes the indicator visible before starting its frames. The null checks skip both steps if
     * the view or drawable is missing.
     */
    public void startLoading(){
        if(loadingImage != null) {
            loadingImage.setVisibility(VISIBLE);
            if(loadingAnimation!=null){
                loadingAnimation.start();
            }
        }
    }

    public void stopLoading(){
        if(loadingImage != null){
            loadingImage.setVisibility(GONE);
            if(loadingAnimation!=null) {
                loadingAnimation.stop();
            }
        }
    }
}
