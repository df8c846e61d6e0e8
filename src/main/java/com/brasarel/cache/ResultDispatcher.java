package com.brasarel.cache;

/**
 * 结果返回时的回调处理线程
 */

public class ResultDispatcher implements Runnable{

	private ImageRequest view;
	private LoadResult progress;
	private LoadCallback callback;

	public ResultDispatcher(ImageRequest view,LoadResult progress,LoadCallback callback){
		this.view = view;
		this.progress = progress;
		this.callback = callback;
	}
	
	@Override
	public void run() {
		// Type 1 delivers the bitmap, 2 the progress as state, and 3 the error code. Any other
		// type, or a null callback, does nothing.
		if(callback != null){
			switch (progress.type) {
			case 1:
				callback.onImageLoaded(this.view, progress.bitmap);
				break;
			case 2:
				callback.onStateChanged(this.view, progress.progress);
				break;
			case 3:
				callback.onProgressChanged(this.view, progress.errorCode);
			}
		}
	}

}
