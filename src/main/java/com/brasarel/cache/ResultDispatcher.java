package com.brasarel.cache;

/**
 * 结果返回时的回调处理线程
 */

public class ResultDispatcher implements Runnable{

	private ImageRequest request;
	private LoadResult result;
	private LoadCallback callback;

	public ResultDispatcher(ImageRequest request,LoadResult result,LoadCallback callback){
		this.request = request;
		this.result = result;
		this.callback = callback;
	}
	
	@Override
	public void run() {
		// Type 1 delivers the bitmap, 2 the progress, and 3 the error code. Any other
		// type, or a null callback, does nothing.
		if(callback != null){
			switch (result.type) {
			case 1:
				callback.onImageLoaded(this.request, result.bitmap);
				break;
			case 2:
				callback.onLoadProgress(this.request, result.progress);
				break;
			case 3:
				callback.onLoadFailed(this.request, result.errorCode);
			}
		}
	}

}
