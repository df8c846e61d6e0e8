package com.fc.seltetia.ui.high;

/**
 * Callback that receives either an integer code or a text message.
 */
public interface ResultCallback {

    void onResultCode(int event);

    void onMessage(String events);
}
