package com.fc.seltetia.picmonitor;

import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import com.brasarel.request.DesEncryptor;
import com.brasarel.request.HttpRequest;
import com.lingku.apploadlib.log.LogUtil;

/**
 * 图片上传任务
 */

public class PicUploadTask implements Runnable {

    private Map<String, Object> params;
    private List<String> filePaths;
    private String url;
    private int taskType;
    private UploadCallback callback;
    private Handler handler;
    private int index;

    public PicUploadTask(Map<String, Object> params, List<String> filePaths, String url,
                         int taskType, int index, UploadCallback callback, Handler handler) {
        this.params = params;
        this.filePaths = filePaths;
        this.url = url;
        this.taskType = taskType;
        this.index = index;
        this.callback = callback;
        this.handler = handler;
    }

    @Override
    public void run() {

        String result = "";
        HttpClient httpClient = null;
        try {
            httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter(
                    CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            httpClient.getParams().setIntParameter(
                    HttpConnectionParams.SO_TIMEOUT, 15 * 1000);
            httpClient.getParams().setIntParameter(
                    HttpConnectionParams.CONNECTION_TIMEOUT, 5 * 1000);
            HttpPost post = new HttpPost(url);
            if (HttpRequest.getCookie() != null) {
                post.setHeader("Cookie", HttpRequest.getCookie());
            }
            MultipartEntity reqEntity = new MultipartEntity();
            JSONObject jsonParams = new JSONObject(params);
            String json = jsonParams.toString();
            LogUtil.debug("tag", "up pic updata==" + json);
            String paramEncry = DesEncryptor.encrypt("leeencry", json);
            reqEntity.addPart("param", new StringBody(paramEncry));
            for (int i = 0; i < filePaths.size(); i++) {
                if (!filePaths.get(i).equals("")) {
                    File file = new File(filePaths.get(i));
                    FileBody fileBody = new FileBody(file);
                    reqEntity.addPart("userfile" + (i + 1), fileBody);
                }

            }
            post.setEntity(reqEntity);
            HttpResponse response = httpClient.execute(post);
            HttpEntity resEntity = response.getEntity();
            result = EntityUtils.toString(resEntity);
            LogUtil.info("PicUpLoadRunable", "result Str=" + result);
            JSONObject resultJO = new JSONObject(result);
            int flag = resultJO.getInt("flag");
            if (flag != 1) {
                // 业务逻辑错误
                handler.post(new CallbackRunnable(taskType, index, callback, 1, result));
            } else {
                JSONObject bodyJB = resultJO.getJSONObject("body");
                if (resEntity != null) {
                    resEntity.consumeContent();
                }
                handler.post(new CallbackRunnable(taskType, index, callback, bodyJB));
            }

        } catch (IOException e) {
            // HttpRequst错误
            handler.post(new CallbackRunnable(taskType,index, callback, 2, "0" ));

        } catch (JSONException e) {
            handler.post(new CallbackRunnable(taskType,index, callback, 1, result ));
        } catch (Exception e) {
            handler.post(new CallbackRunnable(taskType,index, callback, 2, "0" ));
        }
        httpClient.getConnectionManager().shutdown();
    }
}
