package com.synotor.trivial.views.extended;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Text that shrinks to fit its bounds, down to the size given to setMinTextSize. It is an
 * AutoResizeButton, which already holds the size search and is built with no button style, so it
 * shows as plain text in the app font.
 */
public class AutoResizeTextView extends AutoResizeButton {

    public AutoResizeTextView(Context context) {
        super(context);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
