/*
 * Outcome hooks an HttpRequest calls on its Handler's thread.
 */
package com.brasarel.request;

public interface RequestCallback {
    void onSuccess(Object result);
    void onError(int errorCode, String errorMsg, HttpRequest request);
    void onLoginExpired();
}
