/*
 * Adds a fixed gap before every item but the first: above each item when a LinearLayoutManager
 * scrolls vertically, and to its left otherwise.
 */
package com.obmevio.android.widget.view;

import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spacing;

    public SpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Don't apply spacing on first item.
        if (parent.getChildLayoutPosition(view) > 0) {
            // Views without a layout position report -1 and get no gap. GridLayoutManager is a
            // LinearLayoutManager subclass and passes this check; other layout managers get no
            // gap.
            if (parent.getLayoutManager() instanceof LinearLayoutManager) {
                if (((LinearLayoutManager)parent.getLayoutManager()).canScrollVertically()) {
                    outRect.top = spacing;
                }
                else {
                    outRect.left = spacing;
                }
            }
        }
    }
}
