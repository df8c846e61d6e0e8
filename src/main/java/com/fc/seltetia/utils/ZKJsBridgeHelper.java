/*
 * Turns a page's share JSON into an ACTION_SEND intent, may first wait for the share's picture to
 * be fetched, and then opens the system chooser for a result. startShare keeps the share and its
 * page callback in two fields. Whichever of onActivityResult or checkPendingShare sees them first
 * calls finishShare, which clears them before answering, so the page hears once. Every early
 * failure (bad JSON, failed picture, no share app) answers with status 0 and leaves nothing
 * pending. The helper holds a single pending share at a time.
 */
package com.fc.seltetia.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.fc.seltetia.base.ZKBaseActivity;
import com.fc.seltetia.model.tagShareData;
import com.brasarel.cache.ImageLoader;
import com.brasarel.cache.ImageRequest;
import com.brasarel.cache.LoadCallback;
import com.brasarel.util.Toaster;
import com.lingku.apploadlib.log.LogUtil;
import com.tbs.jsbridge.CallBackFunction;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * The page's share request (bridge handler "onShare"): shares the page's text and link, and its
 * picture (shareImg) as the stream, through the system share sheet. When the user is back, the
 * page gets its answer {"share_id", "status"} (status 1 = the share sheet was used, 0 = it could
 * not be opened) and, if the share names a returnUri, that page is loaded.
 */
public class ZKJsBridgeHelper {

    /**
     * Request code of the chooser launch; onActivityResult ignores results that carry any other
     * code.
     */
    public static final int REQUEST_SHARE = 4101;

    private ZKBaseActivity activity;
    /**
     * Both fields are set together in startShare and cleared together in finishShare or on a
     * failed launch; a non-null pendingShare is what marks a share as waiting.
     */
    private tagShareData pendingShare;
    private CallBackFunction pendingResponse;

    public ZKJsBridgeHelper(ZKBaseActivity activity) {
        this.activity = activity;
    }

    /**
     * data is the page's JSON (tagShareData); response answers the page.
     */
    public void share(String data, CallBackFunction response) {
        tagShareData shareData = null;
        try {
            shareData = JsonParser.fromJson(new JSONObject(data), tagShareData.class);
        } catch (JSONException e) {
            // A parse failure leaves shareData null, which is answered below with status 0 and an
            // empty share_id.
            e.printStackTrace();
        }
        if (shareData == null) {
            answer(response, null, 0);
            return;
        }
        // Non-empty parts are joined by newlines and trim drops the trailing one: title "T",
        // content "C" and no link give "T\nC".
        StringBuilder text = new StringBuilder();
        if (!TextUtils.isEmpty(shareData.title)) {
            text.append(shareData.title).append('\n');
        }
        if (!TextUtils.isEmpty(shareData.content)) {
            text.append(shareData.content).append('\n');
        }
        if (!TextUtils.isEmpty(shareData.shareUri)) {
            text.append(shareData.shareUri);
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, shareData.title);
        send.putExtra(Intent.EXTRA_TEXT, text.toString().trim());
        if (!TextUtils.isEmpty(shareData.shareImg)) {
            shareImage(send, shareData, response);
        } else {
            startShare(send, shareData, response);
        }
    }

    /**
     * Fetches the share's picture into the share folder and shares it as the stream; a picture
     * that can't be fetched answers the page with status 0.
     */
    private void shareImage(final Intent send, final tagShareData shareData, final CallBackFunction response) {
        // The file is named after the part of shareImg past its last slash, so "img/a.png" gives
        // "a.png"; with no slash the whole string is used, since lastIndexOf returns -1.
        final File file = new File(AppUtils.getShareImageDir(),
                shareData.shareImg.substring(shareData.shareImg.lastIndexOf("/") + 1));
        file.delete();
        ImageLoader.getInstance().loadFromFile(shareData.shareImg, file.getPath(), new LoadCallback() {
            @Override
            public void onLoadProgress(ImageRequest imageRequest, int percent) {
            }

            @Override
            public void onLoadFailed(ImageRequest imageRequest, int errorCode) {
                // Nothing is pending yet, so the page is answered here and the chooser never
                // opens.
                answer(response, shareData, 0);
            }

            @Override
            public void onImageLoaded(ImageRequest imageRequest, Bitmap bitmap) {
                // The text and subject extras stay on the intent, so receiving apps get the
                // picture together with its text.
                send.setType("image/*");
                send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                startShare(send, shareData, response);
            }
        });
    }

    private void startShare(Intent send, tagShareData shareData, CallBackFunction response) {
        try {
            // The fields are set before the launch so that the result or resume which follows
            // finds them; a failed launch clears them again so a later resume does not report
            // success.
            pendingShare = shareData;
            pendingResponse = response;
            activity.startActivityForResult(Intent.createChooser(send, "分享到"), REQUEST_SHARE);
        } catch (ActivityNotFoundException e) {
            pendingShare = null;
            pendingResponse = null;
            Toaster.getInstance().show("没有可用于分享的应用", Toast.LENGTH_SHORT);
            answer(response, shareData, 0);
        }
    }

    /**
     * Called on resume: a share the user has come back from is answered now.
     */
    public void checkPendingShare() {
        if (pendingShare != null) {
            finishShare();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not read: any return from the chooser, a cancel included, is answered with
        // status 1.
        if (requestCode == REQUEST_SHARE && pendingShare != null) {
            finishShare();
        }
    }

    private void finishShare() {
        // Copying and then clearing first means a second call, from the resume check, finds
        // nothing and cannot answer twice.
        tagShareData shareData = pendingShare;
        CallBackFunction response = pendingResponse;
        pendingShare = null;
        pendingResponse = null;
        answer(response, shareData, 1);
        if (!TextUtils.isEmpty(shareData.returnUri)) {
            activity.pushJump(shareData.returnUri);
        }
    }

    private void answer(CallBackFunction response, tagShareData shareData, int status) {
        if (response == null) {
            return;
        }
        JSONObject result = new JSONObject();
        try {
            result.put("share_id", shareData == null || shareData.share_id == null ? "" : shareData.share_id);
            result.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.log("tag", "share result " + result);
        response.onCallBack(result.toString());
    }
}
