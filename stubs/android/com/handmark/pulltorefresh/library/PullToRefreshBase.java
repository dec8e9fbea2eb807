/*
 * Stand-in for the pull-to-refresh library (com.handmark.pulltorefresh.library), which is not used
 * in this build. It has only the members the app calls, with real pull detection: a drag down
 * while the refreshable view is at its top calls onPullDownToRefresh, a drag up while it is at its
 * bottom calls onPullUpToRefresh. During the drag the view follows the finger at half speed.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** 可拉动的方向 */
    public enum Mode {
        /** 不能拉动 */
        DISABLED,
        /** 只能在顶部下拉 */
        PULL_FROM_START,
        /** 只能在底部上拉 */
        PULL_FROM_END,
        /** 顶部下拉、底部上拉都可以 */
        BOTH;

        boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean permitsPullFromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    /** 下拉、上拉刷新的回调 */
    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private final int touchSlop;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> onRefreshListener;
    /** True from a pull's release until onRefreshComplete; no new pull starts meanwhile. */
    private boolean refreshing = false;
    private float downY;
    /** 1 while pulling down from the top, -1 while pulling up from the bottom, 0 otherwise. */
    private int pullDirection = 0;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** 创建被包裹的可刷新视图 */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** 可刷新视图是否已滚到顶部 */
    protected abstract boolean isReadyForPullStart();

    /** 可刷新视图是否已滚到底部 */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.onRefreshListener = listener;
    }

    /** 刷新结束（数据已加载或加载失败），之后可以再次拉动 */
    public final void onRefreshComplete() {
        refreshing = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pullDirection = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (pullDirection == 0) {
                    pullDirection = startingPull(ev.getY() - downY);
                }
                return pullDirection != 0;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when the refreshable view did not take the touch.
                downY = ev.getY();
                pullDirection = 0;
                return mode != Mode.DISABLED && !refreshing;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (pullDirection == 0) {
                    pullDirection = startingPull(dy);
                }
                if (pullDirection != 0) {
                    // Only the pull's own direction moves the view; the other way stops at 0.
                    int offset = (int) (dy / 2);
                    scrollTo(0, pullDirection > 0 ? -Math.max(offset, 0) : -Math.min(offset, 0));
                }
                return true;
            case MotionEvent.ACTION_UP:
                boolean pulledFarEnough = pullDirection != 0 && Math.abs(getScrollY()) >= touchSlop;
                int direction = pullDirection;
                endPull();
                if (pulledFarEnough) {
                    refresh(direction);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                endPull();
                return true;
        }
        return false;
    }

    /**
     * The direction of the pull that a drag of dy starts (1 down, -1 up), or 0 when it starts
     * none: too short, the wrong edge, a mode that forbids it, or a refresh still running.
     */
    private int startingPull(float dy) {
        if (refreshing || Math.abs(dy) <= touchSlop) {
            return 0;
        }
        if (dy > 0 && mode.permitsPullFromStart() && isReadyForPullStart()) {
            return 1;
        }
        if (dy < 0 && mode.permitsPullFromEnd() && isReadyForPullEnd()) {
            return -1;
        }
        return 0;
    }

    private void endPull() {
        pullDirection = 0;
        scrollTo(0, 0);
    }

    private void refresh(int direction) {
        refreshing = true;
        if (onRefreshListener != null) {
            if (direction > 0) {
                onRefreshListener.onPullDownToRefresh(this);
            } else {
                onRefreshListener.onPullUpToRefresh(this);
            }
        }
    }
}
