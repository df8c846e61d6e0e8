package com.tencent.android.tpush;

/**
 * Stand-in for XG push (com.tencent.android.tpush, not served): the result callback of an XG
 * operation such as registerPush.
 */
public interface XGIOperateCallback {

    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
