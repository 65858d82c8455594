/*
 * Shows a full-screen popup for picking the game mode over the delegate's activity. Challenge mode
 * is always available. The classic mode reports "fun" only once InApp says it is purchased;
 * otherwise a tap starts a purchase with this popup as the listener, and onInAppComplete refreshes
 * the locked overlay. show() wires the clicks, refreshes the purchase state, shows the extra-time
 * button only when a rewarded video is ready, and displays or retries like the category popup.
 * dismiss clears the delegate and App.isPopUpShowing.
 */
package com.synotor.trivial.views.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.synotor.trivial.R;
import com.synotor.trivial.classes.App;
import com.synotor.trivial.interfaces.IPopUpDelegate;
import com.synotor.trivial.interfaces.IPopUpView;
import com.synotor.trivial.interfaces.OnInAppListener;
import com.synotor.trivial.utils.InApp;
import com.synotor.wmads.WMAdManager;
import com.synotor.wmads.networks.WMSuperAd;

public class PopUpGameModeView extends PopupWindow implements View.OnClickListener, IPopUpView, OnInAppListener {
	private IPopUpDelegate _delegate;
	/**
	 * Counts delayed show attempts; show resets it to 0 each time its first attempt fails.
	 */
	private int retry = 0;

	/**
	 * Only the delegate constructor sets this; other constructors need setDelegate before show()
	 * inflates the layout from the delegate's activity.
	 */
	private boolean _isInflated = false;

	public PopUpGameModeView() {
		super();
	}

	public PopUpGameModeView(Context context) {
		super(context);
	}

	public PopUpGameModeView(View contentView) {
		super(contentView);
	}

	public PopUpGameModeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PopUpGameModeView(int width, int height) {
		super(width, height);
	}

	public PopUpGameModeView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public PopUpGameModeView(View contentView, int width, int height) {
		super(contentView, width, height);
	}

	@SuppressLint("NewApi")
	public PopUpGameModeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public PopUpGameModeView(View contentView, int width, int height, boolean focusable) {
		super(contentView, width, height, focusable);
	}

	public PopUpGameModeView(Context context, int width, int height, boolean focusable) {
		super(View.inflate(context, R.layout.popup_modo_jogo, null), width, height, focusable);
	}

	public PopUpGameModeView(IPopUpDelegate delegate) {
		super(View.inflate(delegate.getContext(), R.layout.popup_modo_jogo, null), ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);

		this._delegate = delegate;

		inflate(false);
	}

	private void inflate(boolean setContentView) {
		if (!_isInflated) {
			if (setContentView) {
				setContentView(View.inflate(_delegate.getActivity(), R.layout.popup_modo_jogo, null));
			}

			setAnimationStyle(R.style.popup_animation_style);

			_isInflated = true;
		}
	}

	@Override
	public void setDelegate(IPopUpDelegate delegate) {
		this._delegate = delegate;
	}

	@Override
	public void show() {
		if (!_isInflated) {
			inflate(true);
		}

		setListener(R.id.btn_closePopUp);
		setListener(R.id.ll_modo_desafio);
		setListener(R.id.rl_modo_classico);
		setListener(R.id.ll_ExtraTimeButton);

		// These inner buttons are made non-clickable so they do not handle taps themselves; only
		// the views passed to setListener respond.
		getContentView().findViewById(R.id.btn_modo_desafio).setClickable(false);
		getContentView().findViewById(R.id.btn_modo_classico).setClickable(false);
		getContentView().findViewById(R.id.btn_desbloquear).setClickable(false);
		getContentView().findViewById(R.id.btn_bonus).setClickable(false);

		// Run on every show, so the lock overlay matches the current purchase state.
		checkInApps();

		getContentView().findViewById(R.id.icn_tick).setVisibility(View.INVISIBLE);
		// Ad availability is checked only here, at show time.
		getContentView().findViewById(R.id.ll_ExtraTimeButton)
				.setVisibility(WMAdManager.checkRewardVideoForZone(WMSuperAd.WMAdsLocation.VideoDefault) ? View.VISIBLE : View.GONE);

		try {
			showAtLocation(_delegate.getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
			update();
			App.isPopUpShowing = true;
		} catch (Exception e) {
			retry = 0;
			retryShow();
		}
	}

	// Tries again to show the popup every two seconds, up to four attempts
	private void retryShow() {
		retry += 1;
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				try {
					showAtLocation(_delegate.getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
					App.isPopUpShowing = true;
				} catch (Exception e) {
					if (retry < 4) {
						retryShow();
					}
				}
			}
		}, 2000);
	}

	@Override
	public void dismiss() {
		// Clearing the delegate makes later clicks no-ops, and the shared flag is reset before the
		// window closes.
		_delegate = null;
		App.isPopUpShowing = false;
		super.dismiss();
	}

	private void setListener(int resId) {
		View view = getContentView().findViewById(resId);
		if (view != null) {
			view.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		// The challenge click and unlisted ids keep this default and report "desafio".
		String gameMode = "desafio";

		switch (v.getId()) {
		case R.id.ll_modo_desafio:
			break;
		case R.id.rl_modo_classico:
			// Without the purchase, the purchase flow starts and the return reports nothing. After
			// onInAppComplete hides the overlay, a second tap reports "fun".
			if (!InApp.hasInAppModoJogo()) {
				InApp.beginPurchase(this, App.getMyString(R.string.in_app_modo_jogo_fun));
				return;
			} else {
				gameMode = "fun";
			}
			break;
		case R.id.ll_ExtraTimeButton:
			// The extra-time button is registered but its tap does nothing here.
			return;
		case R.id.btn_closePopUp:
			if (_delegate != null) {
				_delegate.onCloseButton();
				dismiss();
			}
			return;
		}

		if (_delegate != null) {
			_delegate.onOptionChoosen(gameMode, "popup_game_mode");
		}
	}

	/**
	 * Forwards to the delegate so the OnInAppListener side gets the hosting activity and context.
	 */
	@Override
	public Activity getActivity() {
		return _delegate.getActivity();
	}

	@Override
	public Context getContext() {
		return _delegate.getContext();
	}

	@Override
	public void onInAppComplete(boolean sucesso) {
		checkInApps();
	}

	private void checkInApps() {
		// When the mode is owned, both the dimming overlay and the unlock button are hidden;
		// otherwise both are shown.
		boolean hasRelaxMode = InApp.hasInAppModoJogo();

		getContentView().findViewById(R.id.view_bg_modo_classico).setVisibility(hasRelaxMode ? View.GONE : View.VISIBLE);
		getContentView().findViewById(R.id.rl_btnDesbloquear)
				.setVisibility(hasRelaxMode ? View.GONE : View.VISIBLE);
	}
}
