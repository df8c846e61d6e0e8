/*
 * Pairs a JTNum count and a total kept as text with a list of logo strings.
 */
package com.fc.seltetia.model;

import java.util.ArrayList;

public class tagDownPicTaskData {
	public int JTNum;
	public String GoldSum;   //任务总金额
	public ArrayList<String> LogoList;   
}
