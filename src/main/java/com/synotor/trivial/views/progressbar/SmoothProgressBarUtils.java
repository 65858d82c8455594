/*
 * Builds a ShapeDrawable that draws the given colours through ColorsShape at the given stroke
 * width, for use with the smooth progress bar. It returns null for a null or empty array, so
 * callers must handle null.
 */
package com.synotor.trivial.views.progressbar;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;

import fr.castorflex.android.smoothprogressbar.ColorsShape;

public final class SmoothProgressBarUtils {
    private SmoothProgressBarUtils() {
    }

    public static Drawable generateDrawableWithColors(int[] colors, float strokeWidth) {
        if (colors != null && colors.length != 0) {
            ShapeDrawable shapeDrawable = new ShapeDrawable(new ColorsShape(strokeWidth, colors));
            return shapeDrawable;
        } else {
            return null;
        }
    }
}
