/*
 * Shows a full-screen, focusable popup of category buttons over the delegate's activity. show()
 * registers the click handler on each button, waits for the first layout to resize the last row
 * and shrink an overflowing label, can hide the aggregated cell, and then displays the popup
 * centered, retrying on a delay if that fails. A click becomes a Stats category constant that is
 * passed to the delegate as a decimal string. The close button tells the delegate and then
 * dismisses, and dismiss clears both the delegate and the shared App.isPopUpShowing flag.
 */
package com.synotor.trivial.views.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.crashlytics.android.Crashlytics;
import com.synotor.trivial.R;
import com.synotor.trivial.classes.App;
import com.synotor.trivial.interfaces.IPopUpDelegate;
import com.synotor.trivial.interfaces.IPopUpView;
import com.synotor.trivial.utils.Stats;
import com.synotor.trivial.views.extended.AutoResizeTextView;

import java.util.Locale;

public class PopUpCategoryView extends PopupWindow implements View.OnClickListener, IPopUpView {
	/**
	 * Supplies the context and activity and receives the choices; dismiss sets it to null, so
	 * later clicks are ignored.
	 */
	private IPopUpDelegate _delegate;
	/**
	 * Counts delayed show attempts; show resets it to 0 each time its first attempt fails.
	 */
	private int retry = 0;

	/**
	 * Only the delegate constructor sets this to true. With any other constructor, show() inflates
	 * the layout from the delegate's activity, so setDelegate must be called first.
	 */
	private boolean _isInflated = false;
	/**
	 * When false, show() hides the aggregated category cell.
	 */
	private boolean _showAllOptions = true;

	public PopUpCategoryView() {
		super();
	}

	public PopUpCategoryView(Context context) {
		super(context);
	}

	public PopUpCategoryView(View contentView) {
		super(contentView);
	}

	public PopUpCategoryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PopUpCategoryView(int width, int height) {
		super(width, height);
	}

	public PopUpCategoryView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public PopUpCategoryView(View contentView, int width, int height) {
		super(contentView, width, height);
	}

	@SuppressLint("NewApi")
	public PopUpCategoryView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public PopUpCategoryView(View contentView, int width, int height, boolean focusable) {
		super(contentView, width, height, focusable);
	}

	public PopUpCategoryView(Context context, int width, int height, boolean focusable) {
		super(View.inflate(context, R.layout.activity_categorias, null), width, height, focusable);
	}

	public PopUpCategoryView(IPopUpDelegate delegate, boolean showAllOptions) {
		super(View.inflate(delegate.getContext(), R.layout.activity_categorias, null), ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);

		// Called before the delegate is assigned, which works because the false path never touches
		// _delegate.
		inflate(false);

		this._delegate = delegate;
		this._showAllOptions = showAllOptions;
	}

	/**
	 * Runs its body at most once and then sets _isInflated. With true it replaces the content view
	 * with a newly inflated category layout, and in both cases it applies the popup animation
	 * style.
	 */
	private void inflate(boolean setContentView) {
		if (!_isInflated) {
			if (setContentView) {
				setContentView(View.inflate(_delegate.getActivity(), R.layout.activity_categorias, null));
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

		// A logging failure is swallowed so it cannot stop the popup from showing.
		try {
			Crashlytics.log(getClass().getSimpleName());
		} catch (Exception e) {
		}

		// setListener skips ids that are not in the layout, so a layout without one of these
		// buttons still works.
		setListener(R.id.btn_categoriaAcumulado);
		setListener(R.id.btn_categoriaArteLiteratura);
		setListener(R.id.btn_categoriaCienciaNatureza);
		setListener(R.id.btn_categoriaDesportoLazer);
		setListener(R.id.btn_categoriaEntretenimento);
		setListener(R.id.btn_categoriaGeografia);
		setListener(R.id.btn_categoriaHistoria);
		setListener(R.id.btn_categoriaTodas);
		setListener(R.id.btn_closePopUp);

		// Cell sizes are only known after layout, because getWidth returns 0 before that. The
		// listener removes itself first so the resize runs once per show.
		getContentView().findViewById(R.id.btn_categoriaAcumulado).getViewTreeObserver()
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						getContentView().findViewById(R.id.btn_categoriaAcumulado).getViewTreeObserver()
								.removeOnGlobalLayoutListener(this);
						centerLastLine();
					}
				});

		if (!_showAllOptions) {
			getContentView().findViewById(R.id.ll_cat_acumulado).setVisibility(View.GONE);
		}

		try {
			// If showing fails, for example because the activity window is not ready yet, the
			// delayed retry path takes over. That path does not call update().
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
		// Trace: the first show fails, so retry becomes 1 and an attempt is posted; each failure
		// with retry below 4 posts another. The attempts made with retry at 1, 2, 3 and 4 cover 8
		// seconds, and a failure at 4 stops the retries. new Handler() binds to the calling
		// thread's looper.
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
		// Clearing the delegate first makes any late onClick a no-op, and the shared flag is reset
		// before the window closes.
		_delegate = null;
		App.isPopUpShowing = false;
		super.dismiss();
	}

	// Sizes the last row's cells like the other category cells
	private void centerLastLine() {
		try {
			// The art and literature cell is the reference size. The casts assume LinearLayout
			// parents, and any exception here is logged instead of being thrown.
			View baseView = getContentView().findViewById(R.id.ll_cat_arte_literatura);
			View viewAcumulado = getContentView().findViewById(R.id.ll_cat_acumulado);
			View viewTodas = getContentView().findViewById(R.id.ll_cat_todas);

			LinearLayout.LayoutParams paramsAcumulado = (LinearLayout.LayoutParams) viewAcumulado.getLayoutParams();
			paramsAcumulado.width = baseView.getWidth();
			paramsAcumulado.height = baseView.getHeight();

			viewAcumulado.setLayoutParams(paramsAcumulado);

			LinearLayout.LayoutParams paramsTodas = (LinearLayout.LayoutParams) viewTodas.getLayoutParams();
			paramsTodas.width = baseView.getWidth();
			paramsTodas.height = baseView.getHeight();

			viewTodas.setLayoutParams(paramsTodas);

			final AutoResizeTextView txt = (AutoResizeTextView) getContentView().findViewById(
					R.id.txt_categoriaEntretenimento);
			checkEllipsis(txt);
		} catch (Exception e) {
			Crashlytics.log(e.getMessage());
		}
	}

	// Shrinks the text step by step until it is no longer ellipsized
	private void checkEllipsis(final AutoResizeTextView txt) {
		if (txt != null) {
			txt.post(new Runnable() {
				@Override
				public void run() {
					try {
						if (txt.getLayout().getEllipsisCount(0) > 0) {
							txt.setText(txt.getText().toString().toUpperCase(Locale.ENGLISH));
							txt.setMinTextSize(1);
							txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, txt.getTextSize() - 1);
							txt.invalidate();
							checkEllipsis(txt);
						}
					} catch (Exception e) {
					}
				}
			});
		}
	}

	private void setListener(int resId) {
		View view = getContentView().findViewById(resId);
		if (view != null) {
			view.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		// Ids not listed below, and the aggregated button, both report the aggregated category.
		int category = Stats.CATEGORY_AGGREGATED;

		switch (v.getId()) {
		case R.id.btn_categoriaGeografia:
			category = Stats.CATEGORY_GEOGRAPHY;
			break;
		case R.id.btn_categoriaEntretenimento:
			category = Stats.CATEGORY_ENTERTAINMENT;
			break;
		case R.id.btn_categoriaHistoria:
			category = Stats.CATEGORY_HISTORY;
			break;
		case R.id.btn_categoriaArteLiteratura:
			category = Stats.CATEGORY_ART_AND_LITERATURE;
			break;
		case R.id.btn_categoriaCienciaNatureza:
			category = Stats.CATEGORY_SCIENTE_AND_NATURE;
			break;
		case R.id.btn_categoriaDesportoLazer:
			category = Stats.CATEGORY_SPORTS_AND_LEISURE;
			break;
		case R.id.btn_categoriaAcumulado:
			category = Stats.CATEGORY_AGGREGATED;
			break;
		case R.id.btn_categoriaTodas:
			category = Stats.CATEGORY_ALL;
			break;
		case R.id.btn_closePopUp:
			// The close button only acts while a delegate is attached, and the return skips
			// onOptionChoosen.
			if (_delegate != null) {
				_delegate.onCloseButton();
				dismiss();
			}
			return;
		default:
			break;
		}

		if (_delegate != null) {
			// The category goes out as a decimal string, tagged with this popup's name.
			_delegate.onOptionChoosen("" + category, "popup_category");
		}
	}
}
