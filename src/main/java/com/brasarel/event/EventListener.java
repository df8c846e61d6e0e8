package com.brasarel.event;

/**
 * Receives what MessageCenter posts: the message id, two arguments and a payload.
 */
public interface EventListener {
    void onEvent(int what, int arg1, int arg2, Object obj);
}
