/*
 * A process-wide singleton that shows at most one toast at a time. Every show call cancels the
 * previous CustomToast, then builds a new one on the application context, fills it and shows it.
 * Plain text uses the fc_view_toast layout with no icon, and showPicToast uses fc_view_toast_pic
 * with the given icon. Exceptions are printed and swallowed, so the caller never sees a failed
 * toast.
 */
package com.brasarel.util;

import android.content.Context;

import com.brasarel.base.FCApplication;

public class Toaster {
    private static Toaster instance;

    private Context context;
    private CustomToast toast;

    public static Toaster getInstance() {
        if (instance == null) {
            synchronized (Toaster.class) {
                if (instance == null) {
                    instance = new Toaster();
                }
            }
        }

        return instance;

    }


    private Toaster() {
        // Needs FCApplication's onCreate to have run, or this throws on a null instance.
        this.context = FCApplication.getInstance().getApplicationContext();
    }

    public void show(String message, int duration) {
        try {
            if (toast != null) {
                toast.cancel();
            }

            toast = new CustomToast(context);
            toast.setDuration(duration);

            toast.setContent(message, ResourceIds.getInstance().getLayoutId("fc_view_toast"), 0);
            toast.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void showRes(int messageId, int duration) {
        try {
            if (toast != null) {
                toast.cancel();
            }

            toast = new CustomToast(context);
            toast.setDuration(duration);
            // A bad messageId throws inside the try, so nothing is shown.
            toast.setContent(context.getResources().getString(messageId), ResourceIds.getInstance().getLayoutId("fc_view_toast"), 0);
            toast.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void showPicToast(String message, int duration, int icon) {
        try {
            if (toast != null) {
                toast.cancel();
            }
            toast = new CustomToast(context);
            toast.setDuration(duration);
            toast.setContent(message, ResourceIds.getInstance().getLayoutId("fc_view_toast_pic"), icon);
            toast.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
