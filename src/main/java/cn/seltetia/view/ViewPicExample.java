/*
 * A full-screen overlay that shows a sample picture, its description and a close button. The
 * constructor adds the overlay to the activity's content. It then sizes the image to fit the
 * screen while keeping the picture's aspect ratio, and starts an asynchronous download that
 * loadCallback receives. show makes the overlay visible. dismiss plays the scale_miss animation
 * through setMiss, and isDismissing keeps that animation from being started twice.
 */
package cn.seltetia.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.seltetia.R;
import cn.seltetia.base.ZKBaseActivity;
import cn.seltetia.config.AppConfig;
import cn.seltetia.model.tagPic;
import com.brasarel.image.DownloadListener;
import com.brasarel.image.DownloadRequest;
import com.brasarel.image.TaskScheduler;
import com.brasarel.util.Logger;

/**
 * 示例图
 */
public class ViewPicExample extends RelativeLayout{
	
	private ZKBaseActivity activity;
	private tagPic picInfo;
	ImageView picImage;
	private TextView closeButton;
	TextView descText;
	DownloadListener loadCallback = new PicExampleLoadCallback(this);
	private boolean isDismissing;
	
	public ViewPicExample(ZKBaseActivity activity,tagPic picInfo) {
		super(activity);
		this.activity = activity;
		this.picInfo = picInfo;
		View view = LayoutInflater.from(this.activity).inflate(R.layout.layout_pic_example, this);
		picImage = (ImageView)view.findViewById(R.id.picImage);
		closeButton = (TextView)view.findViewById(R.id.closeButton);
		descText = (TextView)view.findViewById(R.id.sampleDesc);
		((RelativeLayout)view.findViewById(R.id.pageLoading)).setOnTouchListener(new PicExampleTouchListener(this));
		LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
		// Adding the view here means that creating an instance already puts the overlay on screen.
		this.activity.addContentView(view, lp);
		
		closeButton.setOnClickListener(new PicExampleCloseListener(this));
		
		// 确定图片尺寸
		int po_w = picInfo.Width;
		int po_h = picInfo.High;
		int bo_w = AppConfig.screenWidth;
		int bo_h = AppConfig.screenHeight;
		int newH = bo_h;
		int newW = bo_w;
		// Compares height-to-width ratios. If the screen is relatively taller than the picture,
		// the width fills the screen and the height is scaled; otherwise the height fills the
		// screen. For example, a 1080x1920 screen with an 800x600 picture gives 1.78 > 0.75, so
		// the image is 1080 wide and 1080/800*600 = 810 high.
		if(bo_h*1.0/bo_w>po_h*1.0/po_w){//以宽为基准
			newH = (int)(bo_w*1.0/po_w*po_h);
		}else{
			newW = (int)(bo_h*1.0/po_h*po_w);
		}
		Logger.debug("tag", "newH===" + newH + "----newW==" + newW);
		RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams)picImage.getLayoutParams();
		rllp.height = newH;
		rllp.width = newW;
		picImage.setLayoutParams(rllp);
		
		TaskScheduler.getInstance().load(new DownloadRequest(picInfo.Src, 1, 0, 0), loadCallback);
	}

	public final void show(){
		isDismissing=false;
		setVisibility(View.VISIBLE);
	}
	
	/**
	 * Returns true only when the overlay was visible and the dismiss animation was requested; a
	 * hidden overlay returns false and nothing happens.
	 */
	public final boolean dismiss(){
		boolean isSuccess = false;
		if(getVisibility() == View.VISIBLE) {
			setMiss();
			isSuccess = true;
		}
		return isSuccess;
	}
	
	public void setMiss(){
		// Guards against a second animation while one is running; the flag is cleared again only
		// by show.
		if(!isDismissing){
			isDismissing = true;
			Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.scale_miss);
			animation.setAnimationListener(new PicExampleMissListener(this));
			startAnimation(animation);
		}
	}
}
