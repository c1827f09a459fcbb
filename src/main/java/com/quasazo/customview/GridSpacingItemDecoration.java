package com.quasazo.customview;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even gaps between the cells of a grid of spanCount columns, and around it when includeEdge is
 * set.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spanCount;
    private final int spacing;
    private final boolean includeEdge;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;
        // Each column gives up the same share of the gaps, so all cells keep one width
        int gaps = includeEdge ? spanCount + 1 : spanCount - 1;
        int share = spacing * gaps / spanCount;
        int start = includeEdge ? spacing : 0;
        outRect.left = start + column * (spacing - share);
        outRect.right = share - outRect.left;
        if (includeEdge) {
            if (position < spanCount) {
                outRect.top = spacing;
            }
            outRect.bottom = spacing;
        } else if (position >= spanCount) {
            outRect.top = spacing;
        }
    }
}
