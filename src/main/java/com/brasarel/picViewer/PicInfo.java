package com.brasarel.picViewer;

/**
 * 一张可查看的图片: its url and its size in pixels (used to fit it to the screen).
 */
public class PicInfo {

	public String url;
	public int width;
	public int height;
}
