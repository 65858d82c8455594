/*
 * A button that shrinks its text to fit its measured size by binary-searching a pixel text size
 * between a lower bound (12 sp by default) and an upper bound taken from the text size set on it.
 * Setters, text changes and size changes call adjustTextSize, which posts the search to the view's
 * queue. The result is applied through the superclass so it does not reset the upper bound. Found
 * sizes are cached by text length, and the cache is cleared when the bound or the view size
 * changes.
 */
package com.synotor.trivial.views.extended;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;

public class AutoResizeButton extends CFButton {

    /**
     * The constructor's tester is the only implementation shown; it never returns 0, so the search
     * ends by narrowing rather than by an exact match.
     */
    private interface SizeTester {

        /**
         * AutoResizeButton text size test .
         *
         * @param suggestedSize Size of text to be tested
         * @param availableSpace available space in which text must fit
         * @return an integer < 0 if after applying {@code suggestedSize} to
         * text, it takes less space than {@code availableSpace}, > 0
         * otherwise
         */
        int onTestSize(int suggestedSize, RectF availableSpace);
    }

    @Override
    public void setTypeface(Typeface tf) {
        // The private paint copy is created lazily and must follow the typeface, since fitting is
        // measured with it rather than with the view's own paint.
        if (paint == null) {
            paint = new TextPaint(getPaint());
        }
        paint.setTypeface(tf);
        super.setTypeface(tf);
    }

    @Override
    public void setTextSize(float size) {
        // This sets the upper bound of the search, not the drawn size, in scaled pixels as for any
        // TextView. Cached sizes are dropped because they were found under the old bound.
        _maxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
        _textCachedSizes.clear();
        adjustTextSize();
    }

    @Override
    public void setMaxLines(int maxlines) {
        super.setMaxLines(maxlines);
        _maxLines = maxlines;
        reAdjust();
    }

    /**
     * Returns the tracked value, where -1 means no limit, because the tester compares line counts
     * against it.
     */
    @Override
    public int getMaxLines() {
        return _maxLines;
    }

    @Override
    public void setSingleLine() {
        super.setSingleLine();
        _maxLines = 1;
        reAdjust();
    }

    @Override
    public void setSingleLine(boolean singleline) {
        super.setSingleLine(singleline);
        if (singleline) {
            _maxLines = 1;
        } else {
            // Multi-line mode maps to NO_LINE_LIMIT.
            _maxLines = -1;
        }
        reAdjust();
    }

    @Override
    public void setLines(int lines) {
        super.setLines(lines);
        _maxLines = lines;
        reAdjust();
    }

    /**
     * Uses system display metrics when there is no context; like the one-argument form, this only
     * moves the upper bound of the search.
     */
    @Override
    public void setTextSize(int unit, float size) {
        Context c = getContext();
        Resources r;

        if (c == null) {
            r = Resources.getSystem();
        } else {
            r = c.getResources();
        }

        _maxTextSize = TypedValue.applyDimension(unit, size,
                r.getDisplayMetrics());
        _textCachedSizes.clear();
        adjustTextSize();
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        // Kept for the StaticLayout in multi-line tests; no readjust is started here.
        _spacingMult = mult;
        _spacingAdd = add;
    }

    private static final int NO_LINE_LIMIT = -1;

    /**
     * Width and height left after compound padding that the text must fit into; adjustTextSize
     * fills it.
     */
    private final RectF _availableSpaceRect = new RectF();
    private final SizeTester _sizeTester;
    private float _maxTextSize;
    private float _minTextSize;
    private int _widthLimit;
    private int _maxLines;
    private float _spacingMult = 1.0f;
    private float _spacingAdd = 0.0f;

    /**
     * Maps text length to a found size; 0 also means not cached, since SparseIntArray.get returns
     * 0 for a missing key.
     */
    private final SparseIntArray _textCachedSizes = new SparseIntArray();

    private TextPaint paint;

    private boolean _enableSizeCache = true;

    private boolean _initiallized = false;


    public AutoResizeButton(Context context) {
        this(context, null);
    }

    public AutoResizeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoResizeButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        _minTextSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics());
        _maxTextSize = getTextSize();
        // The superclass constructor may call the overridden line setters before this body runs,
        // and _maxLines has no initializer, so 0 means none of them did.
        if (_maxLines == 0) {
            // no value was assigned during construction
            _maxLines = NO_LINE_LIMIT;
        }

        // prepare size tester:
        _sizeTester = new SizeTester() {
            final RectF textRect = new RectF();

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public int onTestSize(int suggestedSize, RectF availableSPace) {
                if (paint == null) {
                    paint = new TextPaint(getPaint());
                    paint.setTypeface(getTypeface());
                }
                paint.setTextSize(suggestedSize);
                final String text = getText().toString();
                final boolean singleLine = getMaxLines() == 1;

                // A single line is measured as one font spacing high and as wide as its advance;
                // it is never wrapped.
                if (singleLine) {
                    textRect.bottom = paint.getFontSpacing();
                    textRect.right = paint.measureText(text);
                } else {
                    // Wraps at _widthLimit. A line count over the limit fails at once; otherwise
                    // the width is the widest line, e.g. lines of 80 and 120 px give 120.
                    final StaticLayout layout = new StaticLayout(text, paint,
                            _widthLimit, Layout.Alignment.ALIGN_NORMAL, _spacingMult,
                            _spacingAdd, true);
                    // return early if we have more lines:
                    if (getMaxLines() != NO_LINE_LIMIT
                            && layout.getLineCount() > getMaxLines()) {
                        return 1;
                    }
                    textRect.bottom = layout.getHeight();
                    // calculating text width:
                    int maxWidth = -1;
                    for (int i = 0; i < layout.getLineCount(); i++) {
                        if (maxWidth < layout.getLineRight(i)
                                - layout.getLineLeft(i)) {
                            maxWidth = (int) layout.getLineRight(i)
                                    - (int) layout.getLineLeft(i);
                        }
                    }
                    textRect.right = maxWidth;
                }

                textRect.offsetTo(0, 0);
                // -1 means the text fits inside the available rectangle anchored at the origin, 1
                // that it does not.
                if (availableSPace.contains(textRect)) {
                    return -1;
                }
                return 1;
            }
        };

        _initiallized = true;
    }

    private void reAdjust() {
        adjustTextSize();
    }

    private void adjustTextSize() {

        // Posting defers the work to a later message on the view's queue. Nothing happens before
        // the constructor has finished or while the width left after padding is 0 or less.
        this.post(new Runnable() {
            @Override
            public void run() {

                if (_initiallized) {
                    int startSize = (int) _minTextSize;
                    final int heightLimit = getMeasuredHeight()
                            - getCompoundPaddingBottom()
                            - getCompoundPaddingTop();
                    _widthLimit = getMeasuredWidth() - getCompoundPaddingLeft()
                            - getCompoundPaddingRight();
                    if (_widthLimit <= 0)
                        return;
                    _availableSpaceRect.right = _widthLimit;
                    _availableSpaceRect.bottom = heightLimit;
                    superSetTextSize(startSize);
                }
            }
        });
    }

    private void superSetTextSize(int startSize) {
        // Calls the superclass setter directly, in pixels, because the override would overwrite
        // _maxTextSize and start the adjustment again.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                efficientTextSizeSearch(startSize, (int) _maxTextSize,
                        _sizeTester, _availableSpaceRect));
    }

    public void setEnableSizeCache(boolean enable) {
        _enableSizeCache = enable;
        _textCachedSizes.clear();
        adjustTextSize();
    }

    private int efficientTextSizeSearch(int start, int end,
                                        SizeTester sizeTester, RectF availableSpace) {
        int size;
        if (!_enableSizeCache) {
            size = binarySearch(start, end, sizeTester, availableSpace);
        } else {
            String text = getText().toString();
            // Texts of equal length share one cached size even when their content differs, e.g.
            // "ABC" and "abc".
            int key = text == null ? 0 : text.length();
            size = _textCachedSizes.get(key);
            if (size == 0) {
                size = binarySearch(start, end, sizeTester, availableSpace);
                _textCachedSizes.put(key, size);
            }
        }
        return size;
    }

    private int binarySearch(int start, int end, SizeTester sizeTester,
                             RectF availableSpace) {
        int lastBest = start;
        int lo = start;
        int hi = end - 1;
        int mid = 0;
        while (lo <= hi) {
            // + binds tighter than >>>, so this is (lo + hi) / 2 computed without sign overflow;
            // e.g. lo 36 and hi 99 give 67.
            mid = lo + hi >>> 1;
            int midValCmp = sizeTester.onTestSize(mid, availableSpace);
            // A fitting size moves the search up and a failing one moves it down. hi starts at end
            // - 1, so the upper bound itself is never tested.
            if (midValCmp < 0) {
                lastBest = lo;
                lo = mid + 1;
            } else if (midValCmp > 0) {
                hi = mid - 1;
                lastBest = hi;
            } else {
                lastBest = mid;
                break;
            }
        }
        return lastBest;
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        reAdjust();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw,
                                 final int oldh) {
        // Cached sizes depend on the available space, so any size change drops them before the fit
        // runs again.
        _textCachedSizes.clear();
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            reAdjust();
        }
    }

    /**
     * Set the lower text size limit and readjust the text size
     *
     * @param minTextSize lower text size limit
     */
    public void setMinTextSize(float minTextSize) {
        // Expects pixels, unlike setTextSize, which takes scaled pixels; the 12 sp default is
        // converted to pixels in the constructor.
        _minTextSize = minTextSize;
        reAdjust();
    }

}
