/*
 * Lazily creates one instance that shows messages from the application context, so no activity is
 * needed. Each showToast inflates the default toast layout with the text, swaps it on screen and
 * schedules its hide; any exception is printed and swallowed.
 */
package com.fc.seltetia.view;

import android.content.Context;

import com.fc.seltetia.R;
import com.fc.seltetia.base.ZKApplication;

public class ToastManager {

    public static ToastManager getInstance() {
        if (instance == null) {
            instance = new ToastManager();
        }
        return instance;
    }

    private static ToastManager instance;

    private Context context;
    private ToastWindow toast;

    private ToastManager() {
        this.context = ZKApplication.getInstance().getApplicationContext();
    }

    public void showToast(String msg, int length) {
        try {
            // Created on first call and reused, so every toast shares one window and one hide
            // timer.
            if (toast == null) {
                toast = new ToastWindow(context);
            }

            toast.showMessageView(msg, R.layout.view_toast, 0);
            toast.attach();
            // Toast.LENGTH_LONG keeps the toast for 3.5 s.
            toast.show(length, msg);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
