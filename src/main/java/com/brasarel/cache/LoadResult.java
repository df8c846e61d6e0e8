/*
 * Carries one outcome of a load to callbacks, selected by type: a bitmap, a download percentage or
 * an error code.
 */
package com.brasarel.cache;

import android.graphics.Bitmap;

public class LoadResult {

	public Bitmap bitmap;
	public int errorCode;
	public int type, progress;

	// type 2 carries a progress percentage, other types an error code
	public LoadResult(int type, int value) {
		this.type = type;
		if (type == 2) {
			this.progress = value;
		}
		else
			this.errorCode = value;
	}

	public LoadResult(int type, Bitmap bitmap) {
		this.type = type;
		this.bitmap = bitmap;
	}
}
