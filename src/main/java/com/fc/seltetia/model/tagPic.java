/*
 * Picture source text with int height and width, both zero until set.
 */
package com.fc.seltetia.model;

public class tagPic {
	public int High;
	public int Width;
    public String Src;
}
