/*
 * Plain holder of a task id and four int fields, with no logic.
 */
package com.fc.seltetia.model;

public class tagDoingTask {
	public String id;
	public int type;
	public int AppMarketType;
	public int jttype;
	public int JTNum;
}
