package com.tbs.jsbridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the JS bridge library com.tbs.jsbridge (not served): a bridge web view on the X5
 * WebView. The page calls a Java handler by name with data and gets an answer back; Java calls a
 * page handler by name and gets the page's answer in a callback.
 * <p>
 * Page side: after each page load the view puts the object {@code window.TbsBridgeJs} into the
 * page ({@code registerHandler(name, fn(data, answer))}, {@code callHandler(name, data, cb)}). Its
 * calls arrive at the JavaScript interface {@value #INTERFACE_NAME}: {@link JsEntry#send} (a page
 * call of a Java handler) and {@link JsEntry#response} (the page's answer to a Java call). Answers
 * to the page go back by evaluating javascript in it.
 */
public class TbsBridgeWebView extends WebView {

    public static final String INTERFACE_NAME = "TbsBridge";

    private static final String PAGE_SCRIPT = "window.TbsBridgeJs||(function(){var h={},c={},n=0;"
            + "window.TbsBridgeJs={registerHandler:function(name,fn){h[name]=fn;},"
            + "callHandler:function(name,data,cb){var id='';if(cb){id='js_cb_'+(++n);c[id]=cb;}"
            + "TbsBridge.send(name,data==null?'':String(data),id);},"
            + "_answer:function(id,data){var cb=c[id];delete c[id];if(cb)cb(data);},"
            + "_call:function(name,data,id){var fn=h[name];var r=function(d){if(id)TbsBridge.response(id,d==null?'':String(d));};"
            + "if(fn)fn(data,r);else r('');}};})();";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Map<String, CallBackFunction> callbacks = new HashMap<>();
    private BridgeHandler defaultHandler = new DefaultHandler();
    private BridgeWebViewClientListener clientListener = new BridgeWebViewClientListener();
    private WebChromeClientListener chromeListener = new WebChromeClientListener();
    private int callbackSeq;

    public TbsBridgeWebView(Context context) {
        super(context);
        init();
    }

    public TbsBridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new JsEntry(), INTERFACE_NAME);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                clientListener.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                evaluateJavascript(PAGE_SCRIPT, null);
                clientListener.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                clientListener.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return clientListener.shouldOverrideUrlLoading(view, url);
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                chromeListener.onReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                chromeListener.onProgressChanged(view, progress);
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                chromeListener.openFileChooser(valueCallback, acceptType, capture);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> valueCallback, FileChooserParams params) {
                return chromeListener.onShowFileChooser(view, valueCallback, params);
            }
        });
    }

    public void setBridgeWebViewClientListener(BridgeWebViewClientListener listener) {
        clientListener = listener;
    }

    public void setWebChromeClientListener(WebChromeClientListener listener) {
        chromeListener = listener;
    }

    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
    }

    /**
     * Registers the Java handler the page calls by this name (a later one replaces it).
     */
    public void registerHandler(String handlerName, BridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    /**
     * Calls the page handler of this name with data; the page's answer arrives in callback.
     */
    public void callHandler(String handlerName, String data, CallBackFunction callback) {
        String callbackId = "";
        if (callback != null) {
            synchronized (callbacks) {
                callbackId = "java_cb_" + (++callbackSeq);
                callbacks.put(callbackId, callback);
            }
        }
        runJs("window.TbsBridgeJs&&TbsBridgeJs._call(" + JSONObject.quote(handlerName) + ","
                + JSONObject.quote(data == null ? "" : data) + "," + JSONObject.quote(callbackId) + ");");
    }

    private void runJs(final String script) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script, null);
            }
        });
    }

    private void runOnMain(Runnable job) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            job.run();
        } else {
            post(job);
        }
    }

    /**
     * The JavaScript interface the page's script calls.
     */
    public class JsEntry {

        /**
         * The page calls the Java handler handlerName with data; a non-empty callbackId asks for
         * an answer.
         */
        @JavascriptInterface
        public void send(final String handlerName, final String data, final String callbackId) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    BridgeHandler handler = handlers.get(handlerName);
                    if (handler == null) {
                        handler = defaultHandler;
                    }
                    handler.handler(data, new CallBackFunction() {
                        @Override
                        public void onCallBack(String answer) {
                            if (callbackId != null && callbackId.length() > 0) {
                                runJs("window.TbsBridgeJs&&TbsBridgeJs._answer(" + JSONObject.quote(callbackId) + ","
                                        + JSONObject.quote(answer == null ? "" : answer) + ");");
                            }
                        }
                    });
                }
            });
        }

        /**
         * The page answers the Java call that carried callbackId.
         */
        @JavascriptInterface
        public void response(final String callbackId, final String data) {
            final CallBackFunction callback;
            synchronized (callbacks) {
                callback = callbacks.remove(callbackId);
            }
            if (callback != null) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCallBack(data);
                    }
                });
            }
        }
    }
}
