/*
 * Status, app id, type and message fields, all public and unchecked.
 */
package com.fc.seltetia.model;

public class tagGrabTaskData {
	public int status;
	public String appId;
	public int type;
	public String msg;

}
