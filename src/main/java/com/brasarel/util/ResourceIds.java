/*
 * A lazily created singleton that resolves resource ids by name within the application's own
 * package, using FCApplication's context. It needs that application's onCreate to have run first.
 */
package com.brasarel.util;

import android.content.Context;

import com.brasarel.base.FCApplication;

public class ResourceIds {

    private static ResourceIds instance;

    private Context context;
    private String packageName;

    public static ResourceIds getInstance() {
        if (instance == null)
            instance = new ResourceIds();
        return instance;
    }

    private ResourceIds() {
        context = FCApplication.getInstance().getApplicationContext();
        packageName = context.getPackageName();
    }

    public int getLayoutId(String layout) {
        // getIdentifier returns 0 when no resource of that name and type exists.
        return context.getResources().getIdentifier(layout, "layout", packageName);
    }

    public int getViewId(String view) {
        return context.getResources().getIdentifier(view, "id", packageName);
    }

    public int getAnimId(String animation) {

        return context.getResources().getIdentifier(animation, "anim", packageName);

    }


}
