/*
 * Receives a push deep link, reads the "extra" query parameter from its data URI and routes it.
 * With a logged-in session the value goes out on the message bus as event 16; otherwise
 * MainActivityNew is launched with the value, or the marker "emptyData", under "pushExtra". The
 * activity always finishes at the end, so it never stays on the back stack.
 */
package com.fc.seltetia.push;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.fc.seltetia.state.AppState;
import com.fc.seltetia.ui.MainActivityNew;
import com.brasarel.event.MessageCenter;
import com.lingku.apploadlib.log.LogUtil;

public class PushActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.debug("tag", "PushActivity onCreate()");

        handleIntent();
    }

    private void handleIntent(){
        Intent intentPush = getIntent();
        Uri uri = intentPush.getData();

        // A missing URI yields an empty extra, which both branches treat as no payload.
        String extra = uri != null ? uri.getQueryParameter("extra") : "";
        if(AppState.isLoggedIn){
            if(!TextUtils.isEmpty(extra)){
                MessageCenter.getInstance().post(16, 0, 0, extra);
            }
        }else{
            Intent intent = new Intent(this, MainActivityNew.class);
            if(!TextUtils.isEmpty(extra)){
                intent.putExtra("pushExtra", extra);
            }else{
                intent.putExtra("pushExtra", "emptyData");
            }

            LogUtil.debug("tag", "PushActivity extra:" + extra);

            // SINGLE_TOP reuses a MainActivityNew already on top instead of stacking a second one.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        finish();
    }
}
