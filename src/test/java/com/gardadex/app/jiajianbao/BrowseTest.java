package com.gardadex.app.jiajianbao;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardadex.app.jiajianbao.fragment.ClassificationFragment;
import com.gardadex.app.jiajianbao.fragment.EvaluationListFragment;
import com.gardadex.app.jiajianbao.fragment.LoginFragment;
import com.gardadex.app.jiajianbao.fragment.MakeSureOrderFragment;
import com.gardadex.app.jiajianbao.fragment.ProductDetailsFragment;
import com.gardadex.app.jiajianbao.fragment.ProductListFragment;
import com.gardadex.app.jiajianbao.fragment.SearchResultFragment;
import com.gardadex.app.jiajianbao.fragment.ShoppingCartFragment;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search, hot / new list, classification, details and all comments (jobs 6-10, issue 4). */
public class BrowseTest extends AppTestBase {

    /** A finger drag of dy px (negative: up, towards the bottom) over the middle of v. */
    private static void drag(View v, int dy) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + dy * i / 20f, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, y + dy, 0));
        idle();
    }

    /** The texts of the nameId views of the list's (laid out) rows. */
    private static List<String> names(ViewGroup list, int nameId) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(nameId)).getText().toString());
        }
        return names;
    }

    private static void tapRow(AdapterView<?> list, int position) {
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        idle();
    }

    private static int count(AdapterView<?> list) {
        return list.getAdapter().getCount();
    }

    private void search(String key) {
        EditText key_et = view(R.id.search_result_key_et);
        key_et.setText(key);
        key_et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    private List<String> results() {
        return names(view(R.id.search_result_lv), R.id.adapter_search_result_good_name_tv);
    }

    /** Opens the details of 智能手机X1 (two pictures, two comments) through the search screen. */
    private ProductDetailsFragment openPhone() {
        launch();
        click(R.id.home_page_search_key_ll);
        search("X1");
        waitUntil("search results", () -> results().size() > 0);
        assertEquals(Arrays.asList("智能手机X1"), results());
        tapRow(view(R.id.search_result_lv), 0);
        return (ProductDetailsFragment) current();
    }

    private int cartLines() throws Exception {
        return post("getAllCart", "{" + session() + "}").getJSONArray("list").length();
    }

    @Test
    public void searchKeywordSortOrdersPagingAndDetails() {
        launch();
        click(R.id.home_page_search_key_ll);
        assertTrue(current() instanceof SearchResultFragment);
        search("星耀");
        waitUntil("search results", () -> results().size() > 0);
        assertEquals(Arrays.asList("智能手机X1", "笔记本电脑Pro"), results());

        // An empty box with a sort order searches every good, one page of 6 at a time.
        ((EditText) view(R.id.search_result_key_et)).setText("");
        ListView orders = view(R.id.search_result_sort_condition_lv);
        String[] first = {"羽绒服", "智能手机X1", "笔记本电脑Pro", "重庆火锅底料", "智能手机X1"};
        for (int order : new int[] {1, 2, 3, 4, 0}) {
            click(R.id.search_result_comprehensive_sort_ll);
            assertEquals(View.VISIBLE, orders.getVisibility());
            tapRow(orders, order);
            assertEquals(View.GONE, orders.getVisibility());
            waitUntil("order " + order + results() + count(view(R.id.search_result_lv)), () -> results().size() == 6 && results().get(0).equals(first[order]));
        }
        assertEquals(Arrays.asList("智能手机X1", "蓝牙耳机", "笔记本电脑Pro", "智能手环", "纯棉T恤", "运动鞋"), results());

        // 20 goods: three more pages, then "已无更多".
        View scroll = view(R.id.search_result_scrollview_tv);
        for (int rows : new int[] {12, 18, 20}) {
            drag(scroll, -3000);
            waitUntil(rows + " rows", () -> results().size() == rows);
        }
        drag(scroll, -3000);
        assertEquals("已无更多", text(R.id.search_result_no_data_tv));
        assertEquals("护眼台灯", results().get(19));

        tapRow(view(R.id.search_result_lv), 2);
        assertTrue(current() instanceof ProductDetailsFragment);
        assertEquals("星耀 笔记本电脑Pro 14英寸 16GB+512GB", text(R.id.product_details_product_name_tv));
    }
}
