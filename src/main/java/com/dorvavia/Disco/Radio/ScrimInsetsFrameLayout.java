/*
 * FrameLayout that paints a scrim drawable over the system window insets as four strips along its
 * edges. fitSystemWindows stores the insets and turns drawing on, draw then fills full-width top
 * and bottom strips and left and right strips between them, and the attach and detach hooks
 * register the view as the drawable's callback while it is in a window.
 */
package com.dorvavia.Disco.Radio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
	private Rect scrimBounds = new Rect();
	private Rect insets;
	private Drawable scrim;
	private OnInsetsCallback insetsCallback;
 
	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}
 
	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}
 
	/**
	 * Takes styleable index 0 as the scrim; drawing stays off until fitSystemWindows supplies
	 * insets.
	 */
	private void initAttributes(Context context, AttributeSet attributeSet, int defStyleAttr) {
		TypedArray typedArray = context.obtainStyledAttributes(attributeSet,
				R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
		if (typedArray == null)
			return;
 
		scrim = typedArray.getDrawable(0);
 
		typedArray.recycle();
 
		setWillNotDraw(true);
	}
 
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
 
		int width = getWidth();
		int height = getHeight();
 
		// With width 1080, height 1920 and insets top 63, bottom 126, the top strip is 0,0 to
		// 1080,63 and the bottom 0,1794 to 1080,1920; side strips span 63 to 1794 so corners are
		// not painted twice.
		if (insets != null && scrim != null) {
			int i = canvas.save();
			// Translating by the scroll offset keeps the strips on the visible edges while content
			// scrolls; restoreToCount undoes it after drawing.
			canvas.translate(getScrollX(), getScrollY());

			//(left, top, right, bottom)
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
		// Drawing is on only when a scrim exists; returning true consumes the insets so the layout
		// is not padded for them.
		setWillNotDraw(scrim == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}
 
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrim != null) {
			// As callback the view is invalidated when the drawable asks to redraw; detaching
			// clears that link.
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
		this.insetsCallback = onInsetsCallback;
	}
}
