/*
 * RelativeLayout that covers the system window insets with a scrim drawable. Insets arrive through
 * fitSystemWindows, which stores a copy, enables drawing if a scrim exists and schedules a redraw;
 * draw then paints the scrim into four edge strips, with the side strips fitted between the top
 * and bottom ones. Attaching and detaching add and remove this view as the drawable's callback.
 */
package com.dorvavia.Disco.Radio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Relative Layout that draws a "scrim"/drop-shadow around system insets.
 *
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrim;
    private Rect scrimBounds = new Rect();
    private Rect insets;
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    /**
     * Uses the ScrimInsetsFrameLayout styleable, reading index 0 as the scrim drawable; drawing is
     * off until insets are known.
     */
    private void initAttributes(Context context, AttributeSet attributeSet, int defStyleAttr) {
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet,
        		R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (typedArray == null) {
            return;
        }

        scrim = typedArray.getDrawable(0);

        typedArray.recycle();

        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int i = canvas.save();
            // Drawing in scrolled coordinates keeps the scrim on the visible edges; restoreToCount
            // drops the translation afterwards.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Bottom            
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(i);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Keeps a copy of the system window insets, such as the status and navigation bar heights;
        // returning true consumes them so no padding is applied.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Lets the drawable request redraws of this view while attached; the link is removed on
        // detach.
        if (scrim != null) {
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }


    public interface OnInsetsCallback {
    }

    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
        insetsCallback = onInsetsCallback;
    }
}
