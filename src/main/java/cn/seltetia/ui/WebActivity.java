/*
 * Shows a web page in a titled screen set up either by plain url and title extras or by a JSON
 * jump object in the data extra. handleJump turns a jump command into navigation to a task-list
 * tab, an external view, another WebActivity or the settings screen, then may finish the caller or
 * mark it for reload. initData must run before initView, which reads the parsed title, colour and
 * button options. needRefresh, set by refresh or a jump, is used up by one reload in onResume, and
 * back handling follows the unableBack and canGoBack flags.
 */
package cn.seltetia.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.seltetia.R;
import cn.seltetia.base.ZKBaseActivity;
import cn.seltetia.model.tagJsJump;
import cn.seltetia.utils.ActivityUtils;
import cn.seltetia.utils.JsonUtils;
import cn.seltetia.view.ViewTitle;
import cn.seltetia.view.ViewWeb;

import com.brasarel.util.ToastUtils;
import com.google.gson.Gson;

import org.json.JSONObject;

public class WebActivity extends ZKBaseActivity
{
	private ViewTitle titleView;
	private String title,url;
	private ViewWeb webView;
	boolean needRefresh;
	/**
	 * Parsed jump from the data extra; stays null on the plain url and title path, so initView
	 * skips the right button and title-bar options.
	 */
	tagJsJump jump;
	private RelativeLayout rightButtonLayout;
	/**
	 * Copied from jump.data; all stay 0 on the plain path, which allows back, closes without web
	 * history and keeps the title fixed.
	 */
	private int titleBgColor,unableBack,canGoBack,autoTitle;
	private TextView rightButtonText;
	
	//处理网页发来的跳转指令
	static void handleJump(WebActivity activity, tagJsJump jump)
	{
		if(jump!=null)
		{
			switch (jump.type)
			{
			case 1:
			case 2:
			case 3:
			{
				Bundle bundle=new Bundle();
				// Types 1 to 3 become task-list page indexes 0 to 2, e.g. type 2 opens the page at
				// index 1.
				bundle.putString("disIndex", (jump.type-1)+"");
				// Any non-zero colour is forwarded here, but TaskListActivity applies only
				// positive values.
				if(jump.data!=null&&jump.data.titleBgColor!=0)
				{
					bundle.putString("titleBg", jump.data.titleBgColor+"");
				}
				ActivityUtils.startActivity(activity, TaskListActivity.class, bundle);
				break;
			}
			case 4:
				if(jump.data!=null)
				{
					// jump.data.url is handed to whatever app handles ACTION_VIEW for it.
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(jump.data.url)));
				}
				break;
			case 5:
			{
				Bundle bundle=new Bundle();
				// The whole jump is serialized back to JSON, so the new WebActivity reads it in
				// the data branch of initData.
				bundle.putString("data", new Gson().toJson(jump));
				ActivityUtils.startActivity(activity, WebActivity.class, bundle);
				break;
			}
			case 6:
			{
				Bundle bundle=new Bundle();
				// Unlike the task-list case, only a positive colour is forwarded to SetActivity.
				if(jump.data!=null&&jump.data.titleBgColor>0)
				{
					bundle.putString("titleBg", jump.data.titleBgColor+"");
				}
				ActivityUtils.startActivity(activity, SetActivity.class, bundle);
				break;
			}
			}
			// Applied after any navigation: isCloseSelf=1 finishes this activity and wins, so
			// refreshFlag takes effect only when it stays open, through needRefresh in onResume.
			if(jump.data!=null)
			{
				if(jump.data.isCloseSelf==1)
				{
					ActivityUtils.finishActivity(activity);
				}
				else if(jump.data.refreshFlag==1)
				{
					activity.needRefresh=true;
				}
			}
		}
	}
	
	private void showDataError()
	{
		ToastUtils.getInstance().show("数据错误", Toast.LENGTH_SHORT);
		finish();
	}
	
	@Override
	protected final void initData()
	{
		String dataStr = getIntent().getStringExtra("data");
		// Without a data extra both url and title are needed; either one empty shows the error
		// toast and finishes.
		if (TextUtils.isEmpty(dataStr))
		{
			url = getIntent().getStringExtra("url");
			title = getIntent().getStringExtra("title");
			if(TextUtils.isEmpty(url)||TextUtils.isEmpty(title))
			{
				showDataError();
				return;
			}
		}
		else
		{
			try
			{
				JSONObject j = new JSONObject(dataStr);
				jump = JsonUtils.fromJson(j, tagJsJump.class);
				
				// A jump without data throws NullPointerException here, which the catch sends down
				// the same error path.
				url = jump.data.url;
				title = jump.data.title;
				titleBgColor=jump.data.titleBgColor;
				
				unableBack=jump.data.unableBack;
				canGoBack=jump.data.canGoBack;
				autoTitle=jump.data.autoTitle;
			}
			catch (Exception e)
			{
				showDataError();
				return;
			}
		}
	}
	
	@Override
	public final void onJsMessage(String message)
	{
		// Messages from the page replace the title only when autoTitle is 1.
		if(autoTitle==1)
		{
			titleView.setTitle(message);
		}
	}
	
	@Override
	@SuppressLint("NewApi")
	protected final void initView()
	{
		setContentView(R.layout.activity_web);
		
		webView=(ViewWeb) findViewById(R.id.webView);
		
		titleView=(ViewTitle) findViewById(R.id.title);
		titleView.attachTitle(WebActivity.this, title);
		
		if(titleBgColor!=0)
		{
			titleView.setBackgroundRgb(titleBgColor);
		}
		else
		{
			titleView.setBgColor(R.color.orange);
		}
		
		rightButtonLayout=(RelativeLayout) findViewById(R.id.act_web_right_btn);
		rightButtonText=(TextView) findViewById(R.id.act_web_right_btn_tv);
		if(jump!=null&&!TextUtils.isEmpty(jump.data.rightTopBtnText))
		{
			rightButtonLayout.setOnClickListener(new RightButtonClickListener(this));
			rightButtonText.setText(jump.data.rightTopBtnText);
		}
		else
		{
			rightButtonLayout.setVisibility(View.GONE);
		}
		if(jump!=null&&jump.data.noTitleBar==1)
		{
			titleView.setVisibility(View.GONE);
		}
	}

	@Override
	protected final void loadData()
	{
		webView.load(WebActivity.this, url, 2);
	}
	
	@Override
	public final void closePage()
	{
		// With canGoBack set to 1, back first walks the web history and finishes only when goBack
		// returns false.
		if(canGoBack==1)
		{
			if (!webView.goBack())
			{
				ActivityUtils.finishActivity(WebActivity.this);
			}
		}
		else
		{
			ActivityUtils.finishActivity(WebActivity.this);
		}
	}
	
	@Override
	public final void refresh()
	{
		needRefresh=true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(webView!=null)
		{
			webView.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// A non-zero unableBack ignores the back key, which is still reported as handled.
			if(unableBack==0)
			{
				closePage();
			}
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		if(needRefresh)
		{
			if(webView!=null)
			{
				// The flag is cleared only when the web view exists, so a request made before
				// initView waits for a later resume.
				needRefresh=false;
				webView.reload();
			}
		}
	}
}
