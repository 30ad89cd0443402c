/*
 * RecyclerView that clears its adapter once it is detached from the window.
 */
package com.ixlerel.dev14189.app877130;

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
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Base detach handling runs first; the true flag has existing views removed and recycled
        // as the adapter is dropped.
        swapAdapter(null, true);
    }
}
