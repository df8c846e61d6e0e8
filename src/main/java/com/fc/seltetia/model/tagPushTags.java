/*
 * Wraps a single list of tag strings in TagList.
 */
package com.fc.seltetia.model;

import java.util.List;

public class tagPushTags
{
	public List<String> TagList;
}
