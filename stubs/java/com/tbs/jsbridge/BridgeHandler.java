package com.tbs.jsbridge;

/**
 * Stand-in for the JS bridge library com.tbs.jsbridge (not served): a Java handler that the page
 * calls by name. {@link #handler(String, CallBackFunction)} gets the page's data and answers
 * through the response callback.
 */
public interface BridgeHandler {

    void handler(String data, CallBackFunction response);
}
