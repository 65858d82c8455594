package com.synotor.trivial.views.extended;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.synotor.trivial.utils.FontManager;

/**
 * Button drawn in the app font, bold or italic when its text style asks for it.
 */
public class CFButton extends Button {

    public CFButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (!isInEditMode()) {
            Typeface style = getTypeface();
            int num = style == null ? 0 : style.isBold() ? 1 : style.isItalic() ? 2 : 0;
            setTypeface(FontManager.getFontUrl(context, num));
        }
    }
}
