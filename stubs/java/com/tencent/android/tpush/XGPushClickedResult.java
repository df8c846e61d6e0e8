package com.tencent.android.tpush;

/**
 * Stand-in for XG push (com.tencent.android.tpush, not served): a notification result carrying the
 * notification's custom content (a JSON string).
 */
public class XGPushClickedResult {

    private String customContent;

    public XGPushClickedResult(String customContent) {
        this.customContent = customContent;
    }

    public String getCustomContent() {
        return customContent;
    }
}
