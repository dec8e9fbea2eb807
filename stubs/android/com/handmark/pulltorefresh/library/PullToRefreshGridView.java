/*
 * Stand-in for the pull-to-refresh library's grid (com.handmark.pulltorefresh.library), which is
 * not used in this build: a PullToRefreshBase around a GridView. The GridView attributes of the
 * XML tag (numColumns, spacing, selector, ...) go to the inner GridView.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected GridView createRefreshableView(Context context, AttributeSet attrs) {
        GridView gridView = new GridView(context, attrs);
        // The id from the XML belongs to this wrapper, not to the inner grid.
        gridView.setId(View.NO_ID);
        return gridView;
    }

    @Override
    protected boolean isReadyForPullStart() {
        GridView grid = getRefreshableView();
        if (grid.getAdapter() == null || grid.getAdapter().isEmpty()) {
            return true;
        }
        if (grid.getFirstVisiblePosition() > 0) {
            return false;
        }
        View first = grid.getChildAt(0);
        return first == null || first.getTop() >= grid.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullEnd() {
        GridView grid = getRefreshableView();
        if (grid.getAdapter() == null || grid.getAdapter().isEmpty()) {
            return true;
        }
        int lastPosition = grid.getAdapter().getCount() - 1;
        if (grid.getLastVisiblePosition() < lastPosition) {
            return false;
        }
        View last = grid.getChildAt(grid.getChildCount() - 1);
        return last == null || last.getBottom() <= grid.getHeight() - grid.getPaddingBottom();
    }
}
