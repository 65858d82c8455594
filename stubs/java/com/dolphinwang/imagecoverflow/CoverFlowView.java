// Stand-in for the image cover flow library (com.dolphinwang.imagecoverflow), written from the
// app's calls: shows an adapter's images side by side, the top one centred and larger; a tap on
// the top image reports it, a tap or swipe beside it brings the next image to the top.
package com.dolphinwang.imagecoverflow;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.synotor.trivial.R;

public class CoverFlowView<T extends CoverFlowAdapter> extends View {

    public interface CoverFlowListener<V extends CoverFlowAdapter> {
        void imageOnTop(CoverFlowView<V> coverFlowView, int position, float left, float top,
                float right, float bottom);

        void topImageClicked(CoverFlowView<V> coverFlowView, int position);

        void invalidationCompleted();
    }

    /** Size of a side image against the top one. */
    private static final float SIDE_SCALE = 0.7f;

    private final int visibleImages;
    private final int touchSlop;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF topRect = new RectF();

    private T adapter;
    private CoverFlowListener<T> listener;
    private Bitmap[] images;
    private boolean[] loaded;
    private int topPosition;
    private float downX, downY;

    public CoverFlowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageCoverFlowView);
        int visible = a.getInt(R.styleable.ImageCoverFlowView_visibleImage, 3);
        a.recycle();
        // An odd count keeps the top image in the middle.
        visibleImages = Math.max(1, visible | 1);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        framePaint.setColor(Color.LTGRAY);
    }

    public void setAdapter(T adapter) {
        this.adapter = adapter;
        int count = adapter == null ? 0 : adapter.getCount();
        images = new Bitmap[count];
        loaded = new boolean[count];
        topPosition = count / 2;
        invalidate();
    }

    public T getAdapter() {
        return adapter;
    }

    public void setCoverFlowListener(CoverFlowListener<T> listener) {
        this.listener = listener;
    }

    private Bitmap getImage(int position) {
        if (!loaded[position]) {
            images[position] = adapter.getImage(position);
            loaded[position] = true;
        }
        return images[position];
    }

    /** Where the image at the given distance from the top one is drawn. */
    private RectF rectFor(int offset) {
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Each side image shows this part of its width beside the one nearer the top.
        float step = SIDE_SCALE * 0.8f;
        int half = visibleImages / 2;
        // The top image takes the full height, as long as the outermost images still fit.
        float span = half == 0 ? 1f : 1f + 2f * ((half - 0.5f) * step + SIDE_SCALE / 2f);
        float size = Math.min(height, width / span);
        float side = offset == 0 ? size : size * SIDE_SCALE;
        float centreX = getPaddingLeft() + width / 2f
                + Math.signum(offset) * (size / 2f + (Math.abs(offset) - 0.5f) * size * step);
        float centreY = getPaddingTop() + height / 2f;
        return new RectF(centreX - side / 2f, centreY - side / 2f, centreX + side / 2f,
                centreY + side / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (adapter == null || images.length == 0) {
            return;
        }
        int half = visibleImages / 2;
        // Outer images first, so that those nearer the top one are drawn over them.
        for (int distance = half; distance >= 0; distance--) {
            for (int sign = -1; sign <= 1; sign += 2) {
                if (distance == 0 && sign > 0) {
                    break;
                }
                int offset = distance * sign;
                int position = topPosition + offset;
                if (position < 0 || position >= images.length) {
                    continue;
                }
                RectF rect = rectFor(offset);
                if (offset == 0) {
                    topRect.set(rect);
                }
                Bitmap bitmap = getImage(position);
                if (bitmap == null) {
                    canvas.drawRect(rect, framePaint);
                } else {
                    canvas.drawBitmap(bitmap, null, rect, paint);
                }
            }
        }
        if (listener != null) {
            listener.imageOnTop(this, topPosition, topRect.left, topRect.top, topRect.right,
                    topRect.bottom);
            listener.invalidationCompleted();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null || images.length == 0) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    // A swipe to the left brings the image on the right to the top.
                    moveTop(dx < 0 ? 1 : -1);
                } else if (Math.abs(dx) <= touchSlop && Math.abs(dy) <= touchSlop) {
                    RectF rect = rectFor(0);
                    if (rect.contains(event.getX(), event.getY())) {
                        if (listener != null) {
                            listener.topImageClicked(this, topPosition);
                        }
                    } else if (event.getX() < rect.left) {
                        moveTop(-1);
                    } else if (event.getX() > rect.right) {
                        moveTop(1);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    /** A click with no touch point (accessibility, a key) picks the top image. */
    @Override
    public boolean performClick() {
        super.performClick();
        if (listener != null && adapter != null && images.length > 0) {
            listener.topImageClicked(this, topPosition);
        }
        return true;
    }

    private void moveTop(int step) {
        int position = topPosition + step;
        if (position >= 0 && position < images.length) {
            topPosition = position;
            invalidate();
        }
    }
}
