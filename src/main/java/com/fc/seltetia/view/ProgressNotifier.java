package com.fc.seltetia.view;

public class ProgressNotifier {
	
	/**
	 * Ignores percent. Subclasses may override this to react.
	 */
	public void notifyProgress(int percent){}

}
