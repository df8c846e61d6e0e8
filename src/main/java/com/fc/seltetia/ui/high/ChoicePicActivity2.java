/*
 * Lets the user attach a screenshot for a task and uploads the first slot's picture. The upload
 * endpoint and the follow-up step depend on the "from" intent extra. initView reads that extra and
 * parses the task JSON from "data". initData wires the submit and touch handlers. initListener
 * uses the views found in initData and builds the picture and input items, raising JTNum to at
 * least 1. After a successful upload, handleUploadResult either opens the review-progress page or
 * posts a message carrying the server's Content value, and then finishes with RESULT_OK. The
 * submitting flag blocks touches, repeat submits and the back key while the upload runs.
 */
package com.fc.seltetia.ui.high;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fc.seltetia.R;
import com.fc.seltetia.base.ZKBaseActivity;
import com.fc.seltetia.constants.AppConstants;
import com.fc.seltetia.model.tagHighTaskDetaileInfo;
import com.fc.seltetia.model.tagPic;
import com.fc.seltetia.picmonitor.UploadCallback;
import com.fc.seltetia.picmonitor.UploadExecutor;
import com.fc.seltetia.state.AppState;
import com.fc.seltetia.ui.WebActivity;
import com.fc.seltetia.ui.jt.PicTaskFilterActivity;
import com.fc.seltetia.utils.ActivityNavigator;
import com.fc.seltetia.utils.JsonParser;
import com.fc.seltetia.view.ViewChoiceInforItem;
import com.fc.seltetia.view.ViewChoicePicItem;
import com.fc.seltetia.view.ViewTitle;
import com.brasarel.event.MessageCenter;
import com.brasarel.util.Toaster;
import com.brasarel.picViewer.PicInfo;
import com.brasarel.picViewer.PicViewer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChoicePicActivity2 extends ZKBaseActivity implements ResultCallback {	
	private ViewTitle titleBar;
	private LinearLayout rootLayout,picListLayout,inforListLayout;
	private TextView submitTipView;
	private Button submitButton;
	
	private tagHighTaskDetaileInfo taskDetail;
	
	private ViewChoicePicItem[] picItems;
	private ViewChoiceInforItem[] inforItems;
	
	private boolean submitting;
	private PicViewer picViewer;
	private List<PicInfo> picInfos;
	/**
	 * Value of the "from" extra, or 1 when the extra is absent. A value of 4 or more selects the
	 * gaoe endpoint and adds newVersion; exactly 4 selects the review-page follow-up.
	 */
	private int fromType;
	
	@Override
    protected void initView() {	
		fromType = getIntent().getIntExtra("from",1);
    	String data = getIntent().getStringExtra("data");
    	try {
			// A JSONException is only logged, which leaves taskDetail null; initListener then
			// calls onBack.
			taskDetail = JsonParser.fromJson(new JSONObject(data), tagHighTaskDetaileInfo.class);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

	@Override
    protected void initData(Bundle savedInstanceState) {
    	setContentView(R.layout.aty_choice_pic);
    	
    	titleBar = (ViewTitle)findViewById(R.id.title);
    	titleBar.setTitleText(this, "选择截图");
    	
		rootLayout = (LinearLayout)findViewById(R.id.LL);
		picListLayout = (LinearLayout)findViewById(R.id.picList);
		inforListLayout = (LinearLayout)findViewById(R.id.inforList);
		submitTipView = (TextView)findViewById(R.id.submitTip);
		submitButton = (Button)findViewById(R.id.submit);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap during an upload starts no second one
				if (submitting) {
					return;
				}
				if (picItems != null) {
					// Every slot must have a path before any field is checked; the first empty
					// slot shows a toast and stops the submit.
					for (ViewChoicePicItem item : picItems) {
						if (!item.hasPicPath()) {
							Toaster.getInstance().show("请先选择所有截图！", Toast.LENGTH_SHORT);
							return;
						}
					}
				}
				if (inforItems != null) {
					for (ViewChoiceInforItem item : inforItems) {
						// Each input item reports its own problem; the first field that fails
						// stops the submit.
						if (!item.validateInput()) {
							return;
						}
					}
				}
				
				submitScreenshots();
			}
		});
		
		// Swallow touches while an upload is running
		rootLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false when idle lets touch events pass through as usual.
				return submitting;
			}
		});
    }
    
    private void submitScreenshots() {
		// Set before the request is built so that later taps, touches and the back key are ignored
		// from this point.
		submitting=true;
		submitButton.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
		submitButton.setText("提交截图中，请稍后");
		
		Map<String, Object> params = new HashMap<String, Object>();
    	params.put("appId", taskDetail.IDTask);     	
    	params.put("taskId", taskDetail.IDJT);    	
    	// Seconds since the epoch, as a string; for example 1700000000123 ms becomes "1700000000".
    	params.put("tokenTime", System.currentTimeMillis()/1000+"");
    	params.put("conUsb", "0");    	
    	List<String> picPaths = new ArrayList<String>();
    	// Only slot 0 is sent. The clamp in initListener makes sure picItems[0] exists.
    	picPaths.add(picItems[0].getPicPath());
    	String uploadUrl;
    	// Example: from=4 or from=5 posts to gaoe/upload with newVersion "1", while from=1 (the
    	// default) posts to jietu/upload without newVersion.
    	if(fromType>=4){
    		params.put("newVersion", "1"); 
    		uploadUrl = AppConstants.apiBaseUrl + "gaoe/upload";
    	} else {
    		uploadUrl = AppConstants.apiBaseUrl + "jietu/upload";
    	}
    	UploadExecutor.getInstance().upload(params, picPaths, uploadUrl, 0, 2, new UploadCallback() {
			@Override
			public void onSuccess(int type, int requestCode, Object result) {
				// The cast expects the upload result to be a JSONObject; any other type throws a
				// ClassCastException here.
				handleUploadResult((JSONObject)result);
			}		
			@Override
			public void onFailure(int type, int requestCode, int errorCode) {
			}			
			@Override
			public void onError(int type, int requestCode, int errorCode, String errorMessage) {
				// Restores the button and clears submitting so the user can submit again.
				submitting=false;
				submitButton.setBackgroundResource(R.drawable.selector_shape_red);
				submitButton.setText("提交失败，重新提交");			
				
				showUploadError(errorCode, errorMessage);
			}
		});
	}

	private void showUploadError(int errorCode, String errorMessage) {
		String file ;
		// Picks the same URL as submitScreenshots, so the report names the endpoint that
		// failed.
		if(fromType>=4){
			file = AppConstants.apiBaseUrl + "gaoe/upload";
		} else {
			file = AppConstants.apiBaseUrl + "jietu/upload";
		}
		
		reportError(file, errorMessage, errorCode);
	}


	/**
	 * Branches on fromType == 4, not >= 4, so from=5 uploads to gaoe/upload but still takes the
	 * second branch. Both branches set RESULT_OK and finish the screen, and both leave submitting
	 * true.
	 */
	private void handleUploadResult(JSONObject result) {
		if(fromType==4){
			Bundle bundle = new Bundle();
			bundle.putInt("doNext", 1);
			bundle.putString("url", AppState.reviewProgressUrl);
			bundle.putString("title", "审核进度");
			ActivityNavigator.startActivityWithBundle(ChoicePicActivity2.this, WebActivity.class, bundle);
			setResult(RESULT_OK);
			// Posts event 11 with fromType and the task id as a string after setting the result
			// and before finishing.
			MessageCenter.getInstance().post(11,fromType,0,""+taskDetail.IDTask);
			ActivityNavigator.finishActivity(ChoicePicActivity2.this);
		} else {
			// Uses an empty string when the result has no Content.
			String value = result.optString("Content", "");
			// The payload joins IDTask, IDJT and Content with "@%"; for example 12, 34 and "ok"
			// give "12@%34@%ok".
			MessageCenter.getInstance().post(8,fromType,0,taskDetail.IDTask+"@%"+taskDetail.IDJT+"@%"+value);
			setResult(RESULT_OK);
			ActivityNavigator.finishActivity(ChoicePicActivity2.this);
		}
	}


	public void showExamplePicture(String url) {
		int currentIndex = 0;
		// Stays 0 when no demo image matches the URL. Example: if slot 0 has no valid demo and
		// slot 1 has one, slot 1's image is at picInfos index 0.
		for (int i=0; i<picInfos.size(); i++) {
			if (picInfos.get(i).url.equals(url)) {
				currentIndex = i;
				break;
			}
		}
		
		if (picViewer == null) {
			// The viewer is built once over picInfos and then reused; later calls only change the
			// index shown.
			picViewer = new PicViewer(this, picInfos, currentIndex, AppState.screenWidth, AppState.screenHeight);
		} else {
			picViewer.show(currentIndex);
		}
	}

	@Override
    protected void initListener() {
    	if (taskDetail != null) {
    		if (TextUtils.isEmpty(taskDetail.SubmitTip)) {
    			submitTipView.setVisibility(View.GONE);
    		} else {
    			// SubmitTip is rendered as HTML.
    			submitTipView.setText(Html.fromHtml(taskDetail.SubmitTip));
    		}
    		
    		picInfos = new ArrayList<PicInfo>();
    		// At least one screenshot is always required here
    		if (taskDetail.JTNum < 1) {
				taskDetail.JTNum = 1;
			}
    		// After the clamp this branch is always taken, so picItems is non-null once
    		// initListener has run with a parsed task.
    		if (taskDetail.JTNum > 0) {
    			picItems = new ViewChoicePicItem[taskDetail.JTNum];
	    		for (int i=0; i<taskDetail.JTNum; i++) {
	    			picItems[i] = new ViewChoicePicItem(getApplicationContext());	    			
	    			String defaultPicPath = "";
	    			if (taskDetail.DemoPicList!=null && taskDetail.DemoPicList.size()>i) {
	    				tagPic demoPic = taskDetail.DemoPicList.get(i);
	    				// A demo image is used only if Src is non-empty and starts with "http" and
	    				// both height and width are positive. Otherwise the slot starts with an
	    				// empty default path and the image is left out of picInfos.
	    				if (demoPic!=null && !TextUtils.isEmpty(demoPic.Src)&&demoPic.High>0 && demoPic.Width>0 && demoPic.Src.startsWith("http")) {
	    					defaultPicPath = demoPic.Src;
	    					PicInfo picInfo = new PicInfo();
		    				picInfo.url = demoPic.Src;
		    				picInfo.height = demoPic.High;
		    				picInfo.width = demoPic.Width;
		    				picInfos.add(picInfo);
	    				}	    				
	    			}
	    			// Passes this activity as the callback and i as the slot index, which
	    			// onPickPicture later uses as the request code.
	    			picItems[i].setData(this, i, defaultPicPath);
	    			picListLayout.addView(picItems[i]);
				}
    		} else {
    			picListLayout.setVisibility(View.GONE);
    		}
    		int otherInforItemSize = 0;
    		if (taskDetail.OtherInfo!=null && taskDetail.OtherInfo.size()>0) {
    			otherInforItemSize = taskDetail.OtherInfo.size();
    		}
    		if (otherInforItemSize > 0) {
    			inforItems = new ViewChoiceInforItem[otherInforItemSize];
	    		for (int i=0; i<otherInforItemSize; i++) {
	    			inforItems[i] = new ViewChoiceInforItem(getApplicationContext());
	    			inforItems[i].setData(taskDetail.OtherInfo.get(i));
	    			inforListLayout.addView(inforItems[i]);
				}
    		} else {
    			inforListLayout.setVisibility(View.GONE);
    		}
    	} else {
    		// This handles the case where parsing failed; submitting is still false here, so
    		// onBack finishes with RESULT_CANCELED.
    		onBack();
    	}
    }

	@Override
	public void onBack() {
		// While an upload runs this does nothing, so the back key cannot close the screen until
		// onError clears the flag.
		if (!submitting) {
			setResult(RESULT_CANCELED);
			ActivityNavigator.finishActivity(ChoicePicActivity2.this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// An open picture viewer gets the back key first; the screen only tries to close when
			// the viewer declines it. The back key is always consumed.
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
    	// Request codes below picItems.length are slot indices, set by onPickPicture.
    	if (picItems!=null && requestCode < picItems.length) {
			picItems[requestCode].onActivityResult(requestCode, resultCode, data);
		}
	    // The superclass receives every result, including the ones already routed to a slot.
	    super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onShowExample(String url) {
		showExamplePicture(url);
	}

	@Override
	public void onPickPicture(int position) {
		
		// The slot position becomes the request code, and onActivityResult routes the result back
		// to picItems[position].
		ActivityNavigator.startActivityForResultWithAnim(ChoicePicActivity2.this, PicTaskFilterActivity.class, position, null);
	}

	@Override
	public void setNeedReload(boolean reload) {
	}
}
