/*
 * Keeps a grid's span count matched to the width it has. On attach, the count is recomputed from
 * the last set count. If the RecyclerView has no width yet, a one-shot global layout listener
 * recomputes it after layout. On large screens it picks the column count whose column width comes
 * closest to screen width divided by the base count. The view is held only through a weak
 * reference, which is cleared on detach.
 */
package com.ixlerel.dev14189.app877130;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * More flexible GridLayoutManager that automatically controls the number of columns
 * based on screen and column sizes.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Updated by every setSpanCount call, so a recomputed count becomes the base for the next
     * computation.
     */
    protected int columnCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.columnCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<>(view);
        // Because of the override, the computed result is also written back into columnCount.
        this.setSpanCount(computeSpanCount(this.columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    protected final int computeSpanCount(int baseColumnCount) {
        final RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return baseColumnCount;
        } else if (recyclerView.getWidth() == 0) {
            // A width of 0 means the view is not laid out yet, so the base count is used for now
            // and a listener retries after layout.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return baseColumnCount;
        } else {
            final Context context = recyclerView.getContext();
            if (DeviceUtils.isLargeScreen(context)) {
                final int gridWidth = recyclerView.getWidth();
                // Target column width: screen width divided by the base column count
                final int colWidth = DeviceUtils.getScreenWidth(context) / baseColumnCount;

                // Tries at most nine counts, from base up to base + 8, and stops early once the
                // difference starts to grow.
                int deltaColCount = 9;
                int result = baseColumnCount;
                int minWidthDiff = Integer.MAX_VALUE;
                int lastWidthDiff = Integer.MAX_VALUE;
                for (int i = 0; i < deltaColCount; i++) {
                    int colCount = baseColumnCount + i;
                    int widthColDiff = Math.abs(gridWidth / colCount - colWidth);
                    if (widthColDiff < minWidthDiff) {
                        minWidthDiff = widthColDiff;
                        result = colCount;
                    } else if (widthColDiff > lastWidthDiff) {
                        break;
                    }
                    lastWidthDiff = widthColDiff;
                }
                return result;
            } else {
                return baseColumnCount;
            }
        }
    }

    final protected class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        private RecyclerView recyclerView;

        @Override
        final public void onGlobalLayout() {
            final RecyclerView view = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removed on the first call so the listener runs only once. This method name is
                // the one available before Jelly Bean.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            final GridLayoutManager gridLayoutManager = (GridLayoutManager)this.recyclerView.getLayoutManager();
            // Uses columnCount as it stands when layout happens, not as it was when the listener
            // was added.
            gridLayoutManager.setSpanCount(computeSpanCount(columnCount));
        }
    }
}
