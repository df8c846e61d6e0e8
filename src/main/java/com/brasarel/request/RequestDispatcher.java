/*
 * Singleton that routes a request either straight to the shared RequestQueue when no activity is
 * given, or through that activity's RequestTracker so the activity keeps a record of it.
 */
package com.brasarel.request;

import com.brasarel.base.BaseActivity;

public class RequestDispatcher {

    private static RequestDispatcher instance;

    public static synchronized RequestDispatcher getInstance() {
        if (instance == null) {
            instance = new RequestDispatcher();
        }
        return instance;
    }

    public void request(BaseActivity context, String api, String param, RequestCallback callback) {
        if (context == null) {
            // Without an activity nothing tracks the request, and a duplicate is dropped without
            // notice because the returned HttpRequest is ignored.
            RequestQueue.getInstance().createRequest(null, api, param, callback);
        } else {
            context.getRequestTracker().request(api, param, callback);
        }
    }

    public void enqueue(BaseActivity context, HttpRequest request) {
        if (context == null) {
            RequestQueue.getInstance().enqueue(request);
        } else {
            context.getRequestTracker().track(request);
        }
    }
}
