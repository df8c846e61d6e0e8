package com.brasarel.cache;

import android.graphics.Bitmap;

/**
 * ResultDispatcher picks which method to call from LoadResult.type.
 */
public interface LoadCallback {
	/**
	 * 当改变状态时的回调
	 */
	void onStateChanged(ImageRequest request, int state);
	
	/**
	 * 加载完成时的回调
	 */
	void onImageLoaded(ImageRequest request,Bitmap bitmap);
	
	/**
	 * 进度改变时被调用
	 */
	void onProgressChanged(ImageRequest request, int progress);
}
