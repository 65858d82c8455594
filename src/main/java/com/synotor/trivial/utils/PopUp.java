/*
 * Shows one full-width modal PopupWindow at a time through static state. show inflates one of five
 * layouts chosen by type, replacing any popup already open. setMessage and the button setters then
 * look up views inside that layout, so they must be called after show. If displaying fails, later
 * attempts are scheduled every two seconds. hide dismisses the window and clears both the open
 * flags and the shared references.
 */
package com.synotor.trivial.utils;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synotor.trivial.R;
import com.synotor.trivial.classes.App;

public class PopUp {

	/**
	 * The shared layout and window describe the current popup only; every setter acts on whatever
	 * show inflated last.
	 */
	static View layout;
	static PopupWindow pw;
	static int type = PopUp.POPUP_ONE_BUTTON; 
	public static final int BUTTON_ONE = 1, BUTTON_TWO = 2, BUTTON_THREE = 3, BUTTON_FOUR = 4, BUTTON_FIVE = 5;
	public static final int POPUP_ONE_BUTTON = 1, POPUP_TWO_BUTTONS = 2, POPUP_THREE_BUTTONS = 3, POPUP_FOUR_BUTTONS = 4, POPUP_FIVE_BUTTONS = 5;
	/**
	 * Counts delayed display attempts; show resets it before the first retry.
	 */
	static int retry = 0;

	/**
	 * Set as soon as show builds the window, before it is actually displayed; cleared by hide or
	 * when retries run out.
	 */
	public static boolean isOpen = false;

	/**
	 * Show a PopUp
	 * @param ctx - Context
	 * @param nType - Type of Dialog (PopUp Layout)
	 */
	public static void show(Context ctx, int nType)
	{
		// Dismisses the previous popup first, so its listeners and layout are dropped.
		if(pw != null) hide();

		type = nType;
		
		// A type outside 1–5 inflates nothing new here.
		switch(type)
		{
		case POPUP_ONE_BUTTON: layout = View.inflate(ctx, R.layout.popup_um_botao, null); break;
		case POPUP_TWO_BUTTONS: layout = View.inflate(ctx, R.layout.popup_dois_botoes, null); break;
		case POPUP_THREE_BUTTONS: layout = View.inflate(ctx, R.layout.popup_tres_botoes, null); break;
		case POPUP_FOUR_BUTTONS: layout = View.inflate(ctx, R.layout.popup_quatro_botoes, null); break;
		case POPUP_FIVE_BUTTONS: layout = View.inflate(ctx, R.layout.popup_cinco_botoes, null); break;
		}

		// The context is cast to Activity, so callers must pass an Activity.
		Display display = ((Activity) ctx).getWindowManager().getDefaultDisplay();

		int width =  display.getWidth();

		// The window is as wide as the display, fills the parent's height and is focusable, so it
		// takes input while shown.
		pw = new PopupWindow(layout, width, LayoutParams.FILL_PARENT, true);

		isOpen = true;

		try {
			pw.showAtLocation(layout, Gravity.CENTER, 0, 0);
			pw.update();
			App.isPopUpShowing = true;
		} catch (Exception e) {
			// Trace: the first failure sets retry 0; retryShow raises it to 1, 2, 3 and 4 on
			// successive failures, giving four delayed attempts (about 8 seconds) before giving
			// up.
			retry = 0;
			retryShow();
		}

	}

	private static void retryShow() {
		retry++;
		// The Handler binds to the calling thread's looper, so retries run on the thread that
		// called show.
		android.os.Handler handler = new android.os.Handler();

		handler.postDelayed(new Runnable()
		{

			@Override
			public void run() 
			{

				try 
				{
					// A null window means hide ran in the meantime; this attempt does nothing and
					// no further retry is scheduled.
					if (pw != null)
					{
						pw.showAtLocation(layout, Gravity.CENTER, 0, 0);
						pw.update();
						App.isPopUpShowing = true;
					}

				} catch (Exception e) 
				{
					// When retry has reached 4, retrying stops and the popup is marked closed.
					if (retry < 4){
						retryShow();
					}
					else 
					{
						isOpen = false;
						return;
					}
				}
			}
		}, 2000);
	}


	/**
	 * Sets the Message of the PopUp
	 * @param message - Message of the PopUp
	 */
	public static void setMessage(String message)
	{
		((TextView)layout.findViewById(R.id.txt_pergunta)).setText(message);
	}

	/**
	 * Sets a Listener to the first Button
	 * @param listener - OnClickListener of the Button
	 */
	public static void setOnClickListener(OnClickListener listener)
	{
		// Same as passing BUTTON_ONE.
		setOnClickListener(listener, BUTTON_ONE);
	}

	/**
	 * Sets Button Text
	 * @param text - Text of the Button
	 * @param btn - Button that will receive the Text
	 */
	public static void setButtonText(String text, int btn)
	{
		// A button number outside 1–5 is ignored.
		switch(btn)
		{
		case BUTTON_ONE: ((Button)layout.findViewById(R.id.btn_acao1)).setText(text);
		break;
		case BUTTON_TWO: ((Button)layout.findViewById(R.id.btn_acao2)).setText(text);
		break;
		case BUTTON_THREE: ((Button)layout.findViewById(R.id.btn_acao3)).setText(text);
		break;
		case BUTTON_FOUR: ((Button)layout.findViewById(R.id.btn_acao4)).setText(text);
		break;
		case BUTTON_FIVE: ((Button)layout.findViewById(R.id.btn_acao5)).setText(text);
		break;
		}
	}

	public static void setButtonTextAndListener(String string, OnClickListener onClickListener, int btn) {
		setButtonText(string, btn);
		setOnClickListener(onClickListener, btn);
	}

	/**
	 * Sets a Listener to Optional Button
	 * @param listener - OnClickListener of the Button
	 * @param btn - Button that will receive the Listener (ONE to FIVE)
	 */
	public static void setOnClickListener(OnClickListener listener, int btn)
	{
		// A null listener leaves whatever listener the button already has.
		if (listener == null) return;
		
		switch(btn)
		{
		case BUTTON_ONE:
			((Button)layout.findViewById(R.id.btn_acao1)).setOnClickListener(listener);
			break;
		case BUTTON_TWO:
			((Button)layout.findViewById(R.id.btn_acao2)).setOnClickListener(listener);
			break;
		case BUTTON_THREE:
			((Button)layout.findViewById(R.id.btn_acao3)).setOnClickListener(listener);
			break;
		case BUTTON_FOUR:
			((Button)layout.findViewById(R.id.btn_acao4)).setOnClickListener(listener);
			break;
		case BUTTON_FIVE:
			((Button)layout.findViewById(R.id.btn_acao5)).setOnClickListener(listener);
			break;
		}
	}

	/**
	 * Destroys the PopUp
	 */
	public static void hide()
	{
		if(pw != null)
		{			
			try {
				pw.dismiss();

				// References are cleared only when dismiss succeeds.
				layout = null;
				pw = null;

			} catch (Exception e) {}
		}
		// Both flags are reset even when no window existed.
		isOpen = false;
		App.isPopUpShowing = false;
	}
}
