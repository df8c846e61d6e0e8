package com.fc.seltetia.picmonitor;

import android.os.Handler;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 进行图片上传
 */

public class UploadExecutor {

    private ExecutorService executor = Executors.newFixedThreadPool(8);
    private static UploadExecutor instance;
    private final Handler handler = new Handler();

    public static UploadExecutor getInstance() {
        if (instance == null) {
            instance = new UploadExecutor();
        }
        return instance;
    }

    public void upload(Map<String, Object> params, List<String> filePaths, String url, int taskType, int index,
                       UploadCallback callback) {
        for (String path : filePaths) {
            File file = new File(path);
            if (!file.exists()) {
                filePaths.set(filePaths.indexOf(path), "");
            }
        }
        executor.submit(new PicUploadTask(params, filePaths, url, taskType, index, callback, handler));
    }

}
