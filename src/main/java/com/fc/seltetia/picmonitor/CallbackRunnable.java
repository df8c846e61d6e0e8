package com.fc.seltetia.picmonitor;

/**
 * 回调runnable
 */

public class CallbackRunnable implements Runnable {
    private int taskType; //上传任务类型
    private int index; //上传文件groupId
    private UploadCallback callback;
    private Object objResult;

    private int kind = 0;       //0 成功, 1 失败， 2http错误
    private int code;
    private int intResult;  //code
    private String strResult;   //errmsg

    public CallbackRunnable(int taskType, int index, UploadCallback callback, Object result) {
        this.taskType = taskType;
        this.index = index;
        this.callback = callback;
        this.objResult = result;
    }

    public CallbackRunnable(int taskType, int index, UploadCallback callback, int code, String desc) {
        kind = 1;
        this.taskType = taskType;
        this.index = index;
        this.callback = callback;
        this.intResult = code;
        this.strResult = desc;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                callback.onSuccess(taskType, index, objResult);
                break;
            case 1:
                callback.onError(taskType, index, intResult, strResult);
                break;
            case 2:
                callback.onFailure(taskType, index, code);
                break;
        }
    }
}
