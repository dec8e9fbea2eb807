package com.gardadex.app.jiajianbao;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardadex.app.jiajianbao.Constant.Constants;
import com.gardadex.app.jiajianbao.fragment.ClassificationFragment;
import com.gardadex.app.jiajianbao.fragment.GuideFragment;
import com.gardadex.app.jiajianbao.fragment.HomePageFragment;
import com.gardadex.app.jiajianbao.fragment.LocationFragment;
import com.gardadex.app.jiajianbao.fragment.PersonalCenterFragment;
import com.gardadex.app.jiajianbao.fragment.ProductDetailsFragment;
import com.gardadex.app.jiajianbao.fragment.SearchResultFragment;
import com.gardadex.app.jiajianbao.fragment.ShoppingCartFragment;
import com.gardadex.app.jiajianbao.location.DBManager;
import com.gardadex.app.jiajianbao.location.LocationService;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Start, bottom tabs, home page, city panel, location prompt, back key, LocationFragment (jobs 1-5, 24, 25). */
public class HomeTest extends AppTestBase {

    /** The first TextView under root showing s, or null. */
    private static TextView find(View root, String s) {
        if (root instanceof TextView && s.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), s);
                if (t != null) return t;
            }
        }
        return null;
    }

    private GridView grid() {
        return view(R.id.home_page_product_gv);
    }

    private JSONArray list(String name) throws Exception {
        return post(name, "{\"page\":1,\"city\":\"\"," + session() + "}").getJSONArray("list");
    }

    private void scrollToBottom() {
        View sv = view(R.id.home_page_good_sv);
        sv.scrollTo(0, 0);
        sv.scrollTo(0, 1 << 20);
        idle();
    }

    private void type(View root, String s) {
        ((TextView) root.findViewById(R.id.fragment_location_search_et)).setText(s);
        idle();
    }

    private static void pickResult(View root, String city) {
        ListView results = root.findViewById(R.id.fragment_location_search_city_list_lv);
        TextView row = find(results, city);
        int pos = results.indexOfChild((View) row.getParent());
        results.performItemClick((View) row.getParent(), pos, pos);
        idle();
    }

    @Test
    public void startOpensHomeWithGuideCitiesServiceAndCartBadge() throws Exception {
        login();
        launch();
        assertTrue(current() instanceof HomePageFragment);
        assertTrue(activity.getFragmentManager().findFragmentByTag("LoginAcivity") instanceof GuideFragment);
        assertEquals(LocationService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(81, Constants.cities.size());
        assertEquals("鞍山市", Constants.cities.get(0));
        String lines = String.valueOf(list("getAllCart").length());
        waitUntil("the cart badge", () -> lines.equals(text(R.id.shouye_shopcartnum)));
        assertEquals("2", lines);
    }

    private void assertTab(int tv, int iv, int icon) {
        assertEquals(activity.getColor(R.color.title_background_color), ((TextView) activity.findViewById(tv)).getCurrentTextColor());
        assertEquals(icon, shadowOf(activity.findViewById(iv).getBackground()).getCreatedFromResId());
    }

    @Test
    public void bottomTabsSwitchScreensIconsAndColours() {
        launch();
        click(R.id.home_page_switch_type_ll);
        assertTrue(current() instanceof ClassificationFragment);
        assertTab(R.id.home_page_switch_type_tv, R.id.home_page_classification_iv, R.drawable.classifying_on);
        assertEquals(R.drawable.mine_off, shadowOf(activity.findViewById(R.id.home_page_main_iv).getBackground()).getCreatedFromResId());
        Fragment same = current();
        click(R.id.home_page_switch_type_ll);
        assertSame(same, current());
        click(R.id.home_page_switch_shopping_cart_ll);
        assertTrue(current() instanceof ShoppingCartFragment);
        assertTab(R.id.home_page_switch_shopping_cart_tv, R.id.home_page_shopping_car_iv, R.drawable.cart_on);
        click(R.id.home_page_switch_personal_center_ll);
        assertTrue(current() instanceof PersonalCenterFragment);
        assertTab(R.id.home_page_switch_personal_center_tv, R.id.home_page_personal_center_iv, R.drawable.personal_center_on);
        click(R.id.home_page_switch_shop_store_ll);
        assertTrue(current() instanceof HomePageFragment);
        assertTab(R.id.home_page_switch_shop_store_tv, R.id.home_page_main_iv, R.drawable.mine_on);
        assertEquals(R.drawable.personal_center_off, shadowOf(activity.findViewById(R.id.home_page_personal_center_iv).getBackground()).getCreatedFromResId());
    }

    @Test
    public void homeShowsBannerHotNewPagesTheGridAddsToCartAndOpensDetails() throws Exception {
        login();
        launch();
        ViewPager banner = view(R.id.home_page_banner_cursor_vp);
        waitUntil("banner pictures", () -> banner.getChildCount() > 0 && ((ImageView) banner.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
        assertEquals(3, banner.getAdapter().getCount());
        assertEquals(3, ((ViewGroup) view(R.id.home_page_banner_cursor_ll)).getChildCount());
        Bitmap cropped = ((BitmapDrawable) ((ImageView) banner.getChildAt(0)).getDrawable()).getBitmap();
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, cropped.getWidth());
        assertEquals(((View) banner.getParent()).getLayoutParams().height, cropped.getHeight());

        JSONArray hot = list("selectByHot"), fresh = list("selectByNew");
        int[] hotIds = {R.id.home_page_hot_good_name_first_tv, R.id.home_page_hot_good_name_second_tv, R.id.home_page_hot_good_name_third_tv};
        int[] newIds = {R.id.home_page_new_good_name_left_top_tv, R.id.home_page_new_good_name_left_bottom_tv,
                R.id.home_page_new_good_name_right_top_tv, R.id.home_page_new_good_name_right_center_tv, R.id.home_page_new_good_name_right_bottom_tv};
        for (int i = 0; i < 3; i++) assertEquals(hot.getJSONObject(i).getString("comName"), text(hotIds[i]));
        for (int i = 0; i < 5; i++) assertEquals(fresh.getJSONObject(i).getString("comName"), text(newIds[i]));

        assertEquals(hot.length(), grid().getAdapter().getCount());
        scrollToBottom();
        waitUntil("page 2", () -> grid().getAdapter().getCount() == 10);
        scrollToBottom();
        assertEquals("已无更多商品了", text(R.id.home_page_load_more_tv));
        assertEquals(10, grid().getAdapter().getCount());

        grid().getChildAt(9).findViewById(R.id.adapter_product_list_left_join_shopping_cart_tv).performClick();
        waitUntil("added", () -> "添加购物车成功！".equals(toast()));
        assertEquals(3, list("getAllCart").length());
        grid().getChildAt(9).performClick();
        idle();
        assertTrue(current() instanceof ProductDetailsFragment);
    }

    @Test
    public void loggedOutBadgeStaysZeroAndAddToCartShowsTheLoginRefusal() {
        launch();
        waitUntil("the grid", () -> grid().getChildCount() > 0);
        assertEquals("0", text(R.id.shouye_shopcartnum));
        grid().getChildAt(0).findViewById(R.id.adapter_product_list_left_join_shopping_cart_tv).performClick();
        waitUntil("the refusal", () -> "请先登录！".equals(toast()));
    }

    @Test
    public void cityPanelListsSearchesAndPicks() {
        launch();
        click(R.id.home_page_location_ll);
        View panel = activity.findViewById(R.id.main_select_city_ll);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_fm).getVisibility());
        ViewGroup hotGrid = panel.findViewById(R.id.recent_city_gv);
        assertEquals(6, hotGrid.getChildCount());
        assertEquals("北京市", ((TextView) hotGrid.getChildAt(0).findViewById(R.id.hot_already_location_city_name_tv)).getText().toString());
        View beijing = (View) find(panel, "鞍山市").getParent();
        assertEquals("A", ((TextView) beijing.findViewById(R.id.alpha_tv)).getText().toString());
        View b = (View) find(panel, "保定市").getParent();
        assertEquals(View.GONE, b.findViewById(R.id.alpha_tv).getVisibility());
        assertEquals("B", ((TextView) ((View) find(panel, "北京市").getParent()).findViewById(R.id.alpha_tv)).getText().toString());

        type(panel, "bj");
        ListView results = panel.findViewById(R.id.fragment_location_search_city_list_lv);
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(1, results.getAdapter().getCount());
        type(panel, "qqq");
        assertEquals(View.VISIBLE, panel.findViewById(R.id.fragment_location_no_result_tv).getVisibility());
        type(panel, "苏州");
        pickResult(panel, "苏州市");
        assertEquals("苏州市", Constants.city);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("苏州市", text(R.id.home_page_location_tv));
        waitUntil("home reloaded", () -> grid().getAdapter().getCount() == 6);

        // Picking for an address leaves the home city alone.
        activity.setModifyCitySelect(false);
        activity.shouOrHideSelectCity(true);
        find(panel.findViewById(R.id.recent_city_gv), "上海市").performClick();
        assertEquals("上海市", Constants.addressSelectCity);
        assertEquals("苏州市", Constants.city);
        assertEquals(View.GONE, panel.getVisibility());
    }
}
