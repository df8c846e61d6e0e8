/*
 * Receives WeChat SDK callbacks. initViews builds an IWXAPI and passes it the launching intent;
 * onNewIntent passes later intents too, and the SDK calls back onReq or onResp on this activity.
 * onResp turns the response code into a toast and a share-result report, then closes the page,
 * while onReq just closes it.
 */
package cn.seltetia.seltetiaAPP.wxapi;

import android.content.Intent;

import cn.seltetia.base.ZKBaseActivity;
import cn.seltetia.seltetiaAPP.R;

import com.brasarel.util.ToastUtils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends ZKBaseActivity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected final void initViews() {
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected final void initData() {
    }

    @Override
    protected final void initListeners() {
    }

    @Override
    public final void closePage() {
    }

    @Override
    public final void refresh() {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls return this one, not the intent that
        // first launched the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        int result;

        // Denied reports 0, cancelled 2, success 1 plus a share count; any other code shows the
        // unknown message and reports nothing.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = R.string.errcode_deny;
                reportShareResult(0);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = R.string.errcode_cancel;
                reportShareResult(2);
                break;
            case BaseResp.ErrCode.ERR_OK:
                result = R.string.errcode_success;
                reportShareResult(1);
                reportShareCount();
                break;
            default:
                result = R.string.errcode_unknown;
                break;
        }

        String showContent = getResources().getString(result);
        ToastUtils.getInstance().show(showContent, 0);
        // Every branch ends here, so the activity closes once the toast is shown.
        finish();
    }
    //微信回调结束
}
