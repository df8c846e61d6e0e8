/*
 * Pairs an int status with a message text; there is no logic.
 */
package com.fc.seltetia.model;

public class tagGiveUpTaskData {
	public int status;
	public String msg;
}
