/*
 * Runs one encrypted form POST on a worker thread and reports the outcome to a RequestCallback
 * through a Handler. run() counts the attempt and calls sendRequest, which posts through
 * postRequest, then frees the queue slot and untracks the request. postRequest writes the params
 * body, follows 301/302 by recursion, hands a 200 body to handleResult and merges any Set-Cookie
 * values into a session cookie. That cookie lives in static fields shared by every request and is
 * persisted to AppPreferences under "session". handleResult decodes the JSON envelope, and
 * notifySuccess/notifyError post the callbacks so they run on the Handler's thread.
 */
package com.brasarel.request;

import android.os.Handler;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

import com.brasarel.util.AppPreferences;
import com.brasarel.util.LogUtil;

public class HttpRequest implements Runnable {

    /**
     * Every callback is posted here, so RequestCallback methods run on this Handler's thread, not
     * on the worker thread.
     */
    private Handler handler;
    private RequestCallback callback;
    /**
     * A field rather than a local, so a redirect's recursive postRequest overwrites it with the
     * new connection.
     */
    private HttpURLConnection connection;
    private SSLSocketFactory socketFactory;
    /**
     * Delegates every check to the platform default verifier.
     */
    private final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String s, SSLSession sslSession) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
        }
    };

    // 请求的地址
    public String api;
    // 请求的数据
    private String params;
    // 执行的次数
    private int retryCount;

    // 登录的请求
    private static String loginApi;

    // 保存新的session
    private static List<String> cookieList;
    /**
     * Session as name=value pairs joined by ';' with no spaces, loaded lazily from preferences and
     * rebuilt by saveCookies.
     */
    private static String cookie;
    public static String getCookie() {
        return cookie;
    }

    // 请求回来的原始的数据
    public String rawResult;

    /**
     * Null when the request was not started through a RequestTracker; otherwise the request
     * untracks itself once it finishes.
     */
    private RequestTracker tracker;

    public HttpRequest(Handler handler, RequestTracker tracker, String api, String params,
            RequestCallback callback) {
        this.handler = handler;
        this.api = api;
        this.params = params;
        this.callback = callback;
        this.tracker = tracker;

        // Every request builds its own SSL context and socket factory when it is constructed.
        socketFactory = createSslContext().getSocketFactory();
    }

    private SSLContext createSslContext() {
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("SSL");
            // 使用系统默认的证书校验
            sslContext.init(null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stays null if getInstance or init threw.
        return sslContext;
    }

    /**
     * Requests whose api equals this URL are sent without the session cookie, and an HTML reply to
     * them is reported as an expired login.
     */
    public static void setLoginApi(String loginUrl) {
        HttpRequest.loginApi = loginUrl;
    }

    /**
     * 构建请求的参数
     */
    public static String buildParams(Map<?, ?> sendData, String netKey) {
        // Returned unchanged as "" if encryption or URL encoding throws.
        String param = "";
        try {
            if (sendData == null) {
                // A null map still sends an encrypted empty JSON object, "{}".
                sendData = new HashMap<>();
            }
            JSONObject object = new JSONObject(sendData);
            String sendContent = object.toString();
            LogUtil.log("HttpRequest", "sendData==" + sendContent);
            // form-encoded, so a "+" of the Base64 text is not read back as a space
            param = "param=" + URLEncoder.encode(DesEncryptor.encrypt(netKey, sendContent), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }

    public int getRetryCount() {
        return retryCount;
    }

    private void postRequest(String requestApi, boolean isLogin) {
        // Concatenating with "" turns a null params into the text "null", so only an empty string
        // stops here with code 54.
        String param = "" + this.params;

        if (TextUtils.isEmpty(param)) {
            notifyError(54, "数据请求失败，请稍后重试", this);
            return;
        }

        URL url = null;
        InputStream inputStream = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream outputStream = null;
        int resultCode = 0;
        try {
            url = new URL(requestApi);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(15 * 1000);
            connection.setUseCaches(false);
            // 使用POST方式
            connection.setRequestMethod("POST");

            connection.setDoInput(true);
            connection.setDoOutput(true);

            // Bytes are taken in the default charset, and their count, not the string length, goes
            // into Content-Length.
            byte[] requestContent = param.getBytes();
            // 设置utf-8
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", requestContent.length + "");
            // Login posts carry no Cookie header; other posts fall back to the session saved in
            // preferences when the in-memory cookie is empty, and rebuild cookieList from it so
            // saveCookies can merge new values into it.
            if (!isLogin) {
                if (TextUtils.isEmpty(cookie)) {
                    cookie = AppPreferences.getInstance().getString("session", "");
                    if (!TextUtils.isEmpty(cookie)) {
                        cookieList = new ArrayList<String>(Arrays.asList(cookie.split(";")));
                    }
                }
                connection.setRequestProperty("Cookie", cookie);
            }
            // getResponseCode below completes the send and reads the status, so the body has to be
            // written before it.
            outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.write(requestContent);

            resultCode = connection.getResponseCode();
            LogUtil.log("HttpRequest", "http resultCode==" + resultCode);
            // A 301 or 302 posts the same body again to Location with the same login flag; with no
            // Location header no callback is posted at all.
            if (HttpURLConnection.HTTP_MOVED_TEMP == resultCode || HttpURLConnection.HTTP_MOVED_PERM == resultCode) {
                String location = connection.getHeaderField("Location");
                if (!TextUtils.isEmpty(location)) {
                    LogUtil.log("tag", "redirectUrl==" + location);
                    postRequest(location, isLogin);
                }
            } else if (HttpURLConnection.HTTP_OK == resultCode) {
                if (connection instanceof HttpsURLConnection) {
                    LogUtil.log("tag", "this connection is https ");
                    ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
                    ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
                }
                inputStream = connection.getInputStream();
                baos = new ByteArrayOutputStream();
                // The body is read in 1024-byte chunks until read returns -1, then decoded once as
                // UTF-8, so multi-byte characters split across chunks stay intact.
                byte[] bytes = new byte[1024];
                int length = 0;
                while ((length = inputStream.read(bytes)) != -1) {
                    baos.write(bytes, 0, length);
                }
                byte[] results = baos.toByteArray();
                String result = new String(results, "UTF-8");
                // The outcome callbacks are posted here, before the Set-Cookie headers below are
                // merged.
                handleResult(result);

                Map<String, List<String>> headers = connection.getHeaderFields();
                List<String> cookies = headers.get("Set-Cookie");
                if (cookies != null && cookies.size() > 0) {
                    saveCookies(cookies);
                }
            } else {
                // Any other status, such as 404 or 500, reports code 2.
                notifyError(2, "请求失败，稍后重试", this);
            }
        } catch (Exception e) {
            // Any exception, from a bad URL to a timeout, reports code 51, and the finally block
            // still closes the streams and disconnects.
            notifyError(51, "网络异常，稍后重试", this);
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Keeps only the name=value part of each Set-Cookie header and drops attributes such as Path.
     * With no current cookie the list is replaced outright; otherwise a pair already present is
     * skipped and a new value replaces the first entry with the same name. For example, cookie
     * "a=1;b=2" plus "b=3; Path=/" removes "b=2", appends "b=3" and stores "a=1;b=3".
     */
    private synchronized void saveCookies(List<String> cs) {
        LogUtil.log("tag", "received cookies:" + cs.size());
        if (TextUtils.isEmpty(cookie)) {
            cookieList = new ArrayList<String>();
            for (String c : cs) {
                String[] tmp = c.split(";");
                cookieList.add(tmp[0]);
            }
        } else {
            for (String c : cs) {
                String[] tmp = c.split(";");
                if (!cookieList.contains(tmp[0])) {
                    // 替换同名的旧cookie
                    String[] one = tmp[0].split("=");
                    for (String cc : cookieList) {
                        // Matching on the name plus '=' keeps a cookie named "ab" from matching
                        // one named "a".
                        if (cc.startsWith(one[0] + "=")) {
                            cookieList.remove(cc);
                            // The break is needed because the list is being iterated; removing an
                            // entry and continuing would throw ConcurrentModificationException.
                            break;
                        }
                    }
                    cookieList.add(tmp[0]);
                }
            }
        }
        String newCookie = "";
        for (String c : cookieList) {
            if (TextUtils.isEmpty(newCookie)) {
                newCookie = c;
            } else {
                newCookie += ";" + c;
            }
        }
        cookie = newCookie;
        LogUtil.log("tag", "now cookies:" + cookieList.size());
        // Persisted so a later process can restore the session in postRequest.
        AppPreferences.getInstance().putString("session", cookie);
    }

    private void sendRequest(String requestApi) {
        // Concatenating with "" gives "null" when no login URL was set, so then no request counts
        // as a login.
        if (requestApi.equals("" + loginApi)) {
            LogUtil.log("tag", "login req time==" + System.currentTimeMillis());
            postRequest(requestApi, true);
        } else {
            postRequest(requestApi, false);
        }
        // Runs after the outcome callbacks were posted, whether the request succeeded or failed,
        // and frees the running slot so the next pending request can start.
        RequestQueue.getInstance().onRequestFinished(this);
        if (this.tracker != null) {
            this.tracker.untrack(this);
        }
    }

    @Override
    public void run() {
        // Counts every execution, so a request object enqueued again reports how many times it has
        // run.
        this.retryCount++;
        this.sendRequest(api);
    }

    private boolean isHtmlResponse(String response) {
        return !TextUtils.isEmpty(response) && response.startsWith("<");
    }

    /**
     * 处理请求回来的数据
     */
    public void handleResult(String result) {
        LogUtil.log("HttpRequest", "http api==" + api);
        LogUtil.log("HttpRequest", "http result==" + result);
        // For the login URL a reply starting with '<' triggers only onLoginExpired; HTML replies
        // from other URLs fall through to JSON parsing and end with code 53.
        if (api.equals("" + loginApi)) {
            LogUtil.log("tag", "login end time==" + System.currentTimeMillis());
            if (isHtmlResponse(result)) {
                handler.post(new Runnable() {
                    public void run() {
                        if (HttpRequest.this.callback != null) {
                            HttpRequest.this.callback.onLoginExpired();
                        }
                    }
                });
                return;
            }
        }
        try {
            JSONObject json = new JSONObject(result);
            LogUtil.log("HttpRequest", "http json result==" + json.toString());
            // Flag 1 passes "body" to onSuccess as any JSON value, or null when it is absent; flag
            // 2 reads message.codeFlag; a missing or other flag reports 54.
            int flag = json.optInt("flag", -1);
            if (flag == 1) {
                notifySuccess(json.opt("body"));
            } else if (flag == 2) {
                // A missing or non-object "message" throws JSONException and ends in the catch
                // below with code 53.
                JSONObject errorInfo = json.getJSONObject("message");
                if (errorInfo != null) {
                    int codeFlag = errorInfo.getInt("codeFlag");
                    // codeFlag -3 takes its text from the top-level "body"; any other codeFlag
                    // takes it from the top-level "content", which optString turns into "" when
                    // absent.
                    if (codeFlag == -3) {
                        notifyError(codeFlag, json.optString("body", ""), this);
                    } else {
                        notifyError(codeFlag, json.optString("content"), this);
                    }
                } else {
                    notifyError(2, "请求失败，稍后重试", this);
                }
            } else {
                notifyError(54, "数据错误，稍后重试", this);
            }
        } catch (JSONException e) {
            // Kept so an onError receiver can read the unparsed reply through the request it is
            // handed.
            rawResult = result;
            notifyError(53, "数据解析失败，稍后重试", this);
            e.printStackTrace();
        }
    }

    private void notifySuccess(final Object result) {
        handler.post(new Runnable() {
            public void run() {
                if (HttpRequest.this.callback != null) {
                    HttpRequest.this.callback.onSuccess(result);
                }
            }
        });
    }

    /**
     * The null check on callback happens later, when the posted Runnable runs on the Handler's
     * thread.
     */
    private void notifyError(final int errorCode, final String msg, final HttpRequest request) {
        handler.post(new Runnable() {
            public void run() {
                if (HttpRequest.this.callback != null) {
                    HttpRequest.this.callback.onError(errorCode, msg, request);
                }
            }
        });
    }

    @Override
    public String toString() {
        // Also serves as RequestQueue's duplicate key: api followed directly by params, or api
        // alone when params is null or empty.
        String url = api;
        if (!TextUtils.isEmpty(params)) {
            url += params;
        }
        return url;
    }
}
