/*
 * Robolectric tests that drive the shop's home screen through LoginActivity and check the screen
 * against what the test server returns for the same requests. Each test launches the activity,
 * clicks or types into views, and waits for asynchronous replies before asserting. The helpers
 * search a view tree for text, read the goods grid by position, scroll to the bottom to load more,
 * and type into or pick from the city search. Some assertions read static state in Constants
 * (city, cities, addressSelectCity), so they depend on what the app wrote there during the same
 * test.
 */
package com.gardadex.app.jiajianbao;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.gardadex.app.jiajianbao.Constant.Constants;
import com.gardadex.app.jiajianbao.fragment.*;
import com.gardadex.app.jiajianbao.location.DBManager;
import com.gardadex.app.jiajianbao.location.LocationService;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Start, bottom tabs, home page, city panel, location prompt, back key, LocationFragment. */
public class HomeTest extends AppTestBase {

    /** The first TextView under root showing s. */
    private static TextView find(View root, String s) {
        // The search is depth first: the root is tested before its children, and children are
        // tried in order, so the first match in layout order wins. contentEquals compares only the
        // characters, so styled text with the same letters still matches. The method returns null
        // when no TextView matches.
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

    private JSONArray list(String name, int page) throws Exception {
        return list(name, page, "");
    }

    /**
     * The body is built by concatenation, so session() must return bare object members without
     * braces. Page 2 with an empty city gives {"page":2,"city":"",<session>}. The empty city used
     * by the two-argument overload asks for the list that is not filtered by city.
     */
    private JSONArray list(String name, int page, String city) throws Exception {
        return post(name, "{\"page\":" + page + ",\"city\":\"" + city + "\"," + session() + "}").getJSONArray("list");
    }

    /** Waits until the home grid shows the goods of city's first page, in order. */
    private void gridShows(String city) throws Exception {
        // The expected page is fetched straight from the server, so the comparison does not rely
        // on fixture contents written into the test.
        JSONArray goods = list("selectCom", 1, city);
        // The adapter is filled asynchronously, so the count is polled rather than read once.
        waitUntil("the goods of " + city, () -> grid().getAdapter().getCount() == goods.length());
        for (int i = 0; i < goods.length(); i++) {
            assertEquals(goods.getJSONObject(i).getString("comName"), name(i));
        }
    }

    /**
     * getChildAt(i) is a child view index, not an adapter position, so it names item i only while
     * the grid lays out its items from the first one onward.
     */
    private String name(int i) {
        return ((TextView) grid().getChildAt(i).findViewById(R.id.adapter_product_list_left_name_tv)).getText().toString();
    }

    private void scrollToBottom() {
        View sv = view(R.id.home_page_good_sv);
        // Scrolling to the top before jumping 1 << 20 (1,048,576) pixels down guarantees a real
        // scroll change, even when the view already sits at the bottom.
        sv.scrollTo(0, 0);
        sv.scrollTo(0, 1 << 20);
        idle();
    }

    private static String letter(View list, String city) {
        // The letter header is a sibling of the city's TextView inside the same row. A header that
        // is not VISIBLE is reported as "".
        TextView alpha = ((View) find(list, city).getParent()).findViewById(R.id.alpha_tv);
        return alpha.getVisibility() == View.VISIBLE ? alpha.getText().toString() : "";
    }

    private void type(View root, String s) {
        ((TextView) root.findViewById(R.id.fragment_location_search_et)).setText(s);
        idle();
    }

    private static void pickResult(View root, String city) {
        ListView results = root.findViewById(R.id.fragment_location_search_city_list_lv);
        TextView row = find(results, city);
        // The row's index among the list's children serves as both position and id, which is
        // correct only while the first shown row is adapter item 0.
        int pos = results.indexOfChild((View) row.getParent());
        results.performItemClick((View) row.getParent(), pos, pos);
        idle();
    }

    @Test
    public void startOpensHomeGuideCitiesAndCartBadge() throws Exception {
        // Logging in before launch lets startup see a session, which the cart badge needs.
        login();
        launch();
        assertTrue(current() instanceof HomePageFragment);
        // The guide dialog is looked up by the tag the app shows it under, spelled as it stands.
        assertTrue(activity.getFragmentManager().findFragmentByTag("LoginAcivity") instanceof GuideFragment);
        assertEquals(81, Constants.cities.size());
        assertEquals("鞍山市", Constants.cities.get(0));
        // The expected badge is the number of cart lines the server reports for the session.
        String lines = String.valueOf(list("getAllCart", 1).length());
        waitUntil("the cart badge", () -> lines.equals(text(R.id.shouye_shopcartnum)));
        assertEquals("2", lines);
    }

    @Test
    public void recreatedActivityStartsAtHomeWithoutStaleFragments() {
        // An ActivityController is built directly here instead of calling launch(), because
        // recreate() needs the controller.
        org.robolectric.android.controller.ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        activity = c.get();
        idle();
        click(R.id.home_page_search_key_ll);
        assertTrue(current() instanceof SearchResultFragment);
        // recreate() runs destroy and create with saved state, as after a configuration change.
        activity = c.recreate().get();
        idle();
        // Fragments rebuilt by the system would miss the static state that newInstance sets.
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
        assertTrue(current() instanceof HomePageFragment);
    }

    private void assertTab(int tv, int iv, int icon) {
        // A tab counts as selected when its label has the title colour and its icon was inflated
        // from the given drawable. The resource id is read from Robolectric's shadow of the
        // background.
        assertEquals(activity.getColor(R.color.title_background_color), ((TextView) activity.findViewById(tv)).getCurrentTextColor());
        assertEquals(icon, shadowOf(activity.findViewById(iv).getBackground()).getCreatedFromResId());
    }

    @Test
    public void bottomTabsSwitchScreensIconsAndColours() {
        launch();
        click(R.id.home_page_switch_type_ll);
        assertTrue(current() instanceof ClassificationFragment);
        assertTab(R.id.home_page_switch_type_tv, R.id.home_page_classification_iv, R.drawable.classifying_on);
        // Leaving the home tab must switch its icon to the off drawable.
        assertEquals(R.drawable.mine_off, shadowOf(activity.findViewById(R.id.home_page_main_iv).getBackground()).getCreatedFromResId());
        Fragment same = current();
        // Clicking the tab that is already shown must keep the same fragment instance rather than
        // build a new one.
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
    }

    @Test
    public void homeBannerHotNewPagingCartAndDetails() throws Exception {
        ((java.util.Map<String, byte[]>) get(server, "pictures")).put("adve2", "no picture".getBytes());  // the server's picture cache
        ((java.util.List<?>) get(good("智能手机X1"), "comPic")).clear();   // a new good, on the grid's first page, with no picture
        // By default Robolectric turns any bytes into a bitmap. With false, undecodable data
        // yields null, so the placeholder path is exercised.
        ShadowBitmapFactory.setAllowInvalidImageData(false);  // decode as a device does: null
        login();
        launch();
        ViewPager banner = view(R.id.home_page_banner_cursor_vp);
        waitUntil("banner pictures", () -> banner.getChildCount() > 1 && ((ImageView) banner.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
        waitUntil("the placeholder for a picture that can't be decoded", () -> ((ImageView) banner.getChildAt(1)).getDrawable() != null);
        assertEquals(3, banner.getAdapter().getCount());
        assertEquals(3, ((ViewGroup) view(R.id.home_page_banner_cursor_ll)).getChildCount());
        // The first banner bitmap must be scaled to the display width and the height of the
        // banner's container.
        Bitmap cropped = ((BitmapDrawable) ((ImageView) banner.getChildAt(0)).getDrawable()).getBitmap();  // screen wide, banner high
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, cropped.getWidth());
        assertEquals(((View) banner.getParent()).getLayoutParams().height, cropped.getHeight());

        JSONArray hot = list("selectByHot", 1), fresh = list("selectByNew", 1);
        // Only the first 5 new goods and the first 3 hot goods are checked, by name, anywhere
        // under their sections.
        for (int i = 0; i < 5; i++) {
            assertNotNull(find(view(R.id.home_page_new_good_ll), fresh.getJSONObject(i).getString("comName")));
        }
        for (int i = 0; i < 3; i++) assertNotNull(find(view(R.id.home_page_hot_good_ll), hot.getJSONObject(i).getString("comName")));

        // The grid: all goods, page by page; a bottom reached offline skips no page.
        JSONArray goods = list("selectCom", 1);
        assertEquals(goods.length(), grid().getAdapter().getCount());
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo net = cm.getActiveNetworkInfo();
        // Reaching the bottom with no active network must not advance the page counter. The loop
        // below expects page 2 next, so a skipped page would make the counts disagree.
        shadowOf(cm).setActiveNetworkInfo(null);
        scrollToBottom();
        shadowOf(cm).setActiveNetworkInfo(net);
        // The page count comes from a request without a page field. Each pass appends the server's
        // next page and scrolls once to trigger its load.
        for (int page = 2; page <= post("selectCom", "{}").getInt("page"); page++) {
            JSONArray more = list("selectCom", page);
            for (int i = 0; i < more.length(); i++) goods.put(more.get(i));
            scrollToBottom();
            waitUntil("page " + page, () -> grid().getAdapter().getCount() == goods.length());
        }
        // One more scroll after the last page must show the no-more-goods text instead of loading.
        scrollToBottom();
        assertEquals("已无更多商品了", text(R.id.home_page_load_more_tv));
        int all = goods.length();
        for (int i = 0; i < all; i++) assertEquals(goods.getJSONObject(i).getString("comName"), name(i));

        // The second-to-last good is added to the cart. After login the cart holds 2 lines, as the
        // first test asserts, so one addition makes 3.
        grid().getChildAt(all - 2).findViewById(R.id.adapter_product_list_left_join_shopping_cart_tv).performClick();
        waitUntil("added", () -> "添加购物车成功！".equals(toast()));
        assertEquals(3, list("getAllCart", 1).length());
        // Clicking the item itself, not its cart button, opens the details screen.
        grid().getChildAt(all - 2).performClick();
        idle();
        assertTrue(current() instanceof ProductDetailsFragment);
    }

    @Test
    public void loggedOutBadgeZeroAndCartRefused() {
        // Without login() the badge shows "0" and adding to the cart is refused with a toast.
        launch();
        waitUntil("the grid", () -> grid().getChildCount() > 0);
        assertEquals("0", text(R.id.shouye_shopcartnum));
        grid().getChildAt(0).findViewById(R.id.adapter_product_list_left_join_shopping_cart_tv).performClick();
        waitUntil("the refusal", () -> "请先登录！".equals(toast()));
    }

    @Test
    public void cityPanelListsSearchesAndPicks() throws Exception {
        launch();
        click(R.id.home_page_location_ll);
        View panel = activity.findViewById(R.id.main_select_city_ll);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // While the city panel is open, the main fragment container is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.main_fm).getVisibility());
        ViewGroup hotGrid = panel.findViewById(R.id.recent_city_gv);
        assertEquals(6, hotGrid.getChildCount());
        assertNotNull(find(hotGrid, "重庆市"));
        // The full list: a letter above the first city of each pinyin group only.
        View all = (View) find(panel, "鞍山市").getParent().getParent();
        assertEquals(Constants.cities.size(), ((ListView) all).getAdapter().getCount());
        // A letter is shown only above the first city of its group, so 保定市, later in the B group
        // than 北京市, shows none.
        assertEquals("A", letter(all, "鞍山市"));
        assertEquals("B", letter(all, "北京市"));
        assertEquals("", letter(all, "保定市"));
        // Shrinking the panel to 200 pixels and restoring it mimics the keyboard opening and
        // closing. The panel must survive both layouts.
        for (int h : new int[]{200, ViewGroup.LayoutParams.MATCH_PARENT}) {  // the soft keyboard opens and closes
            panel.getLayoutParams().height = h;
            panel.requestLayout();
            idle();
        }
        assertEquals(View.VISIBLE, panel.getVisibility());

        // The letters "bj" match exactly two cities. A query that matches nothing shows the
        // no-result text and hides the list.
        type(panel, "bj");
        ListView results = panel.findViewById(R.id.fragment_location_search_city_list_lv);
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(2, results.getAdapter().getCount());
        assertNotNull(find(results, "北京市"));
        assertNotNull(find(results, "宝鸡市"));
        type(panel, "qqq");
        assertEquals(View.VISIBLE, panel.findViewById(R.id.fragment_location_no_result_tv).getVisibility());
        assertEquals(View.GONE, results.getVisibility());
        type(panel, "苏州");
        pickResult(panel, "苏州市");
        // Picking a result sets Constants.city, closes the panel, updates the title and reloads
        // the grid for that city.
        assertEquals("苏州市", Constants.city);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("苏州市", text(R.id.home_page_location_tv));
        gridShows("苏州市");

        // Picking for an address leaves the home city alone.
        activity.setModifyCitySelect(false);
        activity.shouOrHideSelectCity(true);
        find(panel.findViewById(R.id.recent_city_gv), "上海市").performClick();
        assertEquals("上海市", Constants.addressSelectCity);
        assertEquals("苏州市", Constants.city);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    @Config(shadows = LoginTest.SuzhouGeocoder.class)
    public void locationPromptDeniedThenGranted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        launch();
        // Launch asks for location permissions with request code 1. Denying both shows the
        // location-failure toast.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("定位失败！", toast());

        // The location keeps its default coordinates, because the installed Geocoder shadow
        // answers 苏州市 for any point.
        Location at = new Location(LocationManager.NETWORK_PROVIDER);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at);
        shadowOf(app).grantPermissions(asked);
        // Waiting for the grid's first load keeps it from mixing with the reload the located city
        // causes.
        waitUntil("the grid", () -> grid().getAdapter().getCount() == 6);
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The first started service comes from onCreate and is discarded. The next one must be
        // LocationService, started because the grant was reported.
        shadowOf(app).getNextStartedService();  // onCreate's start
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Robolectric does not run started services by itself, so the service is built and started
        // here to deliver the location.
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        idle();
        assertEquals("苏州市", text(R.id.home_page_location_tv));
        gridShows("苏州市");
    }

    @Test
    public void backKeyPopsClosesPanelThenAsks() {
        // Granted up front: a second, unanswered permission request would be cancelled with a toast.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        click(R.id.home_page_search_key_ll);
        assertTrue(current() instanceof SearchResultFragment);
        // Back on a pushed screen pops it and returns to home.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        idle();
        assertTrue(current() instanceof HomePageFragment);
        click(R.id.home_page_location_ll);
        // Back with the city panel open only closes the panel and shows no toast.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(View.GONE, activity.findViewById(R.id.main_select_city_ll).getVisibility());
        assertNull(toast());
        // Back on the home screen shows the press-again-to-exit toast and leaves the activity
        // running.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出程序！", toast());
        assertFalse(activity.isFinishing());
    }

    /**
     * A target fragment that records the request code of the last onActivityResult call, so a test
     * can tell that a dialog reported to it.
     */
    public static class Target extends Fragment {
        int result;

        @Override
        public void onActivityResult(int request, int code, android.content.Intent data) {
            result = request;
        }
    }

    @Test
    public void locationFragmentDialogAndCityDb() {
        launch();
        Target target = new Target();
        activity.getFragmentManager().beginTransaction().add(target, "target").commitNow();
        // The dialog is opened with 苏州市 as the current city and a target request code of 7.
        LocationFragment dialog = LocationFragment.newInstance(activity, "苏州市", false, false);
        dialog.setTargetFragment(target, 7);
        dialog.show(activity.getFragmentManager(), "location");
        idle();
        View root = dialog.getView();
        assertEquals("苏州市", ((TextView) root.findViewById(R.id.fragment_location_current_city_tv)).getText().toString());
        // The chosen-city section holds that city alone.
        ViewGroup chosen = root.findViewById(R.id.recent_city_gv);
        assertEquals(1, chosen.getChildCount());
        assertNotNull(find(chosen, "苏州市"));
        // The adapter count is checked as well, because the child count reflects only the current
        // layout.
        assertEquals(1, ((GridView) chosen).getAdapter().getCount());  // also on the next layout
        assertEquals("A", letter(root, "鞍山市"));
        type(root, "xx");
        assertEquals(View.VISIBLE, root.findViewById(R.id.fragment_location_no_result_tv).getVisibility());
        type(root, "cq");
        pickResult(root, "重庆市");
        assertEquals("重庆市", Constants.city);
        // Picking a city must report to the target with request code 7 and dismiss the dialog.
        assertEquals(7, target.result);
        assertFalse(dialog.isAdded());

        // The city database list must hold the same 81 cities as Constants.cities.
        java.util.List<String> db = DBManager.getInstance(activity).getCityList();
        assertEquals(81, db.size());
        assertTrue(db.contains("石家庄市"));
    }
}
