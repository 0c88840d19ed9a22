/*
 * A RecyclerView that drops its adapter when it is detached from its window, so the adapter and
 * its views are let go of with the window; the constructors only pass through.
 */
package com.dorvavia.Disco.Radio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The superclass detach runs first; passing true to swapAdapter removes and recycles the
     * current item views.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // remove reference to adapter
        swapAdapter(null, true);
    }
}
