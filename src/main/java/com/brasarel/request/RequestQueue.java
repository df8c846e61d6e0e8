/*
 * Shared FIFO scheduler that runs at most five HttpRequests at once on a fixed thread pool.
 * Requests enter pendingRequests through createRequest or enqueue, which both reject any request
 * whose toString matches a pending or running one. dispatchNext moves the head into
 * runningRequests and executes it. Each request calls onRequestFinished when it is done, which
 * frees its slot and starts the next.
 */
package com.brasarel.request;

import android.os.Handler;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestQueue {

    private final int maxConcurrent = 5;

    private ArrayList<HttpRequest> pendingRequests;
    private ArrayList<HttpRequest> runningRequests;
    private static ExecutorService threadPool;
    /**
     * Handler() binds to the Looper of the thread that first calls getInstance, so that has to be
     * a Looper thread; every request posts its callbacks to it.
     */
    private Handler handler = new Handler();

    private static RequestQueue instance;

    private RequestQueue() {
        runningRequests = new ArrayList<HttpRequest>();
        pendingRequests = new ArrayList<HttpRequest>();
        threadPool = Executors.newFixedThreadPool(maxConcurrent);
    }

    public static synchronized RequestQueue getInstance() {
        if (instance == null) {
            instance = new RequestQueue();
        }
        return instance;
    }

    public HttpRequest createRequest(RequestTracker tracker, String api, String param, RequestCallback callback) {
        HttpRequest request = null;
        synchronized (this) {
            String flag;
            if (param != null) {
                // This builds the same key as HttpRequest.toString: api "/user" with param
                // "param=x" gives "/userparam=x".
                flag = api + param;
            } else {
                flag = api;
            }

            // check if it is on queue
            for (HttpRequest r : pendingRequests) {
                if (flag.equals(r.toString())) {
                    // Returns null for a duplicate, so callers have to check the result before
                    // using it.
                    return null;
                }
            }
            for (HttpRequest r : runningRequests) {
                if (flag.equals(r.toString())) {
                    return null;
                }
            }

            request = new HttpRequest(handler, tracker, api, param, callback);
            pendingRequests.add(request);
        }
        // With five running, the new request waits in pending until onRequestFinished dispatches
        // it.
        if (runningRequests.size() < maxConcurrent) {
            dispatchNext();
        }
        return request;
    }

    public synchronized boolean enqueue(HttpRequest request) {
        if (request == null) {
            return false;
        }
        String flag = request.toString();
        for (HttpRequest r : pendingRequests) {
            if (flag.equals(r.toString())) {
                return false;
            }
        }
        for (HttpRequest r : runningRequests) {
            if (flag.equals(r.toString())) {
                return false;
            }
        }
        pendingRequests.add(request);
        if (runningRequests.size() < maxConcurrent) {
            dispatchNext();
        }
        return true;
    }

    private void dispatchNext() {
        synchronized (this) {
            // Starts at most one request per call; an empty pending list does nothing.
            if (pendingRequests.size() > 0) {
                HttpRequest request = pendingRequests.get(0);
                pendingRequests.remove(0);
                runningRequests.add(request);
                threadPool.execute(request);
            }
        }
    }

    public void onRequestFinished(Runnable request) {
        synchronized (this) {
            if (runningRequests.contains(request)) {
                runningRequests.remove(request);
            }
        }
        // Called on the worker thread that just finished, after the lock is released.
        dispatchNext();
    }

}
