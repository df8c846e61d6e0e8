package com.tencent.android.tpush;

/**
 * Stand-in for XG push (com.tencent.android.tpush, not served): a pass-through text message.
 */
public class XGPushTextMessage {
}
