package com.fc.seltetia.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fc.seltetia.R;

/**
 * Activity navigation utilities with animations.
 * Provides methods for starting activities with different transition animations.
 */

public class ActivityNavigator {

    /**
     * Start an activity with a custom animation.
     */
    public static void startActivityWithAnim(Activity from, Class<?> to, int animIn, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(from, to);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        from.startActivity(intent);
        from.overridePendingTransition(animIn, R.anim.activity_ani_stay);
    }

    /**
     * Start an activity with the default enter animation.
     */
    public static void startActivityWithBundle(Activity from, Class<?> to, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(from, to);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        from.startActivity(intent);
        from.overridePendingTransition(R.anim.activity_ani_right_get_into, R.anim.activity_ani_stay);
    }

    /**
     * Start an activity for result with the default enter animation.
     */
    public static void startActivityForResultWithAnim(Activity from, Class<?> to, int requestCode, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(from, to);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        from.startActivityForResult(intent, requestCode);
        from.overridePendingTransition(R.anim.activity_ani_right_get_into, R.anim.activity_ani_stay);
    }

    /**
     * Finish an activity with a custom exit animation.
     */
    public static void finishActivityWithAnim(Activity activity, int animId) {
        activity.finish();
        activity.overridePendingTransition(0, animId);
    }

    /**
     * Finish an activity with the default exit animation.
     */
    public static void finishActivity(Activity activity) {
        activity.finish();
        activity.overridePendingTransition(0, R.anim.activity_ani_right_get_out);
    }
}
