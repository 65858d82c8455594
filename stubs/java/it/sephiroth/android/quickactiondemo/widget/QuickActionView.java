// Stand-in for the QuickActionView widget (it.sephiroth.android.quickactiondemo), written from
// the app's calls: a small pop-up under an anchor view that shows an adapter's items on a
// rounded background and reports a tap on an item.
package it.sephiroth.android.quickactiondemo.widget;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

public class QuickActionView implements DialogInterface {

    private final View anchor;
    private ListAdapter adapter;
    private int numColumns = -1;
    private int backgroundColor = Color.DKGRAY;
    private float cornerRadius;
    private DialogInterface.OnClickListener clickListener;
    private PopupWindow popup;

    private QuickActionView(View anchor) {
        this.anchor = anchor;
    }

    public static QuickActionView Builder(View anchor) {
        return new QuickActionView(anchor);
    }

    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
    }

    /** Items per row; zero or less puts every item in one row. */
    public void setNumColumns(int numColumns) {
        this.numColumns = numColumns;
    }

    public void setBackgroundColorForView(int color, float cornerRadius) {
        this.backgroundColor = color;
        this.cornerRadius = cornerRadius;
    }

    /** Called with this pop-up and the position of the tapped item. */
    public void setOnClickListener(DialogInterface.OnClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Shows the pop-up centred under the anchor. Throws when the anchor is not in a window yet.
     */
    public void show() {
        if (anchor.getWindowToken() == null) {
            throw new IllegalStateException("The anchor view is not attached to a window");
        }
        LinearLayout content = new LinearLayout(anchor.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        background.setCornerRadius(cornerRadius);
        content.setBackground(background);
        int padding = Math.round(cornerRadius);
        content.setPadding(padding, padding, padding, padding);

        int count = adapter == null ? 0 : adapter.getCount();
        int perRow = numColumns > 0 ? numColumns : Math.max(count, 1);
        LinearLayout row = null;
        for (int i = 0; i < count; i++) {
            if (i % perRow == 0) {
                row = new LinearLayout(anchor.getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                content.addView(row);
            }
            View item = adapter.getView(i, null, row);
            final int position = i;
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onClick(QuickActionView.this, position);
                    }
                }
            });
            row.addView(item);
        }

        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(anchor, (anchor.getWidth() - content.getMeasuredWidth()) / 2, 0);
    }

    @Override
    public void dismiss() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    @Override
    public void cancel() {
        dismiss();
    }
}
