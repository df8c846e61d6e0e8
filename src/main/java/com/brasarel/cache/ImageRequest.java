package com.brasarel.cache;

/**
 * 一次图片加载的请求: the url, the row or kind it is for, and where the result is cached.
 */
public class ImageRequest {

	public String url;
	// the list row the image belongs to, checked again when the result arrives
	public int position;
	// the caller's kind of image
	public int type;
	// 0: disk and memory, 1: disk only, 2: memory only
	public int cachePolicy;
	public int tag;

	public ImageRequest(String url, int position, int type, int cachePolicy, int tag) {
		this.url = url;
		this.position = position;
		this.type = type;
		this.cachePolicy = cachePolicy;
		this.tag = tag;
	}
}
