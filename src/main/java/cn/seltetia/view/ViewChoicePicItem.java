/*
 * One picture slot for a task. It downloads and shows a sample image, and offers pick and retake
 * tiles whose click listeners receive this item. The picked picture comes back through
 * onActivityResult, which the hosting activity must forward. The bitmap is loaded, rotated when
 * needed, saved into the image directory and shown as the preview, and getPicPath exposes the
 * saved file. setData must be called first so that requestCode and the sample download are set up.
 */
package cn.seltetia.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.seltetia.R;
import cn.seltetia.config.AppConfig;
import cn.seltetia.ui.ChoicePicActivity;
import cn.seltetia.utils.ImageChooser;
import com.brasarel.image.DownloadListener;
import com.brasarel.image.DownloadRequest;
import com.brasarel.image.TaskScheduler;
import com.brasarel.util.DisplayUtils;
import com.brasarel.util.Logger;
import com.brasarel.util.ToastUtils;

/**
 * 图片item
 */
public class ViewChoicePicItem extends LinearLayout{
	ChoicePicActivity activity;
	ImageView sampleImage;
	ImageView thumbImage;
	private RelativeLayout pickLayout;
	private RelativeLayout retakeLayout;
	TextView statusText;
	private ImageView overlayImage;
	private ImageView previewImage;//预览图片
	String sampleUrl;
	private String picPath;
	/**
	 * Compared with each incoming result, so that several items in one activity each handle only
	 * their own pick.
	 */
	int requestCode;
	/**
	 * The source path of the last accepted pick; choosing that same path again is ignored.
	 */
	private String lastPath;
	DownloadListener loadCallback = new ChoicePicLoadCallback(this);
	
	
	public ViewChoicePicItem(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.layout_choice_pic_iem, this);
		pickLayout = (RelativeLayout)findViewById(R.id.pickLayout);
		retakeLayout = (RelativeLayout)findViewById(R.id.retakeLayout);
		sampleImage = (ImageView)findViewById(R.id.sampleImage);
		thumbImage = (ImageView)findViewById(R.id.thumbImage);
		previewImage = (ImageView)findViewById(R.id.previewImage);
		overlayImage = (ImageView)findViewById(R.id.overlayImage);
		statusText = (TextView)findViewById(R.id.iconText);
		// Both tiles share the screen width minus 75dp: each gets half of it as width and three
		// quarters of it as height. For example, with a 1080px screen and dip2px returning 225, w
		// is 855, so each tile is 427 by 641.
		int w = AppConfig.screenWidth - DisplayUtils.dip2px(getContext(), 75f);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)pickLayout.getLayoutParams();
		lp.width = w/2;
		lp.height = (int)(w*0.75);
		pickLayout.setLayoutParams(lp);
		lp = (LinearLayout.LayoutParams)retakeLayout.getLayoutParams();
		lp.width = w/2;
		lp.height = (int)(w*0.75);
		retakeLayout.setLayoutParams(lp);
		retakeLayout.setOnClickListener(new RetakeClickListener(this));
		pickLayout.setOnClickListener(new PickClickListener(this));
	}
	
	public final void onActivityResult(int requestCode, int resultCode, Intent data){
		
		// -1 is Activity.RESULT_OK; cancelled results and results for other request codes change
		// nothing.
		if(resultCode == -1 && requestCode == this.requestCode) {
			String path = data.getExtras().getString("path");
			// The string "null" means no picture came back, so the current picture stays.
			if(path.equals("null")) return;
			Bitmap bmp = null;
			int angle = data.getExtras().getInt("rotate");
			//------是否选择相同图片
			if(!TextUtils.isEmpty(lastPath) && lastPath.equals(path)){
				Logger.debug("tag", "choice same pic ");
				return;
			}
			bmp = TaskScheduler.getInstance().loadBitmap(path,2);
			if(bmp != null) {
				// An angle of -1 asks for automatic orientation. A landscape bitmap gets 90
				// degrees and a portrait one gets 0, while a square one keeps -1 and so is not
				// rotated by the check below.
				if(angle == -1) {
					int widthOrg = bmp.getWidth();
					int heightOrg = bmp.getHeight();
					if(widthOrg>heightOrg) angle = 90;
					if(heightOrg>widthOrg) angle = 0;
				}
				if(angle > 0) bmp = ImageChooser.rotateBitmap(angle, bmp);
			}

			if(bmp != null) {
				// Saved with 200 on screens taller than 1280px and with 100 otherwise. An empty
				// result means the save failed, and the previous picture and lastPath stay as they
				// were.
				picPath = ImageChooser.saveBitmap(ImageChooser.getImageDir(), bmp, AppConfig.screenHeight > 1280 ? 200 : 100);
				if (TextUtils.isEmpty(picPath)) ToastUtils.getInstance().show("保存截图失败，请重新选择", 0);
				else {
					// lastPath is updated only after a successful save, so after a failure the
					// same picture can be chosen again.
					lastPath = path;
					overlayImage.setVisibility(View.INVISIBLE);
					previewImage.setImageBitmap(bmp);
				}
			} else {
				ToastUtils.getInstance().show("获取截图失败，请重新选择", 0);
			}
		}
	}
	
	public final boolean hasPicPath(){
		return !TextUtils.isEmpty(picPath);
	}
	
	public final String getPicPath(){
		return picPath;
	}
	
	/**
	 * A non-empty sampleUrl starts an asynchronous download whose result goes to loadCallback.
	 * Without one, the sample image is hidden and a "no sample" message is shown.
	 */
	public void setData(ChoicePicActivity activity,int requestCode,String sampleUrl){
		this.activity = activity;
		this.requestCode = requestCode;
		this.sampleUrl = sampleUrl;
		if(!TextUtils.isEmpty(sampleUrl)){
			statusText.setText("示例图加载中");
			TaskScheduler.getInstance().load(new DownloadRequest(sampleUrl, 1, 0, 0), loadCallback);
		}else{
			statusText.setText("暂无示例图");
			sampleImage.setVisibility(View.INVISIBLE);
		}
	}
}
