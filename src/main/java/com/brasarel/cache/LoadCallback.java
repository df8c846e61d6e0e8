package com.brasarel.cache;

import android.graphics.Bitmap;

/**
 * ResultDispatcher picks which method to call from LoadResult.type.
 */
public interface LoadCallback {
	/**
	 * 下载进度改变时的回调: the percentage downloaded
	 */
	void onLoadProgress(ImageRequest request, int percent);
	
	/**
	 * 加载完成时的回调
	 */
	void onImageLoaded(ImageRequest request,Bitmap bitmap);
	
	/**
	 * 加载失败时被调用: 1 no url, 2 download failed, 3 not a picture
	 */
	void onLoadFailed(ImageRequest request, int errorCode);
}
