/*
 * Shows one screenshot task as an embedded web page, with buttons for example pictures, going back
 * a page, reloading and choosing a screenshot. initView reads appId, initData finds the views and
 * wires the listeners, and initListener requests gaoe/info with IDTask. On success the raw JSON is
 * kept in shotData, and showTaskInfo publishes the limits into AppState, builds the example list
 * and loads JTUrl_AD. The shot button forwards shotData to ChoicePicActivity with request code 1;
 * an OK result posts a message with appId and finishes this screen.
 */
package com.fc.seltetia.ui.high;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fc.seltetia.R;
import com.fc.seltetia.base.ZKBaseActivity;
import com.fc.seltetia.constants.AppConstants;
import com.fc.seltetia.model.tagHighTaskDetaileInfo;
import com.fc.seltetia.model.tagPic;
import com.fc.seltetia.state.AppState;
import com.fc.seltetia.ui.TaskListActivity;
import com.fc.seltetia.utils.ActivityNavigator;
import com.fc.seltetia.utils.AppUtils;
import com.fc.seltetia.utils.JsonParser;
import com.fc.seltetia.view.DialogHelper;
import com.fc.seltetia.view.DialogListener;
import com.fc.seltetia.view.ViewTitle;
import com.fc.seltetia.view.ViewWebNew;
import com.brasarel.event.MessageCenter;
import com.brasarel.util.Toaster;
import com.brasarel.picViewer.PicInfo;
import com.brasarel.picViewer.PicViewer;
import com.brasarel.request.HttpRequest;
import com.brasarel.request.RequestDispatcher;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HighPicTaskWebGalleryAty extends ZKBaseActivity implements View.OnClickListener{
	private ViewTitle titleView;
	private Button exampleButton;
	private Button shotButton;
	private Button prePageButton;
	private String appId;
	private tagHighTaskDetaileInfo taskInfo;
	private ViewWebNew webView;
	private PicViewer picViewer;
    /**
     * Holds only the demo pictures that pass the URL and size check; PicViewer receives this list
     * when it is first built.
     */
    private List<PicInfo> picList;
    /**
     * The whole gaoe/info response as text, set only when parsing succeeds, and forwarded as the
     * data extra; null until then.
     */
    String shotData;
    private RelativeLayout containerLayout;
	private RelativeLayout refreshLayout;



	@Override
	protected void initView() {
		Intent intent = getIntent();
		appId = intent.getStringExtra("appId");
	}


	@Override
	protected void initData(Bundle bundle) {
		setContentView(R.layout.activity_taskpic_shotweb);
		containerLayout = (RelativeLayout) findViewById(R.id.containerRL);
		refreshLayout = (RelativeLayout) findViewById(R.id.refresh);
		// Hidden until showTaskInfo fills in the task.
		containerLayout.setVisibility(View.INVISIBLE);
		titleView = (ViewTitle) findViewById(R.id.title);
		titleView.setTitleText(this, "应用任务详情");
		if (TaskListActivity.titleBgColor > 0) {
			titleView.setBgColorRgb(TaskListActivity.titleBgColor);
		} else {
			titleView.setBgColor(R.color.title_bg);
		}
		webView = (ViewWebNew) findViewById(R.id.viewWeb);
		exampleButton = (Button) findViewById(R.id.example);
		shotButton = (Button) findViewById(R.id.shotPic);
		shotButton.setText("选择截图");
		prePageButton = (Button) findViewById(R.id.prePage);
		// Starts hidden. onPageLoaded and the prePage click show it only while the web view can go
		// back.
		prePageButton.setVisibility(View.INVISIBLE);

		exampleButton.setOnClickListener(this);
		shotButton.setOnClickListener(this);
		prePageButton.setOnClickListener(this);
		refreshLayout.setOnClickListener(this);
		exampleButton.setOnClickListener(this);
	}

	@Override
	protected void initListener() {
		// Uses 1 in the loading-bar and retry-dialog pair, the same value that onError passes to
		// showNetRetryDialog.
		showLoadingBar("jietu/info", 1);

		Map map = new HashMap();
		map.put("IDTask", appId);
		RequestDispatcher.getInstance().request(this, AppConstants.apiBaseUrl + "gaoe/info", HttpRequest.buildParams(map, "leeencry") , new ApiCallback() {

			@Override
			public void onError(int code, String error,HttpRequest request) {
				super.onError(code, error, request);
				dismissProgress();
				if (code == 51) {
					AppUtils.showNetRetryDialog("jietu/info", 1, HighPicTaskWebGalleryAty.this, request);
				}
			}

			@Override
			public void onSuccess(Object data) {
				dismissProgress();

				JSONObject obj = (JSONObject)data;
				tagHighTaskDetaileInfo bean = JsonParser.fromJson(obj, tagHighTaskDetaileInfo.class);
				if(bean != null) {
					// Only a response that parsed into a bean is kept for ChoicePicActivity.
					shotData = obj.toString();
					showTaskInfo(bean);
				}else{
					Toaster.getInstance().showRes(R.string.toast_error_data_analyze, Toast.LENGTH_SHORT);
				}

			}
		});

	}

	@Override
	protected void onDestroy() {
    	super.onDestroy();
    	AppUtils.stopFrontService(HighPicTaskWebGalleryAty.this);
	}

	@Override
	public void setNeedReload(boolean reload) {

	}

    private void showTaskInfo(tagHighTaskDetaileInfo bean) {
    	if (bean == null) {
    		onBack();
    		return;
    	}
    	taskInfo = bean;
		if (!TextUtils.isEmpty(taskInfo.AppName)) {
            AppUtils.startFrontService(this, 1, bean.AppName);
        }
		AppState.screenshotTimeLimit = taskInfo.TimeLimit;
		if (!TextUtils.isEmpty(bean.NoticeMsg)) {
			showNoticeDialog(bean.NoticeMsg);
		}
		AppState.screenshotDirs = taskInfo.ScreenshotsDir;
		AppState.deviceInLimitList = matchesDeviceVersion(taskInfo.limitList);
		picList = new ArrayList<PicInfo>();
		boolean b = false;
		// Each entry needs to be non-null, with a Src starting with "http" and a positive High and
		// Width. For example, with three entries where one has a Width of 0, two reach picList and
		// b becomes true.
		if (taskInfo.DemoPicList != null && taskInfo.DemoPicList.size() > 0) {
			tagPic pic;
			for (int i = 0, len = taskInfo.DemoPicList.size(); i < len; i++) {
				pic = taskInfo.DemoPicList.get(i);
				if (pic != null && !TextUtils.isEmpty(pic.Src) && pic.High > 0 && pic.Width > 0 && pic.Src.startsWith("http")) {
					PicInfo picBean = new PicInfo();
					picBean.url = pic.Src;
					picBean.height = pic.High;
					picBean.width = pic.Width;
					picList.add(picBean);
					b = true;
				}
			}
		}
		// The example button shows when at least one picture passed the check and stays invisible
		// otherwise.
		if (b) {
			exampleButton.setVisibility(View.VISIBLE);
		} else {
			exampleButton.setVisibility(View.INVISIBLE);
		}
		containerLayout.setVisibility(View.VISIBLE);
		// Loads the task page after the container is shown; onPageLoaded then sets prePage from
		// the history.
		webView.loadUrl(this, taskInfo.JTUrl_AD, 4);
    }

    private void showNoticeDialog(String msg) {
		final DialogHelper dialog = new DialogHelper(this);
		dialog.show(2, new DialogListener() {
			
			@Override
			public void onCancel() {
				super.onCancel();
				dialog.dismiss();
			}
			
			@Override
			public void onConfirm() {
				super.onConfirm();
				dialog.dismiss();
			}
		});
		dialog.showMessage("应用任务提示", msg);
		dialog.showDialog();
	}

    @Override
	public void onBack() {
		confirmGiveUp(appId);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// When PicViewer handles the key, Back goes no further; otherwise it goes to the
			// give-up confirmation and never reaches super.
			if (picViewer != null && picViewer.handleBackKey()) {
				return true;
			}
			onBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the ChoicePicActivity launch in onClick. The appId is sent as a
		// string, so a null id becomes "null". super is called for every result.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			MessageCenter.getInstance().post(11, 4, 0, "" + appId);
			ActivityNavigator.finishActivity(this);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onPageLoaded(boolean success, String url) {
		// success and url are ignored; only whether the web view can go back matters.
		if (webView.canGoBack()) {
			prePageButton.setVisibility(View.VISIBLE);
		} else {
			prePageButton.setVisibility(View.INVISIBLE);
		}
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()){

			case R.id.refresh:
                if (webView != null) {
                    webView.reloadPage();
                }
				break;
			case R.id.prePage:
				// Visibility changes only when goBack reports a step back; a false result leaves
				// the button as it was.
				if (webView.goBack()) {
					if (webView.canGoBack()) {
						prePageButton.setVisibility(View.VISIBLE);
					} else {
						prePageButton.setVisibility(View.INVISIBLE);
					}
				}
				break;
			case R.id.example:
				// The first click only constructs the viewer with picList, start index 0 and the
				// screen size; later clicks call show(0).
				if (picViewer == null) {
					picViewer = new PicViewer(this, picList, 0, AppState.screenWidth, AppState.screenHeight);
				} else {
					picViewer.show(0);
				}
				break;

			case R.id.shotPic:
				// A tap that isFastRepeatClick flags returns before any launch.
				if(AppUtils.isFastRepeatClick()){
					return;
				}
				Bundle bundle = new Bundle();
				bundle.putString("data", shotData);
				ActivityNavigator.startActivityForResultWithAnim(this, ChoicePicActivity.class, 1, bundle);
				break;

		}
	}
}
