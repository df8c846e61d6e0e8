/*
 * Share settings: id, title, content, image, two links and an int type.
 */
package com.fc.seltetia.model;

public class tagShareData
{
	public String share_id;
	public String title;
	public String content;
	public String shareImg;
	public String shareUri; //分享链接
	public String returnUri; //返回链接
	public int type;  //分享类型
}
