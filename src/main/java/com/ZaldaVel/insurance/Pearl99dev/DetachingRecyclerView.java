/*
 * A RecyclerView that lets go of its adapter whenever it is removed from its window.
 */
package com.ZaldaVel.insurance.Pearl99dev;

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

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null with true recycles the current item views, so after detach the view no
        // longer holds the adapter or its children.
        swapAdapter(null, true);
    }
}
