/*
 * Reports pulls past either edge of a ScrollView to two optional listeners. overScrollBy, which
 * ScrollView calls for each drag and fling step, spots a step that would pass the top or the
 * scroll range and fires the matching listener at most once, guarded by two flags. onScrollChanged
 * rearms the top flag once the view leaves position 0 and the bottom flag on any upward move. A
 * new touch-down rearms both.
 */
package com.gardadex.app.jiajianbao.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 在顶部继续下拉时回调 onScrollTop()、在底部继续上拉时回调 onScrollBottom() 的ScrollView。
 * 只响应用户的拖动和惯性滑动（内容变化引起的滚动不算）；每到一次边缘回调一次，
 * 离开该边缘或重新按下后可再次回调。
 */
public class CustomScollView extends ScrollView {

    public interface OnScrollTopListener {
        void onScrollTop();
    }

    public interface OnScrollBottomListener {
        void onScrollBottom();
    }

    private OnScrollTopListener onScrollTopListener;
    private OnScrollBottomListener onScrollBottomListener;
    /**
     * Set when the top callback fires; while it is set, further pulls past the top are ignored.
     */
    private boolean topNotified = false;
    private boolean bottomNotified = false;

    public CustomScollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollTopListener(OnScrollTopListener listener) {
        this.onScrollTopListener = listener;
    }

    public void setOnScrollBottomListener(OnScrollBottomListener listener) {
        this.onScrollBottomListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // onInterceptTouchEvent sees every touch-down, even one a child goes on to handle, so
        // rearming here also covers gestures that start on children.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            topNotified = false;
            bottomNotified = false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (t > 0) {
            topNotified = false;
        }
        // Any move toward the top rearms the bottom callback, even a single pixel such as t going
        // from 500 to 499.
        if (t < oldt) {
            bottomNotified = false;
        }
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // ScrollView routes every drag and fling step through here, with the step (deltaY) and the
        // scroll range, so a step past either end tells which edge was pushed.
        if (deltaY < 0 && scrollY + deltaY < 0) {
            if (!topNotified) {
                topNotified = true;
                if (onScrollTopListener != null) {
                    onScrollTopListener.onScrollTop();
                }
            }
        } else if (deltaY > 0 && scrollY + deltaY > scrollRangeY) {
            if (!bottomNotified) {
                bottomNotified = true;
                if (onScrollBottomListener != null) {
                    onScrollBottomListener.onScrollBottom();
                }
            }
        }
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent);
    }
}
