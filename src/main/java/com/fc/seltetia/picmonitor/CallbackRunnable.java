package com.fc.seltetia.picmonitor;

/**
 * 回调runnable
 */

public class CallbackRunnable implements Runnable {
    private int taskType; //上传任务类型
    private int groupId; //上传文件groupId
    private UploadCallback callback;
    private Object result;

    private int kind = 0;       //0 成功, 1 失败， 2http错误
    private int code;
    private int errorCode;
    private String errorMessage;

    public CallbackRunnable(int taskType, int groupId, UploadCallback callback, Object result) {
        this.taskType = taskType;
        this.groupId = groupId;
        this.callback = callback;
        this.result = result;
    }

    public CallbackRunnable(int taskType, int groupId, UploadCallback callback, int code, String desc) {
        kind = 1;
        this.taskType = taskType;
        this.groupId = groupId;
        this.callback = callback;
        this.errorCode = code;
        this.errorMessage = desc;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                callback.onSuccess(taskType, groupId, result);
                break;
            case 1:
                callback.onError(taskType, groupId, errorCode, errorMessage);
                break;
            case 2:
                callback.onFailure(taskType, groupId, code);
                break;
        }
    }
}
