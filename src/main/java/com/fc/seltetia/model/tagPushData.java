/*
 * Two string fields, IDPush and PushType; the type is text, not an int.
 */
package com.fc.seltetia.model;

public class tagPushData {
	public String IDPush;
	public String PushType;
}
