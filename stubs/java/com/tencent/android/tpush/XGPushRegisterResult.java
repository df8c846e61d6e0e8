package com.tencent.android.tpush;

/**
 * Stand-in for XG push (com.tencent.android.tpush, not served): the result of a registration.
 */
public class XGPushRegisterResult {
}
