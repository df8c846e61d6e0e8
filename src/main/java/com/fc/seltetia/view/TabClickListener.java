/*
 * Tab click callback; an instance used unchanged reacts to no tab.
 */
package com.fc.seltetia.view;

public class TabClickListener {
	
	/**
	 * Ignores index. Subclasses may override this to react.
	 */
	public void onTabClick(int index){}

}
