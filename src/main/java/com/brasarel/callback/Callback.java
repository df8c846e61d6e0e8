/*
 * Declares a single result callback carrying a status, two integers and an object.
 */
package com.brasarel.callback;

public interface Callback {
    public void onResult(int status, int what, int arg, Object obj);
}
