/*
 * LinearLayout that paints a scrim drawable over the system window insets. fitSystemWindows copies
 * the insets and turns drawing on when a scrim is set; draw then paints the scrim four times, top
 * and bottom strips spanning the full width and left and right strips filling the height between
 * them. The view is the drawable's callback only while attached, so redraw requests from the
 * drawable reach it only then.
 */
package com.dorvavia.Disco.Radio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that draws a "scrim"/shadow around system insets.
 *
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrim;
    private Rect scrimBounds = new Rect();
    private Rect insets;
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attributeSet, int defStyleAttr) {
        // Shares the ScrimInsetsFrameLayout styleable, so the same attribute at index 0 sets the
        // scrim here as in the frame variant.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet,
        		R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (typedArray == null) {
            return;
        }

        scrim = typedArray.getDrawable(0);

        typedArray.recycle();

        // Drawing stays off until insets arrive, since draw has nothing to paint before then.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int i = canvas.save();
            // Shifting by the scroll position pins the strips to the visible edges instead of
            // scrolled content; the saved count is restored at the end.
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
        // Keeps a reference to system window insets.
    	// For example: The height of the status bar, the navigation bar, and decors.
        this.insets = new Rect(insets);
        // Returning true consumes the insets so children get no padding for them; drawing turns on
        // only if a scrim was found.
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Registered while attached so the drawable can ask this view to redraw; cleared on
            // detach.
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
