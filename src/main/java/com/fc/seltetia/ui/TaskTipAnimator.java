/*
 * Drives the tip label and action button on a task detail screen. startTip opens the task app at
 * once, unless AppUtils reports the device as unsupported. In that case it turns the label red,
 * starts a button pulse loop and a label slide, and schedules the detail screen to return to the
 * front a second later. The two scale animations restart each other through their listeners while
 * the shared running flag is true. stopTip with the matching tag clears that flag, cancels the
 * timer and restores the label. taskType 1 to 4 chooses the strings and the activity classes used.
 */
package com.fc.seltetia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.fc.seltetia.R;
import com.fc.seltetia.base.ZKApplication;
import com.fc.seltetia.ui.high.HighTaskInforActivity;
import com.fc.seltetia.ui.jt.PicTaskInforActivity;
import com.fc.seltetia.utils.AppUtils;

import java.util.Timer;
import java.util.TimerTask;

public class TaskTipAnimator {
    private Context context;
    private int taskType;
    private Handler handler;
    private TextView button;
    private TextView tipText;
    private Timer timer;
    private TranslateAnimation translateAnim;
    private ScaleAnimation scaleSmallAnim;
    private ScaleAnimation scaleBigAnim;
    /**
     * Set by startTip and cleared by stopTip. Every listener and the delayed restart check it, so
     * clearing it ends the pulse loop.
     */
    private boolean running;
    /**
     * Must be set through setTipTag before stopTip can do anything; startTip does not set it.
     */
    private String tipTag;
    /**
     * Counts big pulses since the last pause; it goes 1, then 2, then back to 0.
     */
    private int blinkCount;

    public TaskTipAnimator(int taskType, Context context, Handler handler, TextView button, TextView tipText) {
        this.taskType = taskType;
        this.context = context;
        this.handler = handler;
        this.button = button;
        this.tipText = tipText;
        initAnimations();
    }

    public void setTipTag(String tipTag) {
        this.tipTag = tipTag;
    }

    private void initAnimations() {
        scaleBigAnim = (ScaleAnimation) AnimationUtils.loadAnimation(context, R.anim.scalebig);
        scaleSmallAnim = (ScaleAnimation) AnimationUtils.loadAnimation(context, R.anim.scalesmall);
        scaleBigAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (running) {
                    // Trace: startTip plays big (count 1), small, big (count 2), small. That
                    // second small end sees 2, resets the count to 0 and waits 1100 ms before the
                    // next big pulse.
                    blinkCount++;
                    button.startAnimation(scaleSmallAnim);
                }
            }
        });

        scaleSmallAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (running) {
                    // Pause after every second pulse before starting again.
                    if (blinkCount == 2) {
                        blinkCount = 0;
                        // The posted runnable checks running again, because stopTip may be called
                        // during the 1100 ms wait.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (running) {
                                    button.startAnimation(scaleBigAnim);
                                }
                            }
                        }, 1100);
                    } else {
                        button.startAnimation(scaleBigAnim);
                    }
                }
            }
        });
        translateAnim = (TranslateAnimation) AnimationUtils.loadAnimation(context, R.anim.translate);
    }

    public void stopTip(String tag) {
        // With no tag set, stopTip does nothing, even while the tip is running.
        if (TextUtils.isEmpty(tipTag)) {
            return;
        }
        // tag must not be null here, because equals is called on it; a different tag leaves the
        // tip running.
        if (running && tag.equals(tipTag)) {
            running = false;
            if (timer != null) {
                // Cancelling stops the pending return to the detail screen if stopTip comes within
                // its one-second delay.
                timer.cancel();
            }
            tipText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tips, 0, 0, 0);
            switch (taskType) {
                case 1:
                    tipText.setText(R.string.play_tips);
                    break;
                case 2:
                    tipText.setText(R.string.sign_tips);
                    break;
                case 3:
                    tipText.setText(R.string.pic_tips);
                    break;
                case 4:
                    tipText.setText(R.string.pic_tips);
                    break;
            }
            tipText.setTextColor(context.getResources().getColor(R.color.gray_12));
            // running was cleared first, so any end callback caused by stopping here does not
            // restart the loop.
            button.clearAnimation();
            tipText.clearAnimation();
        }
    }

    /**
     * activity must be the detail class that matches taskType, because on a supported device it is
     * cast to that class.
     */
    public void startTip(final Activity activity, String tag) {
        button.setBackgroundResource(R.drawable.selector_shape_red);
        button.setClickable(true);
        // On a supported device the task app opens straight away and no tip animation starts.
        if (!AppUtils.isUnsupportedDevice(context.getApplicationContext())) {
            switch (taskType) {
                case 1:
                    ((PlayTaskDetailActivity) activity).openTaskApp();
                    break;
                case 2:
                    ((SignTaskInforActivity) activity).openTaskApp();
                    break;
                case 3:
                    ((HighTaskInforActivity) activity).openTaskApp();
                    break;
                case 4:
                    ((PicTaskInforActivity) activity).openTaskApp();
                    break;
            }
            return;
        }

        // From here on the device is unsupported: the label shows the red arrow and red text while
        // the button pulses.
        running = true;
        tipText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.red_arrow, 0, 0, 0);
        tipText.setTextColor(context.getResources().getColor(R.color.red));
        switch (taskType) {
            case 1:
                tipText.setText(R.string.play_tips1);
                break;
            case 2:
                tipText.setText(R.string.sign_tips1);
                break;
            case 3:
                tipText.setText(R.string.pic_tips1);
                break;
            case 4:
                tipText.setText(R.string.pic_tips1);
                break;
        }
        button.startAnimation(scaleBigAnim);
        tipText.startAnimation(translateAnim);

        // Bring the task detail screen back to the front after a second.
        if (timer != null) {
            // Any earlier pending return is cancelled, so repeated starts schedule only one.
            timer.cancel();
        }
        timer = new Timer();
        // The task runs once, on the Timer's background thread, 1000 ms after scheduling.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Intent intent = new Intent();
                if (taskType == 1) {
                    intent.setClass(context, PlayTaskDetailActivity.class);
                } else if (taskType == 2) {
                    intent.setClass(context, SignTaskInforActivity.class);
                } else if (taskType == 3) {
                    intent.setClass(context, HighTaskInforActivity.class);
                } else if (taskType == 4) {
                    intent.setClass(context, PicTaskInforActivity.class);
                }
                // Required because the activity is started from the application context rather
                // than from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ZKApplication.getInstance().getApplicationContext().startActivity(intent);
            }
        }, 1000);
    }
}
