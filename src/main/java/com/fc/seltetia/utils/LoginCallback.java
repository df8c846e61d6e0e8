/*
 * Handles the login API result for LoginManager. On success it parses the JSON into tagLoginInfor
 * and hands it back; on error it tells the activity that login failed and shows a dialog chosen by
 * the error code.
 */
package com.fc.seltetia.utils;

import com.fc.seltetia.base.ZKBaseActivity;
import com.fc.seltetia.model.tagLoginInfor;
import com.brasarel.request.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

class LoginCallback extends ZKBaseActivity.ApiCallback {
    final LoginManager loginManager;

    LoginCallback(LoginManager loginManager, ZKBaseActivity zkBaseActivity) {
        // The qualified super call binds this inner ApiCallback to the given activity instance.
        zkBaseActivity.super();
        this.loginManager = loginManager;
    }

    @Override
    public void onError(int errorCode, String errorMessage, HttpRequest httpRequest) {
        super.onError(errorCode, errorMessage, httpRequest);
        this.loginManager.activity.onLoginFailed();
        // 51 shows a retry dialog for the same request, -2 a dialog that opens a URL, and -3 a
        // blocked-account dialog; other codes get only the base handling and onLoginFailed.
        if (errorCode == 51) {
            AppUtils.showNetRetryDialog("login", 5, this.loginManager.activity, httpRequest);
        } else if (errorCode == -2) {
            AppUtils.showOpenUrlDialog(this.loginManager.activity, "http://www.homepage.example/");
        } else if (errorCode == -3) {
            try {
                JSONObject obj = new JSONObject(errorMessage);
                AppUtils.showAccountBlockedDialog(this.loginManager.activity, obj.optString("IDUser", ""), obj.optString("QQ", ""));
            } catch (JSONException e) {
                e.printStackTrace();
                AppUtils.showAccountBlockedDialog(this.loginManager.activity, "", "");
            }
        }
    }

    @Override
    public void onSuccess(Object obj) {
        // fromJson returns null on failure, and onLoginResponse turns that case into a toast.
        tagLoginInfor loginInfo = JsonParser.fromJson((JSONObject) obj, tagLoginInfor.class);
        this.loginManager.onLoginResponse(loginInfo, obj);
    }

}
