/*
 * Shows short messages as an overlay window added through WindowManager rather than as a platform
 * Toast. A caller inflates a message view with showMessageView, swaps it in with attach, then
 * calls show, which schedules a hide message on a handler. When that message arrives,
 * handleMessage detaches the view. One view is on screen at a time: attaching a new one first
 * removes the old one, and each show call cancels the earlier pending hide.
 */
package com.fc.seltetia.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fc.seltetia.R;

public class ToastWindow implements Handler.Callback {

    protected Context context;
    private Handler handler;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private View view;
    /**
     * Inflated by showMessageView but not on screen until attach() makes it the current view.
     */
    private View pendingView;

    /**
     * A single reused object whose identity serves as the token for pending hide messages.
     */
    public ToastMessage current;

    public class ToastMessage {
        public int duration;
        public String message;

        public ToastMessage(int duration, String msg) {
            this.duration = duration;
            this.message = msg;
        }

    }

    public ToastWindow(Context context) {
        this.context = context;
        // Handler(Callback) binds to the constructing thread's Looper, so the window must be built
        // on a thread that has one; messages then come back to handleMessage.
        handler = new Handler(this);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        initLayoutParams();
    }

    private void initLayoutParams() {
        layoutParams = new WindowManager.LayoutParams();
        // A full-size, translucent window that uses the anim_view animations.
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.windowAnimations = R.style.anim_view;
        // API 24 and 25 use TYPE_PHONE; every other level uses TYPE_TOAST.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N ||
                Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        }
        // The window takes no touches or focus, so input goes to the app below, and it keeps the
        // screen on while attached.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
    }

    public void showMessageView(String message, int resId, int iconId){
        // Only the two layouts below get text filled in.
        pendingView = LayoutInflater
                .from(context).inflate(resId, null, false);

        if (pendingView != null) {
            switch(resId) {
                case R.layout.view_toast:
                    TextView textView = (TextView) pendingView.findViewById(R.id.toast_default_text);
                    textView.setText(Html.fromHtml(message));
                    break;

                case R.layout.view_publish_result_llw:
                    TextView msgView = (TextView) pendingView.findViewById(R.id.msg);
                    msgView.setText(Html.fromHtml(message));
                    ImageView icon = (ImageView) pendingView.findViewById(R.id.icon);
                    // An iconId of 0 hides the icon with INVISIBLE, which keeps its space in the
                    // layout.
                    if (iconId != 0) {
                        icon.setVisibility(View.VISIBLE);
                        icon.setBackgroundResource(iconId);
                    } else {
                        icon.setVisibility(View.INVISIBLE);
                    }
                    break;
            }
        }
    }

    public void attach() {
        // Does nothing when the pending view is already on screen; otherwise the old view is
        // removed before the new one is added.
        if (view != pendingView) {
            detach();
            view = pendingView;
            // A view that already has a parent is removed first, since WindowManager.addView
            // throws for a view that is already added.
            if (view.getParent() != null) {
                view.clearAnimation();
                windowManager.removeView(view);
            }
            windowManager.addView(view, layoutParams);
        }
    }

    public void detach() {
        if (view != null) {
            // The animation is cleared before removal, and view is set to null so the next attach
            // always adds again.
            if (view.getParent() != null) {
                view.clearAnimation();
                windowManager.removeView(view);
            }
            view = null;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // What 0 is the hide message posted by show().
            case 0:
                detach();

                break;

        }
        // Returning false lets the Handler's own handleMessage run too, which by default does
        // nothing.
        return false;
    }

    public void show(int duration, String msg) {
        if (current != null) {
            // The stored msg is not drawn; the text on screen comes from showMessageView.
            current.duration = duration;
            current.message = msg;
        }else {
            current = new ToastMessage(duration, msg);
        }

        // Drops the hide queued by an earlier show() so it cannot cut this toast short. For
        // example, a long toast at 0 s followed by a short one at 1 s hides at 3 s, not at 3.5 s.
        handler.removeCallbacksAndMessages(current);

        // Using current as obj makes this message match the removal token above on the next call.
        Message hideMsg = Message.obtain(handler, 0, current);
        // Toast.LENGTH_LONG hides after 3500 ms; any other duration hides after 2000 ms.
        handler.sendMessageDelayed(hideMsg, current.duration == Toast.LENGTH_LONG ? 3500 : 2000);
    }
}
