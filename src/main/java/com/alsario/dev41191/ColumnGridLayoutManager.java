package com.alsario.dev41191;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid that adds columns on large screens so each column stays close to the screen width divided
 * by the span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {


    /**
     * Mirrors the span count given to the superclass, kept in sync by the setSpanCount override
     * below.
     */
    protected int spanCount;

    /**
     * The baseline number of columns given to the constructor, from which each count is computed.
     */
    protected final int baseSpanCount;
    
    /**
     * Weak, so this layout manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    
    /**
     * Constructor method. The super method handles the majority of layout tasks.
     * 
     * @param context
     *            - the context of the parent application
     * @param spanCount
     *            - the baseline number of columns
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        baseSpanCount = spanCount;
    }

    /**
     * Calculates the appropriate number of columns to display based on the screen width.
     * 
     * @param spanCount
     *            - the baseline number of columns to display
     * @return the number of columns to use
     */
    protected final int computeSpanCount(final int spanCount) {

        // adjust span if the column is large enough once the layout was created
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        // A width of 0 means the view has not been laid out yet. The listener recomputes the count
        // after layout, and the baseline is used until then.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return spanCount;
        }
        final Context context = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(context)) {

            // compute the ideal column width based on the screen width
            final int recyclerViewWidth = recyclerView.getWidth();
            final int screenWidth = ScreenUtils.getScreenWidth(context);
            // The baseline span count must be > 0. Repeated calls start from it again, not from the
            // last result. For example, screen 1080 and span 3 give 360; a 1600-wide view
            // scores 4 columns (400, distance 40) and 5 columns (320, distance 40), and stops at 6
            // (266, distance 94), so the result is 4.
            final int maxColumnWidth = screenWidth / spanCount; // px
            
            // determine the number of columns to add since the current width is too large
            int idealSpanCount = spanCount;
            int minDistance = Integer.MAX_VALUE;
            int prevDistance = Integer.MAX_VALUE;
            // At most 8 columns are added (i = 0..8).
            final int maxColsToAdd = 9;
            for (int i = 0; i < maxColsToAdd; i++) {
                final int newSpanCount = spanCount + i;
                
                // calculate the width of a column if the range of columns were added
                final int columnWidth = recyclerViewWidth / newSpanCount;
                
                // calculate the distance between the current (divided) width and the ideal max
                final int distance = Math.abs(columnWidth - maxColumnWidth);
                // On a tie the smaller column count is kept, because only a strictly smaller
                // distance wins.
                if (distance < minDistance) { // minimize the distance
                    minDistance = distance;
                    idealSpanCount = newSpanCount;
                } else if (distance > prevDistance) { // distance grows again, minimum passed
                    break;
                }
                prevDistance = distance;
            }
            
            return idealSpanCount;
        } else {

            // keep the baseline number of columns
            return spanCount;
        }
    }
    
    /**
     * Calls the super method and sets up the weak reference of the parent recycler view.
     */
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // The count is recomputed on attach because only now is a view available to measure.
        setSpanCount(computeSpanCount(baseSpanCount));
    }
    
    /**
     * Calls super method and resets reference to parent recycler view.
     */
    @Override
    public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // The reference is cleared, so computeSpanCount returns the baseline until the manager is
        // attached again.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Updates the span count and remembers it.
     */
    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        
        /**
         * Constructor method that sets the recycler view to update
         * 
         * @param recyclerView
         *            - allows changes to recycler view
         */
        public SpanCountUpdater(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
        
        /**
         * Handles the span number update after it has been computed.
         */
        @Override
        public final void onGlobalLayout() {
            // remove this listener to prevent unnecessary duplicate calls
            // removeGlobalOnLayoutListener is the only form available below API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            
            // properly set the updated span count
            final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            // This assumes the view's layout manager is a GridLayoutManager; any other type throws
            // ClassCastException.
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            gridLayoutManager.setSpanCount(computeSpanCount(baseSpanCount));
        }
    }
}
