package com.fc.seltetia.picmonitor;

/**
 * 图片上传回调
 */

public interface UploadCallback {

    void onSuccess(int taskType, int groupId, Object result);

    void onError(int taskType, int groupId, int code, String desc);

    void onFailure(int taskType, int groupId, int code);


}
