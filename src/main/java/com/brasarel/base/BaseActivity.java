package com.brasarel.base;

import android.app.Activity;
import android.os.Bundle;

import com.brasarel.request.RequestTracker;

/**
 * Activity基类
 */
public class BaseActivity extends Activity {

    /**
     * Stays null until onCreate runs, so getRequestTracker returns null before that.
     */
    private RequestTracker requestTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate so the tracker already exists for anything that runs
        // inside the super call.
        requestTracker = new RequestTracker(this);
        super.onCreate(savedInstanceState);
    }

    public RequestTracker getRequestTracker() {
        return this.requestTracker;
    }
}
