/*
 * Sets a ListView's height to the measured height of all its rows, so it shows every row inside
 * another scrolling view.
 */
package com.gardadex.app.jiajianbao.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView工具
 */
public class ListViewUtils {

    /**
     * 按所有子项的高度之和（含分割线）设置ListView的高度，使其嵌在ScrollView/ListView中时完整显示。
     * 必须在setAdapter之后调用；没有适配器时不做任何事。
     * @param listView 列表
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        // Rows are measured at the list's width once it is known, so wrapping text is counted.
        int widthSpec = listView.getWidth() > 0
                ? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // An unspecified height lets each row take its natural height; before layout, when the
        // width is 0, the width is also unspecified and wrapping text counts as one line.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built anew with no recycled view and measured once, so cost grows with
            // the number of rows.
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, heightSpec);
            totalHeight += item.getMeasuredHeight();
        }
        if (adapter.getCount() > 1) {
            // Dividers sit only between rows: 3 rows of 40 px with a 1 px divider give 120 + 2 =
            // 122, plus the padding.
            totalHeight += listView.getDividerHeight() * (adapter.getCount() - 1);
        }
        totalHeight += listView.getPaddingTop() + listView.getPaddingBottom();

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        if (params == null) {
            // A list not yet given layout params gets new ones with MATCH_PARENT width.
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, totalHeight);
        } else {
            params.height = totalHeight;
        }
        listView.setLayoutParams(params);
    }
}
