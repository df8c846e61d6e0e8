package com.tbs.jsbridge;

/**
 * Stand-in for the JS bridge library com.tbs.jsbridge (not served): the response callback. A Java
 * handler answers the page with {@link #onCallBack(String)}; for a call into the page it receives
 * the page's answer.
 */
public interface CallBackFunction {

    void onCallBack(String data);
}
