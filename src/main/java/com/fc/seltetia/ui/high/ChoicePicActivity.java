/*
 * Lets the user attach a screenshot to each required slot and fill extra text fields for a task,
 * uploads them together, and then opens a review-progress web page. initView parses the task JSON
 * from the "data" intent extra. initData inflates the layout and wires the submit and touch
 * handlers. initListener uses the views found in initData and builds one picture item per JTNum
 * and one input item per OtherInfo entry. Picture items call back through the ResultCallback
 * methods to open a picker, whose request code is the slot index, and to show demo images in a
 * shared PicViewer. The submitting flag is read by the submit button, the root touch listener and
 * onBack.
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
import com.brasarel.util.Toaster;
import com.brasarel.picViewer.PicInfo;
import com.brasarel.picViewer.PicViewer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChoicePicActivity extends ZKBaseActivity implements ResultCallback {	
	private ViewTitle titleBar;
	private LinearLayout rootLayout,picListLayout,inforListLayout;
	private TextView submitTipView;
	private Button submitButton;
	
	private tagHighTaskDetaileInfo taskDetail;
	
	private ViewChoicePicItem[] picItems;
	private ViewChoiceInforItem[] inforItems;
	
	/**
	 * Set when an upload starts and cleared only by onError; after a successful upload it stays
	 * true because the screen finishes.
	 */
	private boolean submitting;
	private PicViewer picViewer;
	/**
	 * Holds only the demo images that pass the checks in initListener, in slot order, so its
	 * indices can differ from slot indices.
	 */
	private List<PicInfo> picInfos;
	
	@Override
    protected void initView() {
    	String data = getIntent().getStringExtra("data");
    	try {
			// A JSONException is only logged, which leaves taskDetail null; initListener handles
			// that by calling onBack.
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
				// Every slot must have a path before any field is checked; the first empty slot
				// shows a toast and stops the submit.
				if (picItems != null) {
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
    	params.put("newVersion", "1");   
    	List<String> picPaths = new ArrayList<String>();
    	if (picItems != null) {    		
    		// Paths are added in slot order, so picture i is the one chosen for slot i.
    		for (ViewChoicePicItem item : picItems) {
        		picPaths.add(item.getPicPath());
        	}
		}
    	JSONArray otherInfo = new JSONArray();
    	if (inforItems != null) {
	    	for (ViewChoiceInforItem item : inforItems) {
	    		// The typed answers go into a JSON array in the same order as
	    		// taskDetail.OtherInfo.
	    		otherInfo.put(item.getInputText());
	    	}
    	}
    	params.put("OtherInfo", otherInfo);    	
    	UploadExecutor.getInstance().upload(params, picPaths, AppConstants.apiBaseUrl + "gaoe/uploadlist", 0, 2, new UploadCallback() {
			@Override
			public void onSuccess(int type, int requestCode, Object result) {
				// submitting is not cleared here because the screen closes right after.
				openReviewProgress();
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
		// Reports the endpoint used by the upload, together with the server's message and code.
		reportError(AppConstants.apiBaseUrl + "gaoe/uploadlist", errorMessage, errorCode);
	}


	/**
	 * Opens the review-progress web page at AppState.reviewProgressUrl, then finishes this screen
	 * with RESULT_OK.
	 */
	private void openReviewProgress() {		
		Bundle bundle = new Bundle();
		bundle.putInt("doNext", 1);
		bundle.putString("url", AppState.reviewProgressUrl);
		bundle.putString("title", "审核进度");
		ActivityNavigator.startActivityWithBundle(ChoicePicActivity.this, WebActivity.class, bundle);
		// The result is set before finishing so that the caller receives RESULT_OK.
		ChoicePicActivity.this.setResult(RESULT_OK);
		ActivityNavigator.finishActivity(ChoicePicActivity.this);
	}


	public void showExamplePicture(String url) {
		// Stays 0 when no demo image matches the URL. Example: if slot 0 has no valid demo and
		// slot 1 has one, slot 1's image is at picInfos index 0.
		int currentIndex = 0;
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
    		// When JTNum is zero or negative, picItems stays null and the picture list is hidden;
    		// the submit checks and the upload treat null as no pictures.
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
			ActivityNavigator.finishActivity(ChoicePicActivity.this);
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
    	// Request codes below picItems.length are slot indices, set by onPickPicture. All results
    	// still reach the superclass.
    	if (picItems!=null && requestCode < picItems.length) {
			picItems[requestCode].onActivityResult(requestCode, resultCode, data);
		}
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
		ActivityNavigator.startActivityForResultWithAnim(ChoicePicActivity.this, PicTaskFilterActivity.class, position, null);
	}

	@Override
	public void setNeedReload(boolean reload) {
	}
}
