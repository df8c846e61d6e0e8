package com.tencent.android.tpush;

/**
 * Stand-in for XG push (com.tencent.android.tpush, not served): a notification result carrying the
 * notification's custom content (a JSON string).
 */
public class XGPushShowedResult {

    private String customContent;

    public XGPushShowedResult(String customContent) {
        this.customContent = customContent;
    }

    public String getCustomContent() {
        return customContent;
    }
}
