/*
 * Delegate for a pop-up. It receives the close event and the chosen option along with a
 * confirmation tag, and it exposes a Context and an Activity.
 */
package com.synotor.trivial.interfaces;

import android.app.Activity;
import android.content.Context;

public interface IPopUpDelegate {

	public void onCloseButton();
	
	public Context getContext();
	public Activity getActivity();
	
	public void onOptionChoosen(String choosenOption, String tagConfirm);
}
