/*
 * TextView that always reports itself focused and ignores focus losses from the view or its
 * window, so focus-dependent TextView behaviour keeps running when focus moves elsewhere.
 */
package com.dorvavia.Disco.Radio;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
 
	public ScrollingTextView(Context context) {
		super(context);
	}
 
	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
 
	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
 
	@Override
	public boolean isFocused() {
		return true;
	}
 
	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		// Only gains reach the base class; a loss is dropped so its unfocus handling never runs.
		if (focused)
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}
 
	@Override
	public void onWindowFocusChanged(boolean windowFocused) {
		if (windowFocused)
			super.onWindowFocusChanged(windowFocused);
	}
}
