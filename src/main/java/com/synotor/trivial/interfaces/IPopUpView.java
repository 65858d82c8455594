/*
 * Contract for a pop-up view: it is given a delegate and can be shown and dismissed.
 */
package com.synotor.trivial.interfaces;

public interface IPopUpView {

	public void setDelegate(IPopUpDelegate delegate);
	
	public void show();
	
	public void dismiss();
}
