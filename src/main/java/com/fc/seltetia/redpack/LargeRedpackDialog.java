/*
 * Shows a square daily red-envelope dialog whose single button reflects a status from 1 to 3 and,
 * when eligible, claims the reward from the server. The constructor builds the view but does not
 * show it. updateButton restyles the button and also shows the dialog, and setImage fills in the
 * picture. A successful claim calls updateButton(3), which switches the already open dialog to its
 * claimed, non-clickable state.
 */
package com.fc.seltetia.redpack;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fc.seltetia.R;
import com.fc.seltetia.constants.AppConstants;
import com.brasarel.request.HttpRequest;
import com.brasarel.request.RequestCallback;
import com.brasarel.request.RequestDispatcher;
import com.brasarel.util.Toaster;

import org.json.JSONObject;

public class LargeRedpackDialog {

    private Activity activity;
    private Dialog dialog;

    public LargeRedpackDialog(Activity activity){
        this.activity = activity;
        dialog = new Dialog(activity, R.style.dialogStyle);
        setupView();
    }

    private void setupView(){

        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int DIALOG_WIDTH = (int)(screenWidth*0.7);

        dialog.setContentView(R.layout.dialog_large_hb);

        RelativeLayout dialogRl = dialog.findViewById(R.id.dialog_rl);
        // Giving the content the same height as the 70% width makes it square, for example 756 x
        // 756 px on a 1080 px screen.
        dialogRl.getLayoutParams().height = DIALOG_WIDTH;

        // Back cannot close the dialog; only the close icon can, through cancel.
        dialog.setCancelable(false);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = DIALOG_WIDTH;
        dialog.getWindow().setAttributes(lp);

        ImageView closeBtn = (ImageView) dialog.findViewById(R.id.dialog_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    /**
     * Works before or after the dialog is shown, since it only sets the ImageView.
     */
    public void setImage(final Bitmap bitmap){
        ImageView dialogImage = (ImageView) dialog.findViewById(R.id.dialog_image);
        dialogImage.setImageBitmap(bitmap);
    }

    public void updateButton(int status){
        // A status outside 1 to 3 leaves the button untouched and does not show the dialog.
        if (!(status>=1 && status<=3)){
            return;
        }

        TextView rewardBtn = (TextView) dialog.findViewById(R.id.dialog_btn);

        // Statuses 1 and 2 look the same and differ only on click: 1 shows a toast that today's
        // experience time is not enough, and 2 sends the claim.
        if (status == 1 || status == 2){ //立即领取
            rewardBtn.setBackgroundResource(R.drawable.selector_shape_red);
            rewardBtn.setText("领取红包");
            rewardBtn.setTextColor(Color.WHITE);
            rewardBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener keeps the status passed to this call; a later updateButton call
                    // replaces it.
                    if (status == 1){ //时间不足
                        Toaster.getInstance().show("今日体验时间不足", Toast.LENGTH_SHORT);
                    } else{ //status = 2
                        receiveReward();
                    }
                }
            });
            rewardBtn.setClickable(true);
        } else if (status == 3){ //今日已领取

            rewardBtn.setBackgroundResource(R.drawable.bg_shape_hb_gray);
            rewardBtn.setText("今日已领取，请明日再来");
            rewardBtn.setTextColor(Color.parseColor("#999999"));
            // Status 3 stays for the rest of the day: the button stops taking clicks, so no
            // listener is needed.
            rewardBtn.setClickable(false);
        }

        // The dialog is shown only when it is not already on screen and the activity is still
        // alive, so repeated calls just restyle the button.
        if (!dialog.isShowing() && !activity.isFinishing()) dialog.show();
    }

    private void receiveReward(){
        String url = AppConstants.apiBaseUrl+"je/daily_redpack_reward";
        RequestDispatcher.getInstance().request(null, url, HttpRequest.buildParams(null, "leeencry"), new RequestCallback() {
            @Override
            public void onSuccess(Object obj) {
                JSONObject result = (JSONObject) obj;
                // A missing Flag reads as 0 and counts as failure; Gold appears only in the
                // success toast.
                int flag = result.optInt("Flag", 0);
                String gold = result.optString("Gold");
                if (flag == 1){
                    // Status 3 disables the button, so this dialog cannot send a second claim.
                    updateButton(3); //今日已领取
                    Toaster.getInstance().show("领取成功，奖励"+gold+"元", Toast.LENGTH_SHORT);
                } else{
                    Toaster.getInstance().show("领取失败，请稍后重试", Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onError(int code, String msg, HttpRequest request) {
                // Only error code 51 shows a toast; other errors and an expired login give the
                // user no message.
                if (code == 51){
                    Toaster.getInstance().show("网络异常，请稍后重试", Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onLoginExpired() {

            }
        });
    }
}
