/*
 * Loads Muli typefaces from assets by style number and caches each by that number, so each number
 * creates its Typeface only once per process.
 */
package com.synotor.trivial.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class FontManager {
    private static HashMap<Integer, Typeface> _fontCache = new HashMap<>();

    public static Typeface getFontUrl(Context context) {
        return getFontUrl(context, 0);
    }
    /**
     * 1 selects bold and 2 selects italic; 0 and any other number select regular, but each
     * distinct number gets its own cache entry.
     */
    public static Typeface getFontUrl(Context context, int num) {
        Typeface font = _fontCache.get(num);
        if (font == null) {
            String path;
            switch (num) {
                case 1:
                    path = "fonts/Muli-Bold.ttf";
                    break;
                case 2:
                    path = "fonts/Muli-Italic.ttf";
                    break;
                case 0:
                default:
                    path = "fonts/Muli-Regular.ttf";
                    break;
            }
            font = Typeface.createFromAsset(context.getAssets(), path);
            _fontCache.put(num, font);
        }
        return font;
    }
}
