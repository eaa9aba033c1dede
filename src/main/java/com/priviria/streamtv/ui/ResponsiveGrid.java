/*
 * Sets a grid's column count to the number of poster-plus-gap cells that fit in its inner width,
 * never fewer than two. It recomputes on every layout change of the grid.
 */
package com.priviria.streamtv.ui;

import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.priviria.streamtv.R;

/**
 * Grid span calculation from the poster width, with a two-column minimum.
 */
public final class ResponsiveGrid {

    private static final int MIN_SPANS = 2;
    private static final float ITEM_GAP_DP = 12f;

    private ResponsiveGrid() {}

    /**
     * Recalculates spans after the RecyclerView receives a width.
     */
    public static void applyAfterLayout(final RecyclerView grid) {
        if (grid == null) return;
        grid.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(
                    View view, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                apply(grid);
            }
        });
        // The listener handles later size changes, and this posted run gives one pass even if no
        // layout change fires after registration.
        grid.post(new Runnable() {
            @Override public void run() { apply(grid); }
        });
    }

    static void apply(RecyclerView grid) {
        int available = grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight();
        // A grid that has not been measured yet has zero width, so the method returns without
        // touching the span count.
        if (available <= 0) return;
        float density = grid.getResources().getDisplayMetrics().density;
        int minCell = Math.round(
                grid.getResources().getDimension(R.dimen.poster_width) + ITEM_GAP_DP * density);
        // Example: with a 150 px poster and density 2, minCell is 150 + 24 = 174, so 1000 px
        // available gives 5 spans, while 300 px gives 1, which is raised to 2.
        int spans = Math.max(MIN_SPANS, available / minCell);
        GridLayoutManager manager = (GridLayoutManager) grid.getLayoutManager();
        if (manager != null && manager.getSpanCount() != spans) manager.setSpanCount(spans);
    }
}
