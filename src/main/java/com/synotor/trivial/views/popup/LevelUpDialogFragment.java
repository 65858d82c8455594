/*
 * Shows a title-less dialog announcing that a category has levelled up. The caller must call
 * setCurrentCategory before the view is built, because onCreateView reads that category to pick
 * the badge background, the category title and the level text from GameManager and Stats. The only
 * action is the close button, which dismisses the dialog.
 */
package com.synotor.trivial.views.popup;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synotor.trivial.R;
import com.synotor.trivial.classes.App;
import com.synotor.trivial.utils.GameManager;
import com.synotor.trivial.utils.Stats;

import java.util.Locale;

public class LevelUpDialogFragment extends DialogFragment implements View.OnClickListener {
	/**
	 * Static, so every instance of this fragment shares the value; the last setCurrentCategory
	 * call before onCreateView decides what any instance shows.
	 */
	private static int _currentCategory;

	public void setCurrentCategory(int currentCategory) {
		_currentCategory = currentCategory;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.customDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.popup_level_up, container, false);
		rootView.findViewById(R.id.btn_closePopUp).setOnClickListener(this);

		View btn_levelup = rootView.findViewById(R.id.btn_levelup);
		// The badge only displays the category background and must not react to taps.
		btn_levelup.setClickable(false);
		btn_levelup.setBackgroundResource(GameManager.getBackgroundForCategory(_currentCategory));

		((TextView) rootView.findViewById(R.id.txt_currentCategory)).setText(GameManager
				.getTitleForCategory(_currentCategory));
		String level = App.getMyString(R.string.titulo_nivel);
		// The level label is lowercased with a fixed English locale so the result does not change
		// with the device language, then joined with a space and the current level for this
		// category from Stats.
		level = level.toLowerCase(Locale.ENGLISH);
		level = level.substring(0, 1).toLowerCase(Locale.ENGLISH) + level.substring(1);
		((TextView) rootView.findViewById(R.id.txt_level)).setText(level + " "
				+ Stats.getCurrentLevel(_currentCategory));

		return rootView;
	}

	@Override
	public void onClick(View view) {
		// Only the close button is registered in onCreateView, so other ids fall to the default
		// branch and do nothing.
		switch (view.getId()) {
		case R.id.btn_closePopUp:
			dismiss();
			break;
		default:
			break;
		}
	}
}
