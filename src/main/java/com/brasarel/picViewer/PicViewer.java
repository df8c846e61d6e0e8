package com.brasarel.picViewer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.brasarel.cache.ImageLoader;
import com.brasarel.cache.ImageRequest;
import com.brasarel.cache.LoadCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * 全屏图片查看器: a black overlay over the activity with one page per picture, swiped left and
 * right, and the page number at the bottom. Each picture is fitted into the screen box keeping its
 * ratio. A tap on a picture, or back (through handleBackKey), hides the viewer; show() opens it
 * again at a page.
 */
public class PicViewer {

	private Activity activity;
	private List<PicInfo> pics;
	private int screenWidth;
	private int screenHeight;
	private FrameLayout rootView;
	private ViewPager viewPager;
	private TextView indexText;

	public PicViewer(Activity activity, List<PicInfo> pics, int index, int screenWidth, int screenHeight) {
		this.activity = activity;
		this.pics = pics;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		initViews(index);
	}

	private void initViews(int index) {
		rootView = new FrameLayout(activity);
		rootView.setBackgroundColor(Color.BLACK);
		rootView.setClickable(true);// 拦截掉下层的touch事件

		List<View> pages = new ArrayList<View>();
		for (int i = 0; i < pics.size(); i++) {
			pages.add(createPage(i, pics.get(i)));
		}
		viewPager = new ViewPager(activity);
		viewPager.setAdapter(new ViewPagerAdapter(pages));
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndex(position);
			}
		});
		rootView.addView(viewPager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		indexText = new TextView(activity);
		indexText.setTextColor(Color.WHITE);
		indexText.setPadding(0, 0, 0, 40);
		rootView.addView(indexText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

		rootView.setVisibility(View.GONE);
		activity.addContentView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		viewPager.setCurrentItem(index, false);
		showIndex(index);
	}

	private View createPage(int position, PicInfo pic) {
		FrameLayout page = new FrameLayout(activity);
		final ImageView image = new ImageView(activity);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		int[] size = fitSize(pic.width, pic.height);
		page.addView(image, new FrameLayout.LayoutParams(size[0], size[1], Gravity.CENTER));
		page.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		ImageLoader.getInstance().load(new ImageRequest(pic.url, position, 0, 0, 0), new LoadCallback() {
			@Override
			public void onLoadProgress(ImageRequest request, int percent) {
			}

			@Override
			public void onImageLoaded(ImageRequest request, Bitmap bitmap) {
				image.setImageBitmap(bitmap);
			}

			@Override
			public void onLoadFailed(ImageRequest request, int errorCode) {
			}
		});
		return page;
	}

	// 按屏幕宽高等比缩放图片，没有尺寸时铺满
	private int[] fitSize(int width, int height) {
		if (width <= 0 || height <= 0 || screenWidth <= 0 || screenHeight <= 0) {
			return new int[] { ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT };
		}
		if ((double) screenHeight / screenWidth > (double) height / width) {
			// 以宽为基准
			return new int[] { screenWidth, (int) ((double) height * screenWidth / width) };
		}
		// 以高为基准
		return new int[] { (int) ((double) width * screenHeight / height), screenHeight };
	}

	private void showIndex(int position) {
		indexText.setText((position + 1) + "/" + pics.size());
	}

	/**
	 * 显示查看器，停在第index张
	 */
	public void show(int index) {
		viewPager.setCurrentItem(index, false);
		showIndex(index);
		rootView.setVisibility(View.VISIBLE);
	}

	private void hide() {
		rootView.setVisibility(View.GONE);
	}

	/**
	 * 返回键：查看器显示时关闭它并返回true，否则返回false
	 */
	public boolean handleBackKey() {
		if (rootView.getVisibility() == View.VISIBLE) {
			hide();
			return true;
		}
		return false;
	}
}
