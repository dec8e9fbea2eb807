package com.gardadex.app.jiajianbao.view.productdetails;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * 商品详情的上下两页：第一页商品信息，第二页图文详情。
 * <p>
 * 布局：SlidingMenu 内放一个竖直的 LinearLayout，其第一个子视图是商品页，第二个子视图是详情页
 * （高度被设为本视图的高度）。
 * 关闭时（显示商品页）可上下滚动商品页，但滚不到详情页；toggleMenu() 切到详情页或切回商品页。
 * 打开时触摸交给详情页；详情页已在顶部时向下拉切回商品页。
 */
public class SlidingMenu extends ScrollView {

    private boolean isOpen = false;
    /**
     * Set by toggleMenu so that a fling still running from before the switch does not move the
     * page; cleared by the next touch, which stops such a fling anyway.
     */
    private boolean ignoreFling = false;
    private final int touchSlop;
    private float downY;

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        View goods = getPage(0);
        View details = getPage(1);
        if (goods != null && details != null && height > 0) {
            // The goods page fills at least one screen, and the details page is exactly one.
            goods.setMinimumHeight(height);
            ViewGroup.LayoutParams params = details.getLayoutParams();
            if (params.height != height) {
                params.height = height;
                details.setLayoutParams(params);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * 切换：商品页 ⇄ 图文详情页
     */
    public void toggleMenu() {
        View goods = getPage(0);
        if (goods == null) {
            return;
        }
        isOpen = !isOpen;
        ignoreFling = true;
        scrollTo(0, isOpen ? goods.getHeight() : 0);
    }

    @Override
    public void computeScroll() {
        if (!ignoreFling) {
            super.computeScroll();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            ignoreFling = false;
        }
        if (!isOpen) {
            return super.onInterceptTouchEvent(ev);
        }
        // Open: the details page gets the touches, except a pull down while it is at its top,
        // which goes back to the goods page.
        return pullBack(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isOpen) {
            // Touches on the details page that it did not take itself: only the pull back.
            pullBack(ev);
            return true;
        }
        if (ignoreFling) {
            // The rest of the gesture that switched back does not scroll the goods page.
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * While open, a drag down by more than the touch slop with the details page at its top
     * switches back to the goods page; returns true when it did.
     */
    private boolean pullBack(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                View details = getPage(1);
                if (ev.getY() - downY > touchSlop && (details == null || !details.canScrollVertically(-1))) {
                    toggleMenu();
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        if (!isOpen) {
            // Closed: hand scrolling and flings stop at the end of the goods page.
            View goods = getPage(0);
            if (goods != null) {
                int max = Math.max(0, goods.getHeight() - getHeight());
                if (scrollY > max) {
                    scrollY = max;
                    clampedY = true;
                }
            }
        }
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    /**
     * The index-th child of the content layout, or null.
     */
    private View getPage(int index) {
        if (getChildCount() == 0 || !(getChildAt(0) instanceof ViewGroup)) {
            return null;
        }
        ViewGroup content = (ViewGroup) getChildAt(0);
        return index < content.getChildCount() ? content.getChildAt(index) : null;
    }
}
