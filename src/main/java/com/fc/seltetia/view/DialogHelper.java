/*
 * Builds an app dialog in three stages. show() picks a layout for the numeric dialog type, creates
 * a DialogWindow with it and wires click listeners. Preset methods such as showMessage or
 * showGiveUp, and the single setters, then fill in views found by id, and showDialog() hands over
 * the callback and shows the window. Setters and presets touch views only when dialog is non-null,
 * so before show() they do nothing, and each new show() replaces the dialog, listener and
 * callback. Button taps, list taps and the back key all reach the same DialogListener.
 */
package com.fc.seltetia.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fc.seltetia.R;
import com.fc.seltetia.base.ZKBaseActivity;
import com.fc.seltetia.state.AppState;
import com.brasarel.util.SystemUtil;

/**
 * <p>
 * 描述:封装的dialog样式布局，调用其接口传递相应的参数即可显示各种样式的dialog </br> 使用方法： 1.show
 * 设置dialog的样式 2.根据需要，调用相应的set方法设置具体的参数，切记，该调用需要在方法
 * show()与showDialog()之间调用，否则，将没有任何效果 3.显示dialog,调用showDialog()
 */
public class DialogHelper {

    /**
     * Used as the dialog's context, as the source of strings and colours, and to skip showing
     * while it is finishing.
     */
    private ZKBaseActivity activity;
    /**
     * Null until show(); each show() replaces it with a new window.
     */
    private DialogWindow dialog;
    private DialogClickListener listener;
    /**
     * Kept from show() so showDialog() can hand it to the window for back-key handling.
     */
    private DialogListener callback;
    /**
     * Checkbox state for type 8. show() does not reset it, so it carries over to the next dialog
     * built by this helper.
     */
    private boolean checked;

    public DialogHelper(ZKBaseActivity activity) {
        this.activity = activity;
    }

    /**
     * 创建dialog，必须先调用此接口
     */
    public void show(int dialogType, DialogListener callback) {
        this.callback = callback;
        int layoutId = getLayoutId(dialogType);
        listener = new DialogClickListener(callback);
        // DialogWindow calls setContentView in its constructor, so views can be found right after
        // this line; setupButtons below relies on that.
        dialog = new DialogWindow(activity, R.style.dialogStyle, layoutId);
        // 不允许点击外部关闭dialog
        dialog.setCanceledOnTouchOutside(false);
        setupButtons(dialogType);
    }

    /**
     * Returns null before the first show().
     */
    public DialogWindow getDialog() {
        return dialog;
    }

    /**
     * 绑定点击事件：1 单按钮，2 左右按钮，3 列表
     */
    private void bindButtons(int t) {
        // Each case looks views up by id and casts them. If the current layout lacks that id,
        // findViewById gives null and the call on it throws NullPointerException.
        switch (t) {
        case 1:
            TextView button = (TextView) dialog.findViewById(R.id.dialog_btn);
            button.setOnClickListener(listener);
            break;

        case 2:
            TextView leftButton = (TextView) dialog.findViewById(R.id.dialog_btn_left);
            TextView rightButton = (TextView) dialog.findViewById(R.id.dialog_btn_right);
            leftButton.setOnClickListener(listener);
            rightButton.setOnClickListener(listener);
            break;

        case 3:
            ListView listView = (ListView) dialog.findViewById(R.id.dialog_listView);
            listView.setOnItemClickListener(listener);
            break;
        }
    }

    private void setupButtons(int dialogType) {
        // Types 1 and 4 bind the left and right buttons, types 2, 5, 8, 10, 11 and 12 bind the
        // single button, and type 6 binds the list. Types 3, 7 and any other value bind nothing,
        // so their views send no clicks to the callback. Example: type 4 loads dialog_pic_normal
        // and binds dialog_btn_left and dialog_btn_right.
        switch (dialogType) {

        case 1:
            bindButtons(2);
            break;

        case 2:
            bindButtons(1);
            break;

        case 4:
            bindButtons(2);
            break;

        case 5:
            bindButtons(1);
            break;

        case 6:
            bindButtons(3);
            break;

        case 8:
            // The checkbox is a TextView whose left drawable shows the state.
            TextView checkBox = (TextView) dialog.findViewById(R.id.checkbox);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap flips checked and swaps the icon: dialog_check1 when unchecked,
                    // dialog_check2 when checked. The first icon comes from the layout, not from
                    // checked.
                    if (checked) {
                        checked = false;
                        checkBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dialog_check1, 0, 0, 0);
                    } else {
                        checked = true;
                        checkBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dialog_check2, 0, 0, 0);
                    }
                }
            });
            // The confirm button is bound as well; the checkbox itself only changes local state
            // and sends nothing to the callback.
            bindButtons(1);
            break;

        case 10:
            bindButtons(1);
            break;

        case 11:
            bindButtons(1);
            break;

        case 12:
            bindButtons(1);
            break;
        }
    }

    /**
     * 显示信息
     * 
     * @param title
     *            标题
     * @param content
     *            内容
     */
    public void showMessage(String title, String content) {
        // Uses the single dialog_btn, so the layout from show() must have it. The content is
        // rendered as HTML, and an empty title hides the title view.
        setTitle(title);
        setContentHtml(content);
        setButtonTextRes(R.string.dialog_btn_i_know);
        setButtonTextColor(activity.getResources().getColor(R.color.purple_6447b5));
    }

    /**
     * 完成任务
     * 
     * @param rewardText
     *            奖励金额
     * @param integralText
     *            奖励积分
     */
    public void showFinishTask(String processText, String processNumText, String rewardText, String integralText) {
        // Made non-cancelable first; every step that touches views is guarded by the dialog null
        // check.
        setCancelable(false);
        if (dialog != null) {
            TextView titleTxt = (TextView) dialog.findViewById(R.id.dialog_title);
            titleTxt.setTextColor(activity.getResources().getColor(R.color.red));
            TextView txt = (TextView) dialog.findViewById(R.id.dialog_rmb);
            txt.setText(rewardText);
            TextView scoreTxt = (TextView) dialog.findViewById(R.id.dialog_score);
            // Empty integral text hides the score line. Otherwise the text is parsed as a float,
            // where non-numeric text throws NumberFormatException, and the line is shown only when
            // the value is above zero.
            if (TextUtils.isEmpty(integralText)) {
                scoreTxt.setVisibility(View.GONE);
            } else {
                float score = Float.valueOf(integralText);
                if (score > 0) {
                    int s = (int) score;
                    // Whole values drop the decimal part, and other values keep the caller's text.
                    // For "5.0", score is 5.0 and s is 5, which are equal, so "5" is shown; for
                    // "5.5", s is 5 and not equal, so "5.5" is shown.
                    String scoreStr = "" + (score == s ? s : integralText);
                    scoreTxt.setVisibility(View.VISIBLE);
                    scoreTxt.setText(Html.fromHtml(String.format(activity.getResources().getString(R.string.finish_score),
                            scoreStr)));
                } else {
                    scoreTxt.setVisibility(View.GONE);
                }
            }
        }

        // processText and processNumText fill the finish_task template, and the result is shown as
        // HTML in the content view.
        setContentHtml(String.format(activity.getResources().getString(R.string.finish_task), processText,
                processNumText));
    }

    /**
     * 退出提示（弃任务）
     */
    public void showAbandonTask(boolean isOnLinePlan, boolean isClick) {
        // The empty content hides dialog_content, which leaves the title as the only message. The
        // left label depends on isClick, and the right button gets the highlight colour.
        setCancelable(false);
        setCancelableOnTouchOutside(false);
        setContent("");
        if (isOnLinePlan) {
            setTitle("该任务已安装，放弃后将无法再次参与，请勿随意放弃！");
        } else {
            setTitle("任务份数有限，放弃后可能无法再次参与，请勿随意放弃！");
        }
        if (isClick) {
            setLeftButtonText("放弃并暂停下载");
        } else {
            setLeftButtonText("放弃");
        }
        setRightButtonText("继续任务");
        setRightButtonTextColor(activity.getResources().getColor(R.color.purple_6447b5));
    }

    /**
     * 放弃（任务）
     */
    public void showGiveUp(boolean isOnLinePlan) {
        // Same shape as showAbandonTask but built from string resources; the title resource
        // depends on isOnLinePlan.
        setCancelable(false);
        setCancelableOnTouchOutside(false);
        setContent("");
        if (isOnLinePlan) {
            setTitleRes(R.string.dialog_content_giveup_taskpro);
        } else {
            setTitleRes(R.string.dialog_content_giveup_tasknotpro);
        }
        setLeftButtonTextRes(R.string.dialog_btn_giveup);
        setRightButtonTextRes(R.string.dialog_btn_continuefinish);
        setRightButtonTextColor(activity.getResources().getColor(R.color.purple_6447b5));
    }

    /**
     * 任务正在执行提示
     */
    public void showTaskDoing() {
        // A two-button prompt with no content view. It leaves the cancelable flag untouched, and
        // outside touches are already off from show().
        setContent("");
        setTitleRes(R.string.dialog_content_taskdoing);
        setLeftButtonTextRes(R.string.dialog_btn_giveup);
        setRightButtonTextRes(R.string.dialog_btn_gofinish);
        setRightButtonTextColor(activity.getResources().getColor(R.color.purple_6447b5));
    }

    /**
     * 显示模拟器使用警告
     */
    public void showSimulatorWarning() {
        // Sets only title and content, so the buttons keep the text their layout defines.
        setTitleRes(R.string.dialog_title_warm);
        setContentRes(R.string.dialog_content_is_simulator);
        setContentGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    }

    /**
     * 显示无内存卡警告
     */
    public void showNoSdWarning() {
        // Same as showSimulatorWarning apart from the content resource.
        setTitleRes(R.string.dialog_title_warm);
        setContentRes(R.string.dialog_content_nosd);
        setContentGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    }

    /**
     * 显示是否退出程序的对话框
     */
    public void showExitConfirm(String titleStr) {
        // An empty titleStr hides the title view. The left button is exit, and the right button is
        // cancel and highlighted.
        setContent("");
        setTitle(titleStr);
        setLeftButtonTextRes(R.string.dialog_btn_exit);
        setRightButtonTextColor(activity.getResources().getColor(R.color.purple_6447b5));
        setRightButtonTextRes(R.string.dialog_btn_cancel);
    }

    /**
     * 显示升级对话框(强制升级)
     */
    public void showForceUpdate() {
        // Not cancelable and single-button. The content is capped and made scrollable so that long
        // text stays within the cap.
        setCancelable(false);
        setCancelableOnTouchOutside(false);
        setTitleRes(R.string.dialog_title_forceupdate);
        setButtonTextRes(R.string.dialog_btn_update);
        setButtonTextColor(activity.getResources().getColor(R.color.purple_6447b5));
        setContentGravity(Gravity.CENTER_VERTICAL);
        makeContentScrollable();
    }

    /**
     * 显示升级对话框(非强制升级)
     */
    public void showNormalUpdate() {
        // Two-button variant with cancel on the left, update on the right and the same scrollable
        // content.
        setTitleRes(R.string.dialog_title_normalupdate);
        setLeftButtonTextRes(R.string.dialog_btn_cancel);
        setRightButtonTextRes(R.string.dialog_btn_update);
        setRightButtonTextColor(activity.getResources().getColor(R.color.purple_6447b5));
        setContentGravity(Gravity.CENTER_VERTICAL);
        makeContentScrollable();
    }

    /**
     * 任务下线,请参与其他任务
     */
    public void showTaskOffline() {
        // Fixed strings rather than resources, and non-cancelable like the force-update dialog.
        setCancelable(false);
        setCancelableOnTouchOutside(false);
        setTitle("任务提示");
        setContent("您来晚了，该任务已下线，请参与其他任务吧！");
        setButtonText("好的，我知道了！");
        setButtonTextColor(activity.getResources().getColor(R.color.purple_6447b5));
    }

    /**
     * 版本过低，已经被弃用
     */
    public void showVersionBroken() {
        setCancelable(false);
        setCancelableOnTouchOutside(false);
        setTitleRes(R.string.dialog_title_warm);
        setContentRes(R.string.dialog_content_version_broken);
        setButtonTextRes(R.string.dialog_btn_down);
        setButtonTextColor(activity.getResources().getColor(R.color.purple_6447b5));
    }

    /**
     * 账号锁定
     */
    public void showAccountLocked(String lockedTime, String unlockTime) {
        setTitleRes(R.string.dialog_title_accountLock);
        // Falls back to the generic lock text when either time is empty. Otherwise both times fill
        // dialog_content_lock1, and the result is rendered as HTML.
        if (TextUtils.isEmpty(lockedTime) || TextUtils.isEmpty(unlockTime)) {
            setContentRes(R.string.dialog_content_lock);
        } else {
            setContentHtml(String.format(activity.getResources().getString(R.string.dialog_content_lock1), lockedTime,
                    unlockTime));
        }
        setContentGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    }

    /**
     * 网络验证
     */
    public void showNetVerify() {
        setTitleRes(R.string.dialog_title_netverify);
        setContentRes(R.string.dialog_content_wifi_verify);
        setButtonTextRes(R.string.dialog_btn_toverify);
        setButtonTextColor(activity.getResources().getColor(R.color.purple_6447b5));
    }

    /**
     * 网络提醒
     */
    public void showNetTimeout() {
        // No title is set here, so the title view keeps whatever text the layout gives it.
        setContentRes(R.string.dialog_content_nettimeout);
        setButtonTextRes(R.string.dialog_btn_clickrefresh);
        setContentGravity(Gravity.CENTER_HORIZONTAL);
        setButtonTextColor(activity.getResources().getColor(R.color.purple_6447b5));
    }

    /**
     * 相册截图提示
     */
    public void showScreenshotWarning() {
        setTitleRes(R.string.dialog_title_garreryscreenshot);
        setContentRes(R.string.dialog_content_garreryscreenshot);
        setContentGravity(Gravity.LEFT);
        setButtonTextRes(R.string.dialog_btn_ok_i_know);
        setButtonTextColor(activity.getResources().getColor(R.color.purple_6447b5));
    }

    /**
     * 显示关闭推送通知对话框
     */
    public void showClosePushConfirm() {
        // Unlike most presets, the right button keeps its layout colour.
        setTitleRes(R.string.dialog_title_closePush);
        setContentRes(R.string.dialog_content_closePush);
        setLeftButtonTextRes(R.string.dialog_btn_cancelclose);
        setRightButtonTextRes(R.string.dialog_btn_close);
        setContentGravity(Gravity.LEFT);
    }

    /**
     * 下载失败
     */
    public void showDownloadFailed() {
        setTitle("任务下载失败");
        setContent("请检查您的网络，如网络没有问题，请通过“在线客服”反馈该问题！");
        setButtonText("好的");
        setButtonTextColor(activity.getResources().getColor(R.color.purple_6447b5));
        setCancelable(false);
        setCancelableOnTouchOutside(false);
    }

    /**
     * 设置图片
     */
    public void setPicture(Bitmap bitmap) {
        if (dialog != null) {
            ImageView img = (ImageView) dialog.findViewById(R.id.dialog_pic);
            img.setImageBitmap(bitmap);
        }
    }

    /**
     * 设置标题的对齐方式
     */
    public void setTitleGravity(int gravity) {
        if (dialog != null) {
            TextView txt = (TextView) dialog.findViewById(R.id.dialog_title);
            txt.setGravity(gravity);
        }
    }

    /**
     * 设置内容的对齐方式
     */
    public void setContentGravity(int gravity) {
        if (dialog != null) {
            TextView txt = (TextView) dialog.findViewById(R.id.dialog_content);
            txt.setGravity(gravity);
        }
    }

    /**
     * 设置触摸dialog外面的时候可否关掉该dialog
     */
    public void setCancelableOnTouchOutside(boolean cancel) {
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(cancel);
        }
    }

    /**
     * 设置是否可以按返回键取消
     */
    public void setCancelable(boolean cancel) {
        if (dialog != null) {
            dialog.setCancelable(cancel);
        }
    }

    /**
     * 显示dialog，只在UI主线程中调用
     */
    public void showDialog() {
        // Skipped while the activity is finishing, so no window is added for an activity that is
        // going away. The callback is attached only here, so DialogWindow has none before this
        // call.
        if (dialog != null && !activity.isFinishing()) {
            dialog.setCallback(callback);
            dialog.show();
        }
    }

    /**
     * 关闭dialog
     */
    public void dismiss() {
        if (dialog != null) {
            // cancel() also runs any cancel listener set on the Dialog before dismissing it.
            dialog.cancel();
        }
    }

    /**
     * 修改左边按钮文字颜色
     */
    public void setLeftButtonTextColor(int color) {
        if (dialog != null) {
            TextView button = (TextView) dialog.findViewById(R.id.dialog_btn_left);
            button.setTextColor(color);
        }
    }

    /**
     * 修改右边按钮文字颜色
     */
    public void setRightButtonTextColor(int color) {
        if (dialog != null) {
            TextView button = (TextView) dialog.findViewById(R.id.dialog_btn_right);
            button.setTextColor(color);
        }
    }

    /**
     * 修改按钮文字颜色
     */
    public void setButtonTextColor(int color) {
        if (dialog != null) {
            TextView button = (TextView) dialog.findViewById(R.id.dialog_btn);
            button.setTextColor(color);
        }
    }

    /**
     * 设置对话框标题
     * 
     * @param title
     *            标题
     */
    public void setTitle(String title) {
        if (dialog != null) {
            TextView tv = (TextView) dialog.findViewById(R.id.dialog_title);
            // Null or empty text hides the title with GONE instead of leaving a blank line.
            // Nothing in this class makes it visible again, and setTitleRes only sets text.
            if (!TextUtils.isEmpty(title)) {
                tv.setText(title);
            } else {
                tv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 设置对话框标题(资源)
     * 
     * @param resId
     *            标题资源ID
     */
    public void setTitleRes(int resId) {
        if (dialog != null) {
            TextView tv = (TextView) dialog.findViewById(R.id.dialog_title);
            tv.setText(resId);
        }
    }

    /**
     * 限制内容高度并允许滚动
     */
    public void makeContentScrollable() {
        if (dialog != null) {
            TextView tv = (TextView) dialog.findViewById(R.id.dialog_content);
            // Caps the height at AppState.screenHeight minus 200 dp in pixels. With screenHeight
            // at 0 or below, the layout height is kept.
            if (AppState.screenHeight > 0) {
                tv.setMaxHeight(AppState.screenHeight - SystemUtil.dip2px(activity, 200));
            }
            // Lets the user scroll text past the max height. For example, with screenHeight 1920
            // and 200 dp equal to 600 px, the content stops at 1320 px and scrolls.
            tv.setMovementMethod(new ScrollingMovementMethod());
        }
    }

    /**
     * 更新升级进度
     * 
     * @param progress
     *            进度百分比
     */
    public void showUpgradeProgress(String progress) {
        // progress is appended as given, so "42" ends the text with 42%. The raw string is also
        // stored as the content view's tag.
        String str = "正在升级，请稍后..." + progress + "%";
        if (dialog != null) {
            TextView tv = (TextView) dialog.findViewById(R.id.dialog_content);
            tv.setTag(progress);
            tv.setText(str);
        }
    }

    /**
     * 设置对话框内容
     * 
     * @param content
     *            内容
     */
    public void setContent(String content) {
        if (dialog != null) {
            TextView tv = (TextView) dialog.findViewById(R.id.dialog_content);
            // Same hide rule as setTitle, and setContentRes does not undo it.
            if (!TextUtils.isEmpty(content)) {
                tv.setText(content);
            } else {
                tv.setVisibility(View.GONE);
            }
        }
    }

    public void setContentHtml(String content) {
        if (dialog != null) {
            TextView tv = (TextView) dialog.findViewById(R.id.dialog_content);
            // Like setContent, but the text is parsed as HTML first.
            if (!TextUtils.isEmpty(content)) {
                tv.setText(Html.fromHtml(content));
            } else {
                tv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 设置对话框内容(资源)
     * 
     * @param resId
     *            内容资源ID
     */
    public void setContentRes(int resId) {
        if (dialog != null) {
            TextView tv = (TextView) dialog.findViewById(R.id.dialog_content);
            tv.setText(resId);
        }
    }

    /**
     * 设置左边按钮文字
     * 
     * @param text
     *            按钮文字
     */
    public void setLeftButtonText(String text) {
        if (dialog != null) {
            TextView bt = (TextView) dialog.findViewById(R.id.dialog_btn_left);
            bt.setText(text);
        }
    }

    /**
     * 设置左边按钮文字(资源)
     * 
     * @param resId
     *            按钮文字资源ID
     */
    public void setLeftButtonTextRes(int resId) {
        if (dialog != null) {
            TextView bt = (TextView) dialog.findViewById(R.id.dialog_btn_left);
            bt.setText(resId);
        }
    }

    /**
     * 设置右边按钮文字
     * 
     * @param text
     *            按钮文字
     */
    public void setRightButtonText(String text) {
        if (dialog != null) {
            TextView bt = (TextView) dialog.findViewById(R.id.dialog_btn_right);
            bt.setText(text);
        }
    }

    /**
     * 设置右边按钮文字(资源)
     * 
     * @param resId
     *            按钮文字资源ID
     */
    public void setRightButtonTextRes(int resId) {
        if (dialog != null) {
            TextView bt = (TextView) dialog.findViewById(R.id.dialog_btn_right);
            bt.setText(resId);
        }
    }

    /**
     * 设置按钮文字
     * 
     * @param text
     *            按钮文字
     */
    public void setButtonText(String text) {
        if (dialog != null) {
            TextView bt = (TextView) dialog.findViewById(R.id.dialog_btn);
            bt.setText(text);
        }
    }

    /**
     * 设置按钮文字(资源)
     * 
     * @param resId
     *            按钮文字资源ID
     */
    public void setButtonTextRes(int resId) {
        if (dialog != null) {
            TextView bt = (TextView) dialog.findViewById(R.id.dialog_btn);
            bt.setText(resId);
        }
    }

    /**
     * True only after an odd number of taps on the type-8 checkbox since this helper was created.
     */
    public boolean isChecked() {
        return checked;
    }

    /**
     * 获得dialog样式的layoutID值
     */
    private int getLayoutId(int dialogType) {
        // Type 1 and every unlisted type, such as 9, fall back to the two-button layout. Type 3
        // uses dialog_btn_no and has no case in setupButtons, so it gets no click wiring.
        int layoutId = R.layout.dialog_btn_two;
        switch (dialogType) {
        case 2:
            layoutId = R.layout.dialog_btn_one;
            break;

        case 3:
            layoutId = R.layout.dialog_btn_no;
            break;

        case 4:
            layoutId = R.layout.dialog_pic_normal;
            break;

        case 5:
            layoutId = R.layout.dialog_pic_onebtn;
            break;

        case 6:
            layoutId = R.layout.dialog_listview;
            break;

        case 7:
            layoutId = R.layout.dialog_pic_nobtn;
            break;

        case 8:
            layoutId = R.layout.dialog_checkbox_onebtn;
            break;

        case 10:
            layoutId = R.layout.dialog_onebtn_finishtask;
            break;

        case 11:
            layoutId = R.layout.dialog_install_tip;
            break;

        case 12:
            layoutId = R.layout.dialog_permission_force;
            break;

        }
        return layoutId;
    }

    /**
     * A Dialog that sets its content view from the layout id at construction and forwards the back
     * key to the listener given by setCallback.
     */
    public static class DialogWindow extends Dialog {

        /**
         * Set by showDialog() and null before that.
         */
        DialogListener callback;

        public DialogWindow(Context context, int theme, int layout) {
            super(context, theme);
            setContentView(layout);
        }

        public void setCallback(DialogListener callback) {
            this.callback = callback;
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Returns true for every key without calling super, so all key-down events are
            // consumed and the back key only notifies onCancel. Whether the dialog closes on back
            // is left to the callback.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                callback.onCancel();
            }
            return true;
        }
    }
}
