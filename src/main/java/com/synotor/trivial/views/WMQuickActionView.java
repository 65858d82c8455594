/*
 * Shows a one-time hint popup next to a given view, colored for a game category, and records in
 * the app database that it was shown, so later calls for the same database field do nothing. All
 * state is static, so only one popup exists at a time, and each new request first dismisses the
 * current one. If showing throws, it retries on a 100 ms timer a bounded number of times.
 */
package com.synotor.trivial.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.synotor.trivial.R;
import com.synotor.trivial.classes.App;
import com.synotor.trivial.utils.GameManager;
import com.synotor.trivial.utils.Stats;
import com.synotor.trivial.utils.Utils;

import it.sephiroth.android.quickactiondemo.widget.QuickActionView;

import java.util.ArrayList;
import java.util.List;

public class WMQuickActionView {

    /**
     * Static request state read by retryShow and by the adapter's constructor and getView, so it
     * must be set before the popup is built.
     */
    private static QuickActionView _quickActionView;
    private static int _currentCategory = Stats.CATEGORY_AGGREGATED;
    @LayoutRes
    private static int _layoutId;
    @StringRes
    private static int _stringId;
    private static int _counter = 0;
    private static Activity _activity = null;
    private static View _view = null;

    public static void showQuickActionForView(
            final Activity activity,
            final View v,
            final int category,
            final String dbField,
            @LayoutRes final int layoutId,
            @StringRes final int stringId) {

        hideQuickAction();

        final String valueInDb = App.DB().getValue(dbField);

        // The marker is written after the first attempt whether or not the popup appeared, so a
        // field is hinted at most once.
        if (!valueInDb.equals("sim")) {

            _currentCategory = category;
            _counter = 0;
            _activity = activity;
            _view = v;
            _layoutId = layoutId;
            _stringId = stringId;

            retryShow();

            App.DB().insertValue("sim", dbField);
        }
    }

    private static void retryShow() {

        // _counter is reset to 0 per request and checked before it is incremented, so up to six
        // attempts are made, for counter values 0 through 5.
        if (_counter <= 5) {

            _counter++;

            if (_view != null && _activity != null) {
                _quickActionView = QuickActionView.Builder(_view);
                _quickActionView.setAdapter(new QuickActionCustomAdapter(_activity));
                _quickActionView.setNumColumns(GridView.AUTO_FIT);
                _quickActionView.setBackgroundColorForView(GameManager.getBackgroundColorForCategory(_currentCategory), Utils.DpToPx(5));
                _quickActionView.setOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        hideQuickAction();
                    }
                });

                try {
                    if (_quickActionView != null) {
                        _quickActionView.show();
                    }
                } catch (Exception ee) {

                    // The Handler binds to the calling thread's looper, so the retry runs on that
                    // thread; it stops once hideQuickAction has cleared _activity.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (_activity != null) {
                                retryShow();
                            }
                        }
                    }, 100);
                }
            }
        }
    }

    /**
     * Does nothing when no popup exists; a failing dismiss is logged and the references are still
     * cleared.
     */
    public static void hideQuickAction() {
        if (_quickActionView != null) {

            try {
                _quickActionView.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            _quickActionView = null;
            _activity = null;
            _view = null;
        }
    }

    /**
     * Grid adapter with a single cell. Its one item is the category background, but getView
     * ignores it and inflates the static layout with the static string as title, so both must be
     * set before the popup is shown.
     */
    static class QuickActionCustomAdapter extends BaseAdapter {

        List<Integer> mItems;
        LayoutInflater mLayoutInflater;

        public QuickActionCustomAdapter(Context context) {
            super();
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            mItems = new ArrayList<Integer>();
            mItems.add(GameManager.getBackgroundForCategory(_currentCategory));
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = mLayoutInflater.inflate(_layoutId, parent, false);
            ((TextView) v.findViewById(R.id.title)).setText(_stringId);
            return v;
        }
    }
}
