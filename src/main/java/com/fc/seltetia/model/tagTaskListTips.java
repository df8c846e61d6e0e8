/*
 * A long Time and an int array ListNum; the array is null until set.
 */
package com.fc.seltetia.model;

public class tagTaskListTips
{
	public long Time;
	public int[] ListNum;
}
