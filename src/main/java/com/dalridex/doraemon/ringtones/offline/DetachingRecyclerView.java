/*
 * Used in place of a plain RecyclerView so that leaving the window also releases the list's
 * adapter.
 */
package com.dalridex.doraemon.ringtones.offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/** A RecyclerView that clears its Adapter when detached */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the superclass detach work; passing true removes and recycles the current
        // item views as the adapter is set to null.
        swapAdapter(null, true);
    }
}
