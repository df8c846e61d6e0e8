/*
 * Keeps a per-activity list of the HttpRequests it started: a request is added only when
 * RequestQueue accepts it and is removed by the request itself when it finishes.
 */
package com.brasarel.request;

import com.brasarel.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class RequestTracker {

    private List<HttpRequest> requests = new ArrayList<HttpRequest>();

    /**
     * The activity argument is not stored.
     */
    public RequestTracker(BaseActivity aty) {
    }

    public void request(String api, String param, RequestCallback callback) {
        HttpRequest request = RequestQueue.getInstance().createRequest(this, api, param, callback);
        // Null means the queue already had an identical request.
        if (request != null) {
            requests.add(request);
        }
    }

    public void track(HttpRequest request) {
        if (RequestQueue.getInstance().enqueue(request)) {
            requests.add(request);
        }
    }

    public void untrack(HttpRequest request) {
        if (requests != null && requests.contains(request)) {
            requests.remove(request);
        }
    }
}
