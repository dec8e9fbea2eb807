/*
 * Fires an optional listener once when the scroll view reaches its bottom, which is detected in
 * two ways. onScrollChanged compares the new offset with the child's height minus the padded
 * viewport. overScrollBy catches drag or fling steps that would pass the end, including when the
 * content is too short to scroll. Both go through notifyBottom, whose flag allows one call until
 * the view moves above the bottom or a new touch begins.
 */
package com.gardadex.app.jiajianbao.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 滚动到底部时回调 ScrollBottomListener.scrollBottom() 的ScrollView。
 * 滚动到底部、或在底部继续上拉时回调一次；离开底部或重新按下后可再次回调。
 */
public class ScrollBottomScrollView extends ScrollView {

    public interface ScrollBottomListener {
        void scrollBottom();
    }

    private ScrollBottomListener scrollBottomListener;
    private boolean bottomNotified = false;

    public ScrollBottomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollBottomListener(ScrollBottomListener listener) {
        this.scrollBottomListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            bottomNotified = false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (t >= getScrollRange()) {
            notifyBottom();
        } else {
            // Any position short of the bottom rearms the callback.
            bottomNotified = false;
        }
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // A drag or fling that pushes past the end (also when the content is shorter than the
        // view) counts as reaching the bottom.
        if (deltaY > 0 && scrollY + deltaY > scrollRangeY) {
            notifyBottom();
        }
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    private int getScrollRange() {
        if (getChildCount() == 0) {
            return 0;
        }
        // Content height minus the visible height, floored at zero: a 1200 px child in a 900 px
        // view with 20 px padding top and bottom gives 1200 - 860 = 340.
        return Math.max(0, getChildAt(0).getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
    }

    private void notifyBottom() {
        if (!bottomNotified) {
            bottomNotified = true;
            if (scrollBottomListener != null) {
                scrollBottomListener.scrollBottom();
            }
        }
    }
}
