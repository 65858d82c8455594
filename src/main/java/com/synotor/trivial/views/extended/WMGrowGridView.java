package com.synotor.trivial.views.extended;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * GridView that sizes itself to the full height of all its rows instead of a scrolling height.
 */
public class WMGrowGridView extends GridView {

    @SuppressLint("NewApi")
    public WMGrowGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public WMGrowGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WMGrowGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WMGrowGridView(Context context) {
        super(context);
    }


    /**
     * Row height estimate in px; 0 turns off row-based sizing. It is recomputed from laid-out
     * children.
     */
    public int rowHeight = 0;


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Calculate entire height by providing a very large height hint.
        // But do not use the highest 2 bits of this integer; those are
        // reserved for the MeasureSpec mode.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 7, MeasureSpec.AT_MOST);

        if (rowHeight > 0 && getColumnWidth() > 0 && getNumColumns() > 0 && this.getAdapter() != null && getAdapter().getCount() > 0) {

            // Rounds up: 7 items in 3 columns give 3 rows, so a rowHeight of 100 gives 300.
            int rowCount = (int) Math.ceil(((double) getAdapter().getCount()) / getNumColumns());
            int totalHeight = rowHeight * rowCount;

            Log.e("Grid", "RowHeight: " + rowHeight);
            Log.e("Grid", "NumColumn: " + getNumColumns());
            Log.e("Grid", "NumItems: " + getAdapter().getCount());
            Log.e("Grid", "Height: " + totalHeight);

            if (getChildAt(0) != null) {
                // height is the lowest bottom among the children of the last row
                totalHeight = 0;
                // Only the last getNumColumns() children are scanned, the last row present.
                int i = getChildCount() - 1;
                for (; i >= 0; i--) {
                    if (i > getChildCount() - 1 - getNumColumns()) {
                        if (getChildAt(i).getBottom() > totalHeight) {
                            totalHeight = getChildAt(i).getBottom();
                        }
                    } else {
                        break;
                    }
                }

                // For example, a lowest bottom of 290 over 3 rows gives a rowHeight of 96 for the
                // next pass.
                rowHeight = totalHeight / rowCount;
                Log.e("Grid", "Height2: " + totalHeight);
            } else if (wfit == null) {
                // measure again once children have been added
                wfit = new WaitForItTask();
                wfit.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            expandSpec = MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, expandSpec);

        ViewGroup.LayoutParams params = getLayoutParams();
        // Pins the layout params to the measured height.
        params.height = getMeasuredHeight();
    }

    WaitForItTask wfit;

    /**
     * Polls every 100 ms off the UI thread until a first child exists or the grid leaves its
     * window, then requests layout on the UI thread.
     */
    private class WaitForItTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            synchronized (this) {
                while (getChildAt(0) == null && isAttachedToWindow()) {
                    try {
                        wait(100);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            wfit = null;
            requestLayout();
        }

    }
}
