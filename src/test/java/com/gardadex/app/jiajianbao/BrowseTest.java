/*
 * End-to-end tests of browsing in the shop app. Each test launches LoginActivity against the fresh
 * server from AppTestBase and moves between screens by clicking views and dispatching synthetic
 * drags. It runs the main looper until replies arrive, then checks rows, texts, toasts and the
 * current fragment. Some tests change the server's records by reflection before the app asks for
 * them. Others hold the server's lock so the screen can be checked before a reply is let through.
 */
package com.gardadex.app.jiajianbao;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardadex.app.jiajianbao.Constant.Constants;
import com.gardadex.app.jiajianbao.fragment.ClassificationFragment;
import com.gardadex.app.jiajianbao.fragment.EvaluationListFragment;
import com.gardadex.app.jiajianbao.fragment.LoginFragment;
import com.gardadex.app.jiajianbao.fragment.MakeSureOrderFragment;
import com.gardadex.app.jiajianbao.fragment.ProductDetailsFragment;
import com.gardadex.app.jiajianbao.fragment.ProductListFragment;
import com.gardadex.app.jiajianbao.fragment.SearchResultFragment;
import com.gardadex.app.jiajianbao.fragment.ShoppingCartFragment;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search, hot / new list, classification, details and all comments. */
public class BrowseTest extends AppTestBase {

    /** A finger drag of dy px over v: up from its bottom edge (dy < 0) or down from its top. */
    private static void drag(View v, int dy) {
        // idle() afterwards lets any request the drag started be answered.
        touch(v, dy);
        idle();
    }

    /** The same drag with no reply let in afterwards. */
    private static void touch(View v, int dy) {
        long t = SystemClock.uptimeMillis();
        // Starting 5 px inside the edge keeps the down event within the view: for dy = -3000 on a
        // 900 px view, the finger goes from y = 895 to y = -2105.
        float x = v.getWidth() / 2f, y = dy < 0 ? v.getHeight() - 5 : 5;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Twenty moves 20 ms apart spread the drag over 400 ms, each step being dy/20 (for example
        // -150 px when dy = -3000); the up event comes 100 ms after the last move.
        for (int i = 1; i <= 20; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + dy * i / 20f, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** The texts of the nameId views in the list's laid-out rows. */
    private static List<String> names(ViewGroup list, int nameId) {
        List<String> names = new ArrayList<>();
        // Only laid-out children are read, so rows scrolled off or not yet laid out are missed.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(nameId)).getText().toString());
        }
        return names;
    }

    private static void tapRow(AdapterView<?> list, int position) {
        // The child index is the adapter position minus the first visible position, so the row
        // must be on screen.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        idle();
    }

    private static int count(AdapterView<?> list) {
        return list.getAdapter().getCount();
    }

    private void type(int id, String s) {
        ((EditText) view(id)).setText(s);
    }

    private void search(String key) {
        type(R.id.search_result_key_et, key);
        ((EditText) view(R.id.search_result_key_et)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    private List<String> results() {
        return names(view(R.id.search_result_lv), R.id.adapter_search_result_good_name_tv);
    }

    /** Opens the details of 智能手机X1 (two pictures, two comments) through the search screen. */
    private void openPhone() {
        launch();
        click(R.id.home_page_search_key_ll);
        search("X1");
        waitUntil("search results", () -> results().size() > 0);
        assertEquals(Arrays.asList("智能手机X1"), results());
        tapRow(view(R.id.search_result_lv), 0);
        assertTrue(current() instanceof ProductDetailsFragment);
    }

    private int cartLines() throws Exception {
        return post("getAllCart", "{" + session() + "}").getJSONArray("list").length();
    }

    @Test
    public void searchKeywordSortOrdersPagingAndDetails() throws Exception {
        launch();
        click(R.id.home_page_search_key_ll);
        ((List<?>) get(good("笔记本电脑Pro"), "comPic")).clear();   // a good with no picture
        search("星耀");
        waitUntil("search results", () -> results().size() > 0);
        assertEquals(Arrays.asList("智能手机X1", "笔记本电脑Pro"), results());

        // With an empty box a sort order lists every good, 6 a page.
        type(R.id.search_result_key_et, "");
        // The drop-down list of sort orders, shown by the comprehensive-sort button and hidden
        // again after a pick.
        ListView orders = view(R.id.search_result_sort_condition_lv);
        // A new order empties the shown rows before its reply (the server waits meanwhile).
        ListView list = view(R.id.search_result_lv);
        click(R.id.search_result_comprehensive_sort_ll);
        // While this thread holds the lock, the assertion sees the list as it is right after the
        // tap.
        synchronized (get(server, "lock")) {
            tapRow(orders, 2);
            assertEquals(0, list.getChildCount());
        }
        // First good of each order: 综合, 按销量 (ascending), 按评论数, price high to low, low to high.
        String[] first = {"智能手机X1", "羽绒服", "智能手机X1", "笔记本电脑Pro", "重庆火锅底料"};
        // Orders 1 to 4 are visited and then 0 again, so the default order is the one left for the
        // full-page check after the loop.
        for (int order : new int[] {1, 2, 3, 4, 0}) {
            click(R.id.search_result_comprehensive_sort_ll);
            assertEquals(View.VISIBLE, orders.getVisibility());
            tapRow(orders, order);
            assertEquals(View.GONE, orders.getVisibility());
            waitUntil("order " + order, () -> results().size() == 6 && results().get(0).equals(first[order]));
        }
        assertEquals(Arrays.asList("智能手机X1", "蓝牙耳机", "笔记本电脑Pro", "智能手环", "纯棉T恤", "运动鞋"), results());

        // 20 goods: three more pages, then "已无更多"; a second pull while a page is on its way
        // asks for nothing more.
        View scroll = view(R.id.search_result_scrollview_tv);
        // This touch asks for page 2 but gets no idle, so its reply is still pending when the
        // first drag pulls again; the count of 12 shows that second pull added nothing.
        touch(scroll, -3000);
        for (int rows : new int[] {12, 18, 20}) {
            drag(scroll, -3000);
            waitUntil(rows + " rows", () -> results().size() == rows);
        }
        // A pull once all 20 rows are shown fetches nothing and shows the end-of-list text.
        drag(scroll, -3000);
        assertEquals("已无更多", text(R.id.search_result_no_data_tv));
        assertEquals(20, results().size());
        assertEquals("护眼台灯", results().get(19));

        tapRow(view(R.id.search_result_lv), 2);
        assertTrue(current() instanceof ProductDetailsFragment);
        assertEquals("星耀 笔记本电脑Pro 14英寸 16GB+512GB", text(R.id.product_details_product_name_tv));
    }

    @Test
    public void searchPriceRangeAndItsRefusals() {
        launch();
        click(R.id.home_page_search_key_ll);
        search("无此商品");
        // A keyword that matches nothing makes the no-data text visible instead of rows.
        waitUntil("no result", () -> view(R.id.search_result_no_data_tv).getVisibility() == View.VISIBLE);
        assertEquals("暂无此商品", text(R.id.search_result_no_data_tv));

        type(R.id.search_result_key_et, "");
        click(R.id.search_result_price_section_ll);
        type(R.id.search_result_ubound_et, "100");
        type(R.id.search_result_lbound_et, "50");
        click(R.id.search_result_price_section_sure_tv);
        waitUntil("goods of 50 to 100", () -> results().size() == 5);
        assertEquals(Arrays.asList("纯棉T恤", "有机牛奶整箱", "坚果礼盒", "不锈钢保温杯", "护眼台灯"), results());

        // The lower bound must not be the greater one; with one field empty nothing happens.
        click(R.id.search_result_price_section_ll);
        type(R.id.search_result_ubound_et, "50");
        type(R.id.search_result_lbound_et, "100");
        click(R.id.search_result_price_section_sure_tv);
        assertEquals("下边界不得大于上边界！", toast());
        type(R.id.search_result_lbound_et, "");
        click(R.id.search_result_price_section_sure_tv);
        // A toast count still at 1 shows that the attempt with an empty field raised no second
        // toast; the price panel stays open with the earlier 5 rows.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(View.VISIBLE, view(R.id.search_result_price_section_rl).getVisibility());
        assertEquals(5, results().size());
    }

    @Test
    public void hotListPullsPagesAddsToCartAndOpensDetails() throws Exception {
        // The session is stored before launch, so the add-to-cart below runs as the demo user.
        login();
        launch();
        click(R.id.hot_new_good_check_more_hot_good_ll);
        assertTrue(current() instanceof ProductListFragment);
        assertEquals("热门", text(R.id.product_list_title_tv));
        PullToRefreshGridView pull = view(R.id.product_list_gv);
        GridView grid = pull.getRefreshableView();
        waitUntil("page 1", () -> count(grid) == 6);

        // The first long drag only reaches the grid's end; the short second one starts the pull-up
        // that loads the next page.
        drag(pull, -2000);   // scrolls to the end of the grid
        drag(pull, -300);    // pulls up there
        // Nine rows means page 2 held 3, and the next pull is expected to report the last page.
        waitUntil("page 2", () -> count(grid) == 9);
        drag(pull, -2000);
        drag(pull, -300);
        assertEquals("已经是最后一页了", toast());
        assertEquals(9, count(grid));
        // Dragging to the top and pulling there refreshes, which brings back only page 1.
        drag(pull, 2000);
        drag(pull, 300);
        waitUntil("page 1 again", () -> count(grid) == 6);

        // Hot goods, best sellers first.
        assertEquals("重庆火锅底料", names(grid, R.id.adapter_product_list_left_name_tv).get(0));
        View first = grid.getChildAt(0);
        // The server's cart line count is read before and after, so the check does not depend on
        // how many lines are seeded.
        int before = cartLines();
        first.findViewById(R.id.adapter_product_list_left_join_shopping_cart_tv).performClick();
        waitUntil("added", () -> "添加购物车成功！".equals(toast()));
        assertEquals(before + 1, cartLines());
        first.performClick();
        idle();
        assertTrue(current() instanceof ProductDetailsFragment);
        assertEquals("山城 牛油火锅底料 400g", text(R.id.product_details_product_name_tv));
    }

    @Test
    public void hotListKeepsItsKindAndEndsEveryRefresh() throws Exception {
        launch();
        click(R.id.hot_new_good_check_more_hot_good_ll);
        PullToRefreshGridView pull = view(R.id.product_list_gv);
        GridView grid = pull.getRefreshableView();
        waitUntil("page 1", () -> grid.getCount() == 6);
        // A list of the other kind is built mid-test; the refresh that follows must still ask for
        // hot goods, which the first name confirms.
        ProductListFragment.newInstance(activity, 1);   // a new-goods list made meanwhile
        // The 4th hot good has no picture, the 5th lacks its price: the four before it show.
        ((List<?>) get(good("纯棉T恤"), "comPic")).clear();
        // Nulling the field by reflection leaves that record without a price in the next reply.
        field(good("蓝牙耳机"), "truePrice").set(good("蓝牙耳机"), null);
        drag(pull, 2000);
        drag(pull, 300);
        waitUntil("hot goods up to the bad one", () -> !pull.isRefreshing() && grid.getCount() == 4);
        assertEquals("重庆火锅底料", names(grid, R.id.adapter_product_list_left_name_tv).get(0));

        // Offline, and then with the server gone, a pull ends; a failed one leaves no stale rows.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, the pull must end at once without waiting for a reply.
        shadowOf(cm).setActiveNetworkInfo(null);
        drag(pull, 300);
        assertFalse(pull.isRefreshing());
        shadowOf(cm).setActiveNetworkInfo(online);
        drag(pull, 300);
        waitUntil("page 1 again", () -> !pull.isRefreshing() && grid.getCount() == 4);
        // With the server stopped the request fails, and afterwards the grid must hold 0 rows.
        server.stop();
        drag(pull, 300);
        waitUntil("the failed pull", () -> !pull.isRefreshing() && grid.getCount() == 0);
    }

    @Test
    public void classificationCategoriesPagingSearchAndDetails() {
        launch();
        click(R.id.home_page_switch_type_ll);
        assertTrue(current() instanceof ClassificationFragment);
        ListView menu = view(R.id.classification_menu_lv);
        GridView goods = view(R.id.classification_content_gv);
        // Both the five categories and a first page of six recommended goods must arrive before
        // any drag.
        waitUntil("categories and recommended goods", () -> count(menu) == 5 && count(goods) == 6);
        assertEquals(Arrays.asList("热门推荐", "数码电器", "服饰鞋包", "食品生鲜", "家居日用"), names(menu, R.id.adapter_classification_name_tv));
        assertEquals("东北大米5kg", names(goods, R.id.adapter_classification_good_list_good_name_tv).get(0));

        // The goods fill less than the screen: the drag starts on the blank space below them.
        View scroll = view(R.id.classification_content_sv);
        // This drag reaches the bottom and loads page 2, giving 6 + 3 = 9 goods.
        drag(scroll, -3000);
        waitUntil("page 2", () -> count(goods) == 9);
        drag(scroll, -3000);
        assertEquals("已无更多", text(R.id.classification_content_no_data_tv));

        // Row 3 of the menu is the fourth category; its page of 6 goods replaces the recommended
        // ones.
        tapRow(menu, 3);
        waitUntil("食品生鲜", () -> count(goods) == 6 && names(goods, R.id.adapter_classification_good_list_good_name_tv).contains("重庆火锅底料"));
        assertEquals(Arrays.asList("东北大米5kg", "有机牛奶整箱", "坚果礼盒", "阳澄湖大闸蟹", "重庆火锅底料", "西安肉夹馍礼包"),
                names(goods, R.id.adapter_classification_good_list_good_name_tv));
        tapRow(goods, 3);
        assertTrue(current() instanceof ProductDetailsFragment);
        assertEquals("湖鲜 阳澄湖大闸蟹礼券 8只装", text(R.id.product_details_product_name_tv));

        // Back from details must return to the classification screen it was opened from.
        click(R.id.product_details_back_ll);
        assertTrue(current() instanceof ClassificationFragment);
        click(R.id.classification_search_good_name_rl);
        assertTrue(current() instanceof SearchResultFragment);
    }

    @Test
    public void detailsShowTheGoodAndItsActions() throws Exception {
        login();
        openPhone();
        // The pager's page count and the indicator's child count both match the two pictures of
        // this good.
        ViewPager pictures = view(R.id.product_details_product_vp);
        assertEquals(2, pictures.getAdapter().getCount());
        assertEquals(2, ((ViewGroup) view(R.id.product_details_product_switch_ll)).getChildCount());
        assertEquals("星耀 智能手机X1 8GB+128GB 曜石黑", text(R.id.product_details_product_name_tv));
        // The price text joins the currency sign and the amount with a tab and shows two decimals.
        assertEquals("￥\t1999.00", text(R.id.product_details_product_price_tv));
        assertEquals("星耀", text(R.id.product_details_product_brand_tv));
        assertEquals("支持7天无理由退货", text(R.id.product_details_product_preferential_tv));
        // The comment fields fill in after the details, so they are awaited; the phone number
        // shows with its middle four digits masked.
        waitUntil("first comment", () -> "138****8000".equals(text(R.id.product_details_phone_num_tv)));
        assertEquals("第二次买了，送给家人，很满意。", text(R.id.product_details_evaluation_tv));
        assertEquals("2016.05.14", text(R.id.product_details_evaluation_time_tv));
        // The web page is loaded from the client interface with the good's id as comid.
        assertEquals(Constants.getInterface("client") + "?comid=1", shadowOf((WebView) view(R.id.product_details_good_wv)).getLastLoadedUrl());

        // 查看更多产品详情 slides to the web page; a pull down there slides back.
        View menu = view(R.id.product_details_parent_sm);
        click(R.id.product_details_check_details_tv);
        // A positive offset means the SlidingMenu moved to the web page. A 300 px drag down
        // exceeds the touch slop, and with the page at its top it scrolls back to 0.
        assertTrue(menu.getScrollY() > 0);
        drag(menu, 300);
        assertEquals(0, menu.getScrollY());

        click(R.id.product_details_contact_customer_service_ll);
        waitUntil("phone dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("400-800-8888", shadowOf(dialog).getMessage().toString());
        // The positive button starts an activity whose data is a tel: URI of the number shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("tel:400-800-8888", shadowOf(activity).getNextStartedActivity().getDataString());

        click(R.id.product_details_add_shopping_cart_tv);
        // The badge lives on the main screen, outside the current fragment, so it is looked up
        // through the activity.
        waitUntil("cart badge", () -> "3".equals(((TextView) activity.findViewById(R.id.shouye_shopcartnum)).getText().toString()));
        assertEquals("添加购物车成功！", toast());

        click(R.id.product_details_immediately_buy_tv);
        assertTrue(current() instanceof MakeSureOrderFragment);
        click(R.id.make_sure_order_back_ll);
        assertTrue(current() instanceof ProductDetailsFragment);
        click(R.id.product_details_shopping_cart_ll);
        assertTrue(current() instanceof ShoppingCartFragment);
    }

    @Test
    public void addToCartLoggedOutOpensTheLoginDialog() throws Exception {
        // Logged out, the server refuses the cart request, and the dialog is looked up under the
        // details fragment's name as its tag.
        openPhone();
        click(R.id.product_details_add_shopping_cart_tv);
        waitUntil("the server's refusal", () -> "请先登录！".equals(toast()));
        LoginFragment dialog = (LoginFragment) activity.getFragmentManager().findFragmentByTag("ProductDetailsFragment");
        dialog.dismiss();
        idle();

        // Leaving before the reply (the server waits until the screen is gone): its toast, and no dialog.
        ShadowToast.reset();
        // With the lock held, the refusal cannot arrive until both taps have run and the looper
        // has advanced a second.
        synchronized (get(server, "lock")) {
            view(R.id.product_details_add_shopping_cart_tv).performClick();
            view(R.id.product_details_back_ll).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        waitUntil("the refusal", () -> "请先登录！".equals(toast()));
        // The search results reached by going back stay the current screen after the late reply.
        assertTrue(current() instanceof SearchResultFragment);
    }

    @Test
    public void allCommentsListAndActions() throws Exception {
        login();
        // A five-digit phone checks that a number this short is shown whole, unmasked.
        field(user(0), "phone").set(user(0), "12345");   // a phone shorter than a mobile number
        openPhone();
        waitUntil("first comment", () -> "12345".equals(text(R.id.product_details_phone_num_tv)));
        click(R.id.product_details_check_all_evaluation_ll);
        assertTrue(current() instanceof EvaluationListFragment);
        ListView list = view(R.id.evaluation_list_evaluation_lv);
        waitUntil("comments", () -> count(list) == 2);
        assertEquals(Arrays.asList("第二次买了，送给家人，很满意。", "手机很流畅，拍照清楚，物流也快。"), names(list, R.id.adapter_evalution_tv));
        // The second commenter's eleven-digit phone is masked in the middle, while the short one
        // shows as it is.
        assertEquals(Arrays.asList("12345", "139****9000"), names(list, R.id.adapter_evalution_phone_tv));
        // A later comment lacking its user's fields: those before it still show.
        ((List<?>) get(get(server, "data"), "users")).remove(1);
        // Going back and in again makes the list send a fresh request that sees the removed user.
        click(R.id.evaluation_list_back_ll);
        click(R.id.product_details_check_all_evaluation_ll);
        ListView first = view(R.id.evaluation_list_evaluation_lv);
        waitUntil("the first comment", () -> first.getChildCount() == 1);

        click(R.id.product_details_add_shopping_cart_tv);
        waitUntil("added", () -> "添加购物车成功！".equals(toast()));
        // Three lines on the server show that the add from the comments screen took effect.
        assertEquals(3, cartLines());
        click(R.id.product_details_immediately_buy_tv);
        assertTrue(current() instanceof MakeSureOrderFragment);
        click(R.id.make_sure_order_back_ll);
        // Back from the order screen must return to the comments list it was opened from.
        assertTrue(current() instanceof EvaluationListFragment);
        click(R.id.evaluation_list_enter_shopping_cart_ll);
        assertTrue(current() instanceof ShoppingCartFragment);
    }
}
