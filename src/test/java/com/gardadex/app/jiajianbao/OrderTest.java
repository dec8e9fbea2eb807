/*
 * Drives the app's shopping screens through their views: the cart, order confirmation, adding,
 * changing and deleting addresses, payment, the order list tabs and evaluation. Each test checks
 * both what the screen shows and what the server holds afterwards, reading orders, balance, cart
 * and addresses back through post calls. The row helpers work on laid-out child views only: page
 * picks the list of the order pager's current tab, and orderRow searches that list for an order
 * id. Most tests start with loginAndLaunch, so the data they see is the demo user's, such as a
 * balance of 1000 and a two-line cart worth 327.00.
 */
package com.gardadex.app.jiajianbao;

import android.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardadex.app.jiajianbao.fragment.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;

/** Cart, order confirmation, addresses, pay success, orders and evaluation. */
public class OrderTest extends AppTestBase {

    /**
     * Finds the order with exactly this id among those getUserOrdersByUid returns under listob for
     * the current session, or null if there is none, so tests can check server state apart from
     * the screen.
     */
    private JSONObject order(String id) throws Exception {
        JSONArray a = post("getUserOrdersByUid", "{" + session() + "}").getJSONArray("listob");
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("orderid").equals(id)) return a.getJSONObject(i);
        return null;
    }

    /**
     * Returns the balance as the server's string; callers parse it and compare with a 0.001
     * tolerance, so "802" and "802.00" both pass.
     */
    private String balance() throws Exception {
        return post("getUserByKHId", "{" + session() + "}").getJSONObject("user").getString("balance");
    }

    /**
     * Searches only inside the given row, so the same id can be read from several list rows.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Read through the activity, so the cart badge can still be checked while another screen, such
     * as pay success, is showing.
     */
    private String badge() {
        return ((TextView) activity.findViewById(R.id.shouye_shopcartnum)).getText().toString();
    }

    /**
     * Counts laid-out child rows, not adapter items, so a cart that has not loaded yet, or is
     * never loaded when logged out, gives 0.
     */
    private int cartRows() {
        return ((ListView) view(R.id.shopping_cart_lv)).getChildCount();
    }

    /** Opens the city panel with the area view and picks hot city i. */
    private void pickCity(int areaId, int i) {
        View panel = activity.findViewById(R.id.main_select_city_ll);
        click(areaId);
        // The panel must open on the area click and close after the pick; if either step does not
        // happen, the helper fails there.
        assertEquals(View.VISIBLE, panel.getVisibility());
        ((ViewGroup) panel.findViewById(R.id.recent_city_gv)).getChildAt(i).findViewById(R.id.hot_already_location_city_name_tv).performClick();
        // Lets the pick's effects run before checking that the panel is gone.
        idle();
        assertEquals(View.GONE, panel.getVisibility());
    }

    /** The laid-out list of the order list's current tab. */
    private ListView page() {
        // ViewPager keeps neighbouring tabs as children in no fixed order, but with no page margin
        // tab n is laid out with its left edge at n times the pager width, e.g. tab 2 at 960 in a
        // 480-wide pager; this picks the current tab's list.
        ViewPager vp = view(R.id.order_list_page_vp);
        for (int i = 0; i < vp.getChildCount(); i++) {
            if (vp.getChildAt(i).getLeft() == vp.getCurrentItem() * vp.getWidth()) return (ListView) vp.getChildAt(i);
        }
        // No child at that edge means the tab has not been laid out yet.
        throw new AssertionError("no page " + vp.getCurrentItem());
    }

    /**
     * Matches on the end of the id text because the row shows the id after a prefix (订单号：). Gives
     * null when the order is not among the current tab's laid-out rows; one test relies on this to
     * prove an order left its tab.
     */
    private View orderRow(String id) {
        ListView lv = page();
        for (int i = 0; i < lv.getChildCount(); i++) {
            if (text(lv.getChildAt(i), R.id.adapter_order_list_id_tv).endsWith(id)) return lv.getChildAt(i);
        }
        return null;
    }

    private void openOrders(int entryId) throws Exception {
        loginAndLaunch();
        click(R.id.home_page_switch_personal_center_ll);
        click(entryId);
        assertTrue(current() instanceof MyOrderListFragment);
        // The list fills asynchronously, so the test waits for the first laid-out row before going
        // on.
        waitUntil("orders", () -> page().getChildCount() > 0);
    }

    private void loginAndLaunch() throws Exception {
        login();
        launch();
    }

    @Test
    public void cartRemoveSettlePayFromWalletThenDetailsAndHome() throws Exception {
        loginAndLaunch();
        click(R.id.home_page_switch_shopping_cart_ll);
        // The cart starts with two lines and a badge of 2; both must show before the total is
        // read.
        waitUntil("cart", () -> cartRows() == 2 && "2".equals(badge()));
        assertEquals("合计：￥327.00", text(R.id.shopping_cart_total_tv));
        View first = ((ListView) view(R.id.shopping_cart_lv)).getChildAt(0);
        assertEquals("双肩背包 ￥129.00 ×1", text(first, R.id.adapter_shopping_cart_name_tv) + " "
                + text(first, R.id.adapter_shopping_cart_price_tv) + " " + text(first, R.id.adapter_shopping_cart_sum_tv));
        // Deleting the 129.00 backpack line leaves 327.00 − 129.00 = 198.00, which the next total
        // check expects.
        first.findViewById(R.id.adapter_shopping_cart_delete_tv).performClick();
        waitUntil("line removed", () -> cartRows() == 1 && "1".equals(badge()));
        assertEquals("合计：￥198.00", text(R.id.shopping_cart_total_tv));

        click(R.id.shopping_cart_settle_tv);
        assertTrue(current() instanceof MakeSureOrderFragment);
        // The address loads after the screen opens, so it is waited for before reading it.
        waitUntil("address", () -> view(R.id.make_sure_order_address_tv).getVisibility() == View.VISIBLE);
        assertEquals("张三  13800138000\n北京朝阳区建国路88号", text(R.id.make_sure_order_address_tv));
        assertEquals(1, ((ViewGroup) view(R.id.make_sure_order_goods_ll)).getChildCount());
        assertEquals("合计：￥198.00", text(R.id.make_sure_order_total_tv));
        click(R.id.make_sure_order_submit_tv);
        waitUntil("paid", () -> current() instanceof PaySuccessFragment);

        // The order id is taken from the screen and used to find the same order on the server.
        String id = text(R.id.pay_success_order_id_tv);
        assertEquals("198.0", text(R.id.pay_success_pay_price_tv));
        assertEquals("待发货", order(id).getString("state"));
        // A balance of 1000 minus the 198.00 order gives 802.
        assertEquals(802.0, Double.parseDouble(balance()), 0.001);
        // Paying empties the server's cart, and the badge catches up asynchronously, hence the
        // wait.
        assertEquals(0, post("getAllCart", "{" + session() + "}").getJSONArray("list").length());
        waitUntil("badge", () -> "0".equals(badge()));

        click(R.id.pay_success_order_details_tv);
        assertTrue(current() instanceof OrderDetailsFragment);
        assertEquals("订单号：" + id + " 待发货 合计：￥198.00", text(R.id.adapter_order_list_id_tv) + " "
                + text(R.id.adapter_order_list_state_tv) + " " + text(R.id.adapter_order_list_total_tv));
        // Back from the details returns to pay success rather than to order confirmation, and
        // going home shows the bottom bar again.
        click(R.id.order_details_back_ll);
        assertTrue(current() instanceof PaySuccessFragment);
        click(R.id.pay_success_back_home_page_tv);
        assertTrue(current() instanceof HomePageFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_bottom_ll).getVisibility());
    }

    @Test
    public void cartLoggedOutShowsLoginDialog() {
        launch();
        click(R.id.home_page_switch_shopping_cart_ll);
        assertEquals("请先登录！", toast());
        // The login dialog is looked up under the tag of the screen that asked for it.
        DialogFragment login = (DialogFragment) activity.getFragmentManager().findFragmentByTag("ShoppingCartFragment");
        assertTrue(login instanceof LoginFragment && login.getDialog().isShowing());
        // The cart list is never filled while logged out.
        assertEquals(0, cartRows());
    }

    @Test
    public void buyNowWithShortBalanceLeavesOrderUnpaid() throws Exception {
        loginAndLaunch();
        click(R.id.home_page_search_key_ll);
        EditText key = view(R.id.search_result_key_et);
        // Setting the text alone does not search; the editor action sends the search.
        key.setText("X1");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView results = view(R.id.search_result_lv);
        waitUntil("results", () -> results.getChildCount() == 1);
        // Opens product details for the only result.
        results.performItemClick(results.getChildAt(0), 0, 0);
        idle();
        click(R.id.product_details_immediately_buy_tv);
        assertTrue(current() instanceof MakeSureOrderFragment);
        // 1999.00 is more than the balance of 1000, so payment must be refused.
        assertEquals("合计：￥1999.00", text(R.id.make_sure_order_total_tv));
        waitUntil("address", () -> view(R.id.make_sure_order_address_tv).getVisibility() == View.VISIBLE);
        click(R.id.make_sure_order_submit_tv);
        waitUntil("refused", () -> "余额不足！".equals(toast()));
        assertTrue(current() instanceof MakeSureOrderFragment);
        // The refused order is still created, in state 待付款, with the full total; the first order
        // in that state is taken.
        JSONObject o = post("getUserOrdersByUid", "{" + session() + ",\"state\":\"待付款\"}").getJSONArray("listob").getJSONObject(0);
        assertEquals(1999.0, o.getDouble("totalfee"), 0.001);
        // The refusal leaves the balance untouched.
        assertEquals(1000.0, Double.parseDouble(balance()), 0.001);
    }

    @Test
    public void addAddressRefusalsThenModifyAndDelete() throws Exception {
        login();
        // Removing address 1 before launch makes the confirmation screen show its add-address
        // prompt instead of an address.
        post("deleteReaddress", "{" + session() + ",\"readdressId\":1}");
        launch();
        click(R.id.home_page_switch_shopping_cart_ll);
        waitUntil("cart", () -> cartRows() == 2);
        click(R.id.shopping_cart_settle_tv);
        waitUntil("no address", () -> view(R.id.make_sure_order_add_address_tv).getVisibility() == View.VISIBLE);
        click(R.id.make_sure_order_submit_tv);
        assertEquals("请添加收货地址！", toast());
        click(R.id.make_sure_order_add_address_tv);
        assertTrue(current() instanceof AddAddressFragment);
        click(R.id.add_address_save_tv);
        // An empty name is reported before the other fields are checked.
        assertEquals("请输入收货人！", toast());
        ((EditText) view(R.id.add_address_name_et)).setText("王五");
        ((EditText) view(R.id.add_address_phone_et)).setText("12345");
        ((EditText) view(R.id.add_address_postcode_et)).setText("100000");
        ((EditText) view(R.id.add_address_details_address_et)).setText("长安街1号");
        click(R.id.add_address_save_tv);
        // With a name set, the five-digit phone is rejected as not a mobile number.
        assertEquals("请输入正确的手机号！", toast());
        ((EditText) view(R.id.add_address_phone_et)).setText("13812345678");
        pickCity(R.id.add_address_area_tv, 0);
        assertEquals("北京市", text(R.id.add_address_area_tv));
        click(R.id.add_address_save_tv);
        waitUntil("added", () -> current() instanceof MakeSureOrderFragment && view(R.id.make_sure_order_address_tv).getVisibility() == View.VISIBLE);
        // The address line is name, two spaces, phone, a newline, then the area shown as 北京
        // without the 市 of the area field, then the street.
        assertEquals("王五  13812345678\n北京长安街1号", text(R.id.make_sure_order_address_tv));

        click(R.id.make_sure_order_address_tv);
        assertTrue(current() instanceof ModifyAddressFragment);
        assertEquals("13812345678", text(R.id.modify_address_phone_et));
        ((EditText) view(R.id.modify_address_details_address_et)).setText("南京路2号");
        pickCity(R.id.modify_address_area_tv, 1);
        assertEquals("上海市", text(R.id.modify_address_area_tv));
        click(R.id.modify_address_save_tv);
        // Waits on the new street because the confirmation screen returns before its address is
        // reloaded.
        waitUntil("saved", () -> current() instanceof MakeSureOrderFragment && text(R.id.make_sure_order_address_tv).endsWith("南京路2号"));
        assertEquals("王五  13812345678\n上海南京路2号", text(R.id.make_sure_order_address_tv));

        click(R.id.make_sure_order_address_tv);
        click(R.id.modify_address_delete_address_tv);
        waitUntil("deleted", () -> current() instanceof MakeSureOrderFragment && view(R.id.make_sure_order_add_address_tv).getVisibility() == View.VISIBLE);
        // After the delete the server holds no addresses for the user.
        assertEquals(0, post("selectReaddress", "{" + session() + "}").getJSONArray("list").length());
    }

    @Test
    public void addressRepliesAfterLeavingTheScreen() throws Exception {
        loginAndLaunch();
        click(R.id.home_page_switch_shopping_cart_ll);
        waitUntil("cart", () -> cartRows() == 2);
        click(R.id.shopping_cart_settle_tv);
        // Pass 0 saves and expects 修改成功！; pass 1 deletes and expects 删除成功！.
        int[] actions = {R.id.modify_address_save_tv, R.id.modify_address_delete_address_tv};
        String[] replies = {"修改成功！", "删除成功！"};
        for (int i = 0; i < 2; i++) {
            waitUntil("address", () -> view(R.id.make_sure_order_address_tv).getVisibility() == View.VISIBLE);
            click(R.id.make_sure_order_address_tv);
            view(actions[i]).performClick();
            // Back is pressed right after the action, so the server's reply arrives after the
            // modify screen has been left; the reply's toast must still appear and the app must
            // stay on order confirmation.
            activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
            // Copied into an effectively final local, because the lambda cannot read the changing
            // loop index.
            String reply = replies[i];
            waitUntil(reply, () -> reply.equals(toast()));
            idle();
            assertTrue(current() instanceof MakeSureOrderFragment);
        }
        // The second pass deleted the user's only address.
        assertEquals(0, post("selectReaddress", "{" + session() + "}").getJSONArray("list").length());
    }

    @Test
    public void orderTabsFilterPayConfirmAndRowDetails() throws Exception {
        openOrders(R.id.personal_center_check_all_order_ll);
        // getCount is the adapter's five orders, unlike getChildCount, which counts laid-out rows.
        assertEquals(5, page().getCount());
        int[] tabs = {R.id.order_list_all_stay_pay_tv, R.id.order_list_stay_delivery_tv,
                R.id.order_list_stay_take_delivery_goods_tv, R.id.order_list_stay_evaluation_tv};
        String[] states = {"待付款", "待发货", "待收货", "待评价"};
        // Each of the four state tabs holds exactly one order, in the matching state.
        for (int t = 0; t < 4; t++) {
            click(tabs[t]);
            assertEquals(1, page().getChildCount());
            assertEquals(states[t], text(page().getChildAt(0), R.id.adapter_order_list_state_tv));
        }
        click(R.id.order_list_all_stay_pay_tv);
        View pay = page().getChildAt(0);
        assertEquals("付款", text(pay, R.id.adapter_order_list_action_tv));
        pay.findViewById(R.id.adapter_order_list_action_tv).performClick();
        waitUntil("paid", () -> current() instanceof PaySuccessFragment);
        assertEquals("201605200001 143.8", text(R.id.pay_success_order_id_tv) + " " + text(R.id.pay_success_pay_price_tv));
        assertEquals("待发货", order("201605200001").getString("state"));
        // Paying order 201605200001 for 143.8 leaves 1000 − 143.8 = 856.2.
        assertEquals(856.2, Double.parseDouble(balance()), 0.001);

        activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertTrue(current() instanceof MyOrderListFragment);
        click(R.id.order_list_stay_take_delivery_goods_tv);
        // The list reloads after coming back, so the row is waited for.
        waitUntil("orders again", () -> orderRow("201605170003") != null);
        View take = orderRow("201605170003");
        take.findViewById(R.id.adapter_order_list_action_tv).performClick();
        waitUntil("confirmed", () -> "确认收货成功！".equals(toast()));
        assertEquals("待评价", order("201605170003").getString("state"));
        // Once confirmed, the order moves to 待评价 and drops out of the 待收货 tab.
        assertNull(orderRow("201605170003"));

        click(R.id.order_list_stay_evaluation_tv);
        orderRow("201605170003").performClick();
        assertTrue(current() instanceof OrderDetailsFragment);
        assertEquals("订单号：201605170003 待评价", text(R.id.adapter_order_list_id_tv) + " " + text(R.id.adapter_order_list_state_tv));
        // The order details list both of the order's goods.
        assertEquals(2, ((ViewGroup) view(R.id.adapter_order_list_goods_ll)).getChildCount());
    }

    @Test
    public void evaluateEveryGoodUntilDone() throws Exception {
        openOrders(R.id.personal_center_stay_evaluation_ll);
        View row = orderRow("201605150004");
        assertEquals("评价", text(row, R.id.adapter_order_list_action_tv));
        row.findViewById(R.id.adapter_order_list_action_tv).performClick();
        idle();
        assertTrue(current() instanceof EvaluationFragment);
        click(R.id.evaluation_tv);
        // Submitting with no text is refused.
        waitUntil("refused", () -> "请输入评价内容！".equals(toast()));
        ListView goods = view(R.id.evaluation_list_lv);
        assertEquals(2, goods.getChildCount());
        View first = goods.getChildAt(0);
        EditText box = first.findViewById(R.id.adpater_evaluation_et);
        box.setText("很好0");
        // A long order's list hands a row scrolled away to another good.
        goods.getAdapter().getView(1, first, goods);
        assertEquals("", box.getText().toString());
        box.setText("很好1");
        goods.getAdapter().getView(0, first, goods);
        assertEquals("很好0", box.getText().toString());
        click(R.id.evaluation_tv);
        waitUntil("done", () -> {
            try {
                // A failed query or a missing order (getString on null) counts as not done yet, so
                // the wait keeps polling until the server marks the order 已完成.
                return "已完成".equals(order("201605150004").getString("state"));
            } catch (Exception e) {
                return false;
            }
        });
        idle();
        assertEquals("评价成功！", toast());
        assertTrue(current() instanceof MyOrderListFragment);
    }
}
