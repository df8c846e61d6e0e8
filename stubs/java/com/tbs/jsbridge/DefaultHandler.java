package com.tbs.jsbridge;

/**
 * Stand-in for the JS bridge library com.tbs.jsbridge (not served): the default handler, for page
 * calls whose handler name has no registered handler. It answers with an empty string.
 */
public class DefaultHandler implements BridgeHandler {

    @Override
    public void handler(String data, CallBackFunction response) {
        if (response != null) {
            response.onCallBack("");
        }
    }
}
