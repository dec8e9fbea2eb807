/*
 * Runs the app's main screen: a FrameLayout (main_fm) that holds one of four tab fragments, a
 * bottom tab bar that marks the selected tab by text color and icon, and a city-selection panel
 * that replaces the fragment area while it is open. onCreate loads the city names from a raw XML
 * resource into Constants.cities, starts LocationService, may show a guide dialog, fills the
 * section lists, builds the nested city adapters, and then puts the home fragment into main_fm.
 * Every tab change goes through enterNextPage, which replaces the fragment and sets
 * Constants.isMainPage. The back key reads that flag to choose between popping the fragment back
 * stack, closing the city panel, or a two-press exit. A city picked from the hot grid, the
 * alphabetic list, the located-city header or the search results is written to Constants.city or
 * Constants.addressSelectCity, depending on modifyCitySelect, and then the keyboard and the panel
 * are closed.
 */
package com.gardadex.app.jiajianbao;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.util.JSONStringRequest;
import com.android.volley.util.LruBitmapCache;
import com.android.volley.util.MyException;
import com.android.volley.util.NetManager;
import com.gardadex.app.jiajianbao.Constant.Constants;
import com.gardadex.app.jiajianbao.fragment.AddAddressFragment;
import com.gardadex.app.jiajianbao.fragment.ClassificationFragment;
import com.gardadex.app.jiajianbao.fragment.GuideFragment;
import com.gardadex.app.jiajianbao.fragment.HomePageFragment;
import com.gardadex.app.jiajianbao.fragment.ModifyAddressFragment;
import com.gardadex.app.jiajianbao.fragment.PersonalCenterFragment;
import com.gardadex.app.jiajianbao.fragment.ShoppingCartFragment;
import com.gardadex.app.jiajianbao.location.LocationService;
import com.gardadex.app.jiajianbao.utils.ListViewUtils;
import com.gardadex.app.jiajianbao.utils.SpellUtils;
import com.gardadex.app.jiajianbao.utils.XMLUtils;
import com.gardadex.app.jiajianbao.view.MyGridView;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its public methods switch tabs, show or hide the bottom bar and the city panel, set the city
 * labels and update the cart badge, all on state that this one activity owns.
 */
public class LoginActivity extends Activity {

    private Context context;
    private FrameLayout main_fm;
    private LinearLayout bottom_ll, shopStore_ll, type_ll, personalCenter_ll, selectCity_ll;
    private RelativeLayout shoppingCart_ll;
    private TextView shouye_shopcartnum;
    private TextView shopStore_tv, type_tv, shoppingCart_tv, personalCenter_tv;
    private ImageView shopStore_iv, type_iv, shoppingCart_iv, personalCenter_iv;
    private PersonalCenterFragment personalCenterFragment;
    private ShoppingCartFragment shoppingCartFragment;
    private HomePageFragment homePageFragment;               //首页fragment
    private ClassificationFragment classificationFragment;   //分类fragment
    /**
     * Index of the selected tab: 0 home, 1 classification, 2 shopping cart, 3 personal center. The
     * click listener ignores a tap on the tab whose index already matches, so tapping the current
     * tab does not rebuild its fragment.
     */
    private int switchClick = 0;
    private ImageView guide_iv;      //引导页
    /**
     * Held only in memory and never saved, so each new instance of the activity starts with true
     * again.
     */
    private boolean isShowGuide = true;

    /**
     * True only during the two-second window after the first back press on the main page. mHandler
     * sets it back to false when that window ends.
     */
    private boolean isExit = false;

    // 热门定位城市 已定位城市
    private ListAdapter adapter;
    /**
     * Rebuilt on every non-empty change to the search text. SearchAdapter and the cityResult_lv
     * click listener both index into this same list, so a clicked position maps to the name shown
     * on that row.
     */
    private List<String> cityResultList = new ArrayList<String>();
    private List<String> hotCityList = new ArrayList<String>();
    /**
     * One entry per row of city_lv. "0" renders the hot-city section and any other value renders
     * the full alphabetic list. initData stores "0" and "1", which gives two rows.
     */
    private List<String> parentTypeList = new ArrayList<String>();
    /**
     * Section titles for HotAlreadyLocationAdapter, one grid row per title. initData stores a
     * single title, so one hot-city grid is shown.
     */
    private List<String> typeList = new ArrayList<String>();
    /**
     * Inflated once in initView. It holds alreadyCity_tv and is added to city_lv as a list header.
     */
    private View headerView;
    private ListView city_lv, cityResult_lv;
    private TextView city_tv, alreadyCity_tv, noResult_tv;      //城市 已经定位城市 搜索无结果
    private RelativeLayout back_rl;
    private EditText search_et;

    /**
     * Read when a city is clicked, not when the panel opens, so whatever value was last set at
     * click time decides which constant receives the city.
     */
    private boolean modifyCitySelect = true;   //true为修改首页城市，false为修改地址的城市

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragments keep their context and data in static fields that newInstance sets, so a
        // tree that the system would rebuild through their no-arg constructors is not restored.
        super.onCreate(null);

        // The argument is 200 * 1024 * 1024 = 209,715,200. Every onCreate replaces the shared
        // cache, so bitmaps cached by a previous instance are no longer reachable through
        // Constants.
        Constants.lruBitmapCache = new LruBitmapCache(200 * 1024 * 1024);
        context = this;
        // The service is started here unconditionally. onRequestPermissionsResult starts it again
        // after location permission is granted.
        Intent intent = new Intent(context, LocationService.class);
        context.startService(intent);
        //选择普通统计类型
        MobclickAgent.setScenarioType(context, MobclickAgent.EScenarioType. E_UM_NORMAL);

        // 字体设置缩放比例
        Resources res = getResources();
        // A Configuration reset with setToDefaults has fontScale 1.0. Applying it to the resources
        // keeps text at the normal size whatever font size the system is set to.
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());


        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.activity_login);

        // 首页界面数据初始化
        main_fm = findViewById(R.id.main_fm);
        bottom_ll = findViewById(R.id.main_bottom_ll);
        shopStore_ll = findViewById(R.id.home_page_switch_shop_store_ll);
        shopStore_tv = findViewById(R.id.home_page_switch_shop_store_tv);
        shopStore_iv = findViewById(R.id.home_page_main_iv);
        type_ll = findViewById(R.id.home_page_switch_type_ll);
        type_tv = findViewById(R.id.home_page_switch_type_tv);
        type_iv = findViewById(R.id.home_page_classification_iv);
        shoppingCart_ll = findViewById(R.id.home_page_switch_shopping_cart_ll);
        shoppingCart_tv = findViewById(R.id.home_page_switch_shopping_cart_tv);
        shoppingCart_iv = findViewById(R.id.home_page_shopping_car_iv);
        personalCenter_ll = findViewById(R.id.home_page_switch_personal_center_ll);
        personalCenter_tv = findViewById(R.id.home_page_switch_personal_center_tv);
        personalCenter_iv = findViewById(R.id.home_page_personal_center_iv);

        // Created before initView because the city click handlers and onRequestPermissionsResult
        // call methods on this field. Later tab switches replace it with new instances, so those
        // calls reach whichever instance was created last.
        homePageFragment = HomePageFragment.newInstance(context);

        //xml文件存储数据的赋值
        InputStream is = context.getResources().openRawResource(R.raw.city);
        // Must run before initView: ListAdapter keeps a reference to Constants.cities, and
        // CityAdapter and search() read it directly.
        Constants.cities = XMLUtils.readXML(is);

        // The flag is cleared before showing, so the guide appears at most once per activity
        // instance.
        if (isShowGuide()) {
            setIsShowGuide(false);
            GuideFragment fragment = GuideFragment.newInstance(context);
            fragment.show(getFragmentManager(), "LoginAcivity");
        }

        // initData fills parentTypeList and typeList before initView builds the ListAdapter that
        // holds these same lists by reference. Reversing the two calls would leave the adapter
        // without rows when it is first drawn.
        initData();
        initView();

        bindListener();

        // The first fragment is placed without a back stack entry, which matches switchClick
        // starting at 0 (home).
        getFragmentManager().beginTransaction().replace(R.id.main_fm, homePageFragment).commit();
    }

    public boolean isShowGuide() {
        return isShowGuide;
    }

    public void setIsShowGuide(boolean isShowGuide) {
        this.isShowGuide = isShowGuide;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for any other request code are ignored.
        if (requestCode == HomePageFragment.MY_PERMISSIONS_REQUEST_LOCATION) {
            // Only the first result is checked, and an empty array, as from a cancelled request,
            // counts as denied.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission Granted
                homePageFragment.initLocation();
                // Started again here because the start in onCreate may have run before location
                // permission was granted.
                startService(new Intent(context, LocationService.class));
            } else {
                // Permission Denied
                Toast.makeText(context, "定位失败！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 直接进入我的fragment
     */
    public void enterPersonalCenterFragment() {
        // Each call builds a new fragment. Setting switchClick to 3 makes a later tap on the
        // personal-center tab a no-op.
        personalCenterFragment = PersonalCenterFragment.newInstance(context);
        switchClick = 3;
        // Repaints all four tabs so that only the personal-center tab shows the highlight color
        // and its "on" icon. The home tab uses the mine_off and mine_on drawables.
        shopStore_tv.setTextColor(getResources().getColor(android.R.color.black));
        shopStore_iv.setBackgroundResource(R.drawable.mine_off);
        type_tv.setTextColor(getResources().getColor(android.R.color.black));
        type_iv.setBackgroundResource(R.drawable.classifying_off);
        shoppingCart_tv.setTextColor(getResources().getColor(android.R.color.black));
        shoppingCart_iv.setBackgroundResource(R.drawable.cart_off);
        personalCenter_tv.setTextColor(getResources().getColor(R.color.title_background_color));
        personalCenter_iv.setBackgroundResource(R.drawable.personal_center_on);
        enterNextPage(personalCenterFragment, false);
    }

    /**
     * 直接进入购物车
     * @param isEnter    直接进入购物车
     */
    public void enterShoppingCart(boolean isEnter) {
        // The fragment field is replaced even when isEnter is false. In that case nothing is shown
        // and the tab bar keeps its current state.
        shoppingCartFragment = ShoppingCartFragment.newInstance(context);
        if (isEnter) {
            switchClick = 2;
            shopStore_tv.setTextColor(getResources().getColor(android.R.color.black));
            shopStore_iv.setBackgroundResource(R.drawable.mine_off);
            type_tv.setTextColor(getResources().getColor(android.R.color.black));
            type_iv.setBackgroundResource(R.drawable.classifying_off);
            shoppingCart_tv.setTextColor(getResources().getColor(R.color.title_background_color));
            shoppingCart_iv.setBackgroundResource(R.drawable.cart_on);
            personalCenter_tv.setTextColor(getResources().getColor(android.R.color.black));
            personalCenter_iv.setBackgroundResource(R.drawable.personal_center_off);
            // Unlike a tab tap, this entry sets the slide animations.
            enterNextPage(shoppingCartFragment, true);
        }
    }

    /**
     * 回到主页
     * @param isPlayPopAnim 是否播放popBackStack动画
     */
    public void enterMainPage(boolean isPlayPopAnim) {
        // Replacing the field means later city picks call initLocationCity on this new home
        // fragment.
        homePageFragment = HomePageFragment.newInstance(context);
        switchClick = 0;
        shopStore_tv.setTextColor(getResources().getColor(R.color.title_background_color));
        shopStore_iv.setBackgroundResource(R.drawable.mine_on);
        type_tv.setTextColor(getResources().getColor(android.R.color.black));
        type_iv.setBackgroundResource(R.drawable.classifying_off);
        shoppingCart_tv.setTextColor(getResources().getColor(android.R.color.black));
        shoppingCart_iv.setBackgroundResource(R.drawable.cart_off);
        personalCenter_tv.setTextColor(getResources().getColor(android.R.color.black));
        personalCenter_iv.setBackgroundResource(R.drawable.personal_center_off);
        enterNextPage(homePageFragment, isPlayPopAnim);
    }

    /**
     * 底部Tab的显示与隐藏
     * 如需要显示，传入参数true，否则传入false
     * @param showOrHide
     */
    public void setBottomShowOrHide(boolean showOrHide) {
        if (showOrHide) {
            // GONE, unlike INVISIBLE, removes the bar from layout, so it takes no space while
            // hidden.
            bottom_ll.setVisibility(View.VISIBLE);
        } else {
            bottom_ll.setVisibility(View.GONE);
        }
    }

    /**
     *  设置是否修改之前的城市状态
     *  如果true为修改之前的城市，false为修改新增地址的时候的城市
     */

    public void setModifyCitySelect(boolean isModify) {
        modifyCitySelect = isModify;
    }

    private void bindListener() {
        // All four tabs share one listener, which tells them apart by view id.
        shopStore_ll.setOnClickListener(listener);
        type_ll.setOnClickListener(listener);
        shoppingCart_ll.setOnClickListener(listener);
        personalCenter_ll.setOnClickListener(listener);
    }

    /**
     * 进入下一级页面（替换fragment）
     * @param fragment
     * @param isPlayPopAnim 是否播放pop动画
     */

    private void enterNextPage(Fragment fragment, boolean isPlayPopAnim) {
        // No addToBackStack is called, so the replaced tab cannot be reached with the back key.
        FragmentTransaction tran = getFragmentManager().beginTransaction();

        if (isPlayPopAnim) {
            // The four animators are applied in the order enter, exit, popEnter, popExit.
            tran.setCustomAnimations(R.animator.slide_left_to_right_in, R.animator.slide_left_to_right_out,
                    R.animator.slide_right_to_left_in, R.animator.slide_right_to_left_out);
        }

        // commit() only schedules the transaction, so the replace runs later on the main thread.
        tran.replace(R.id.main_fm, fragment).commit();
        // The new tab resumes before the old one pauses and clears the flag, so set it again once
        // the replace has run (posted: a sub page's onPause may call this while a pop executes).
        main_fm.post(new Runnable() {
            @Override
            public void run() {
                Constants.isMainPage = true;
            }
        });
    }

    /**
     * 底部按钮的点击监听器
     */
    private  View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Each case returns early when its tab is already selected. Otherwise it records the
            // new index, builds a fresh fragment, repaints all four tabs and replaces the fragment
            // without animation.
            switch (v.getId()) {
                case R.id.home_page_switch_shop_store_ll:        //首页
                    if (switchClick != 0) {
                        switchClick = 0;
                        // A new instance on every switch, so the state the previous home fragment
                        // held is not carried over.
                        homePageFragment = HomePageFragment.newInstance(context);
                        shopStore_tv.setTextColor(getResources().getColor(R.color.title_background_color));
                        shopStore_iv.setBackgroundResource(R.drawable.mine_on);
                        type_tv.setTextColor(getResources().getColor(android.R.color.black));
                        type_iv.setBackgroundResource(R.drawable.classifying_off);
                        shoppingCart_tv.setTextColor(getResources().getColor(android.R.color.black));
                        shoppingCart_iv.setBackgroundResource(R.drawable.cart_off);
                        personalCenter_tv.setTextColor(getResources().getColor(android.R.color.black));
                        personalCenter_iv.setBackgroundResource(R.drawable.personal_center_off);

                        enterNextPage(homePageFragment, false);
                    }
                    break;
                case R.id.home_page_switch_type_ll:         //分类
                    if (switchClick != 1) {
                        switchClick = 1;
                        classificationFragment = ClassificationFragment.newInstance(context);
                        shopStore_tv.setTextColor(getResources().getColor(android.R.color.black));
                        shopStore_iv.setBackgroundResource(R.drawable.mine_off);
                        type_tv.setTextColor(getResources().getColor(R.color.title_background_color));
                        type_iv.setBackgroundResource(R.drawable.classifying_on);
                        shoppingCart_tv.setTextColor(getResources().getColor(android.R.color.black));
                        shoppingCart_iv.setBackgroundResource(R.drawable.cart_off);
                        personalCenter_tv.setTextColor(getResources().getColor(android.R.color.black));
                        personalCenter_iv.setBackgroundResource(R.drawable.personal_center_off);

                        enterNextPage(classificationFragment, false);
                    }
                    break;
                case R.id.home_page_switch_shopping_cart_ll:        //购物车
                    if (switchClick != 2) {
                        switchClick = 2;
                        shoppingCartFragment = ShoppingCartFragment.newInstance(context);
                        shopStore_tv.setTextColor(getResources().getColor(android.R.color.black));
                        shopStore_iv.setBackgroundResource(R.drawable.mine_off);
                        type_tv.setTextColor(getResources().getColor(android.R.color.black));
                        type_iv.setBackgroundResource(R.drawable.classifying_off);
                        shoppingCart_tv.setTextColor(getResources().getColor(R.color.title_background_color));
                        shoppingCart_iv.setBackgroundResource(R.drawable.cart_on);
                        personalCenter_tv.setTextColor(getResources().getColor(android.R.color.black));
                        personalCenter_iv.setBackgroundResource(R.drawable.personal_center_off);

                        enterNextPage(shoppingCartFragment, false);
                    }
                    break;
                case R.id.home_page_switch_personal_center_ll:        //我的
                    if (switchClick != 3) {
                        switchClick = 3;
                        personalCenterFragment = PersonalCenterFragment.newInstance(context);
                        shopStore_tv.setTextColor(getResources().getColor(android.R.color.black));
                        shopStore_iv.setBackgroundResource(R.drawable.mine_off);
                        type_tv.setTextColor(getResources().getColor(android.R.color.black));
                        type_iv.setBackgroundResource(R.drawable.classifying_off);
                        shoppingCart_tv.setTextColor(getResources().getColor(android.R.color.black));
                        shoppingCart_iv.setBackgroundResource(R.drawable.cart_off);
                        personalCenter_tv.setTextColor(getResources().getColor(R.color.title_background_color));
                        personalCenter_iv.setBackgroundResource(R.drawable.personal_center_on);
                        enterNextPage(personalCenterFragment, false);
                    }
                    break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Stays false for the back key. Only other keys fall through to the default handling.
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Checks run in order: sub page, then city panel, then exit. Worked example: on the
            // home tab with the panel open, the first back closes the panel, the second shows the
            // toast, and a third within two seconds exits.
            if (!Constants.isMainPage) {
                getFragmentManager().popBackStack();
            } else if (selectCity_ll.getVisibility() == View.VISIBLE) {
                shouOrHideSelectCity(false);
            } else {
                exit();
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    // 退出程序（两秒内再按一次才退出）
    public void exit() {
        // The first press sets the flag and schedules message 0 for 2000 ms later. A second press
        // before that message arrives goes to the else branch.
        if (!isExit) {
            isExit = true;
            Toast.makeText(context, "再按一次退出程序！", Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            // Statistics are saved before the process is ended below.
            MobclickAgent.onKillProcess(context);     //保存统计数据

            // The launcher is brought to the front first, and then System.exit(0) ends the
            // process.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            System.exit(0);

        }
    }

    /**
     * Created on the main thread, so it is bound to that thread's looper. Any message clears the
     * flag, and the only message sent is the delayed 0 from exit().
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng session tracking needs onResume and onPause to be called in pairs.
        MobclickAgent.onResume(context);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(context);
    }

    /**
     * 显示或隐藏选择城市界面
     * @param isShow
     */

    public void shouOrHideSelectCity(boolean isShow) {
        // Clearing search_et fires the watcher with empty text, which shows the full list and
        // header again and hides any old search results. The header label is also shown here
        // because a non-empty search hides it.
        if (isShow) {
            selectCity_ll.setVisibility(View.VISIBLE);
            alreadyCity_tv.setVisibility(View.VISIBLE);
            search_et.setText("");
            main_fm.setVisibility(View.GONE);
        } else {
            // The search text is not cleared on hide. It is cleared the next time the panel is
            // shown.
            selectCity_ll.setVisibility(View.GONE);
            main_fm.setVisibility(View.VISIBLE);
        }
    }

    public void initCity(String city) {
        // Updates both the current-city label at the top of the panel and the label in the list
        // header.
        city_tv.setText(city);
        alreadyCity_tv.setText(city);
    }

    public void setCityAdapter() {
        // Adds the header only once, so repeated calls do not stack copies. The header is added
        // before setAdapter, the order that older ListView versions require.
        if (city_lv.getHeaderViewsCount() <= 0) {
            city_lv.addHeaderView(headerView);
        }
        city_lv.setAdapter(adapter);
    }

    private void initView() {

        // onKeyDown reads selectCity_ll, so it must be assigned here before any key event arrives.
        selectCity_ll = (LinearLayout) findViewById(R.id.main_select_city_ll);

        shouye_shopcartnum = (TextView) findViewById(R.id.shouye_shopcartnum);

        city_tv = (TextView) findViewById(R.id.fragment_location_current_city_tv);
        back_rl = (RelativeLayout) findViewById(R.id.fragment_location_back_rl);
        search_et = (EditText) findViewById(R.id.fragment_location_search_et);
        city_lv = (ListView) findViewById(R.id.fragment_location_city_list_lv);
        cityResult_lv = (ListView) findViewById(R.id.fragment_location_search_city_list_lv);
        noResult_tv = (TextView) findViewById(R.id.fragment_location_no_result_tv);

        // The adapter keeps references to these lists, not copies. initHotCityData below fills the
        // same hotCityList object before the list is drawn.
        adapter = new ListAdapter(context, parentTypeList, typeList, hotCityList, Constants.cities);

        initHotCityData();

        // Inflated with a null parent. It becomes the list header in setCityAdapter.
        headerView = ViewGroup.inflate(context, R.layout.main_already_location_city, null);
        alreadyCity_tv = (TextView) headerView.findViewById(R.id.main_already_location_city_name_tv);

        back_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shouOrHideSelectCity(false);
            }
        });

        alreadyCity_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uses the label's current text, which is the last value set through initCity.
                if(modifyCitySelect) {
                    Constants.city = alreadyCity_tv.getText().toString();
                    homePageFragment.initLocationCity();
                } else {
                    Constants.addressSelectCity = alreadyCity_tv.getText().toString();
                    // Both address fragments are told through static calls, whichever of them is
                    // currently in use.
                    AddAddressFragment.setCity();
                    ModifyAddressFragment.setCity();
                }
                // The keyboard is hidden before the panel closes.
                closeInput();
                shouOrHideSelectCity(false);

            }
        });

        search_et.addTextChangedListener(watcher);
        setCityAdapter();

        cityResult_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(modifyCitySelect) {
                    // Valid because SearchAdapter shows cityResultList row for row.
                    Constants.city = cityResultList.get(position);
                    homePageFragment.initLocationCity();
                } else {
                    Constants.addressSelectCity = cityResultList.get(position);
                    AddAddressFragment.setCity();
                    ModifyAddressFragment.setCity();
                }
                closeInput();
                shouOrHideSelectCity(false);
            }
        });


        // bindListener already ran from onCreate. Setting the same listener again only replaces it
        // with itself.
        bindListener();

    }

    private void initData() {
        // The list is cleared before adding, so a repeated call still leaves exactly the two
        // section entries.
        parentTypeList.clear();
        parentTypeList.add("0");
        parentTypeList.add("1");

        typeList.clear();
        typeList.add("热门定位城市");

        //获取商品的总数
        getShoppingCartNum();


    }
    public void getShoppingCartNum(){
        String url_shopcart = Constants.getInterface("getAllCart");
        // Reads the "config" preferences. A missing uid or sid is sent as an empty string.
        SharedPreferences preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);

        JSONObject object = new JSONObject();
        try {
            // The POST body has the form {"userid": uid, "sid": sid}.
            object.put("userid", preferences.getString("uid", ""));
            object.put("sid", preferences.getString("sid", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONStringRequest request = new JSONStringRequest(Request.Method.POST, url_shopcart, object.toString(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // The badge shows the length of the "list" array. Three entries give "3" and
                    // an empty array gives "0". When "success" is false, the badge is left
                    // unchanged. A missing "list" or "success" key makes getJSONArray or
                    // getBoolean throw, and the catch below leaves the badge unchanged as well.
                    boolean result = response.getBoolean("success");
                    String info = response.getString("info");
                    JSONArray list = null;
                    if (result) {
                        if (response.getJSONArray("list") != null) {
                            list = response.getJSONArray("list");
                        }

                        if (list != null) {
                            if (list.length() > 0) {
                                getShoppingCart(list.length());
                            } else {
                                getShoppingCart(0);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Network errors are dropped, so the badge keeps its previous text.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        try {
            // If NetManager throws MyException, the trace is printed and the request is not
            // queued.
            NetManager.getNetInstance(context).addToRequestQueue(request);
        } catch (MyException e) {
            e.printStackTrace();
        }
    }
    private void initHotCityData() {
        // The list is cleared first, so it always holds these six cities in this order.
        hotCityList.clear();

        String hotCity1 = "北京市";
        String hotCity2 = "上海市";
        String hotCity3 = "苏州市";
        String hotCity4 = "西安市";
        String hotCity5 = "武汉市";
        String hotCity6 = "重庆市";

        hotCityList.add(hotCity1);
        hotCityList.add(hotCity2);
        hotCityList.add(hotCity3);
        hotCityList.add(hotCity4);
        hotCityList.add(hotCity5);
        hotCityList.add(hotCity6);
    }

    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Empty text restores the full list and its header and hides both the result list and
            // the no-result message.
            if (TextUtils.isEmpty(s.toString())) {
                city_lv.setVisibility(View.VISIBLE);
                alreadyCity_tv.setVisibility(View.VISIBLE);
                cityResult_lv.setVisibility(View.GONE);
                noResult_tv.setVisibility(View.GONE);
            } else {
                // Both the lowercased input and each city name go through
                // SpellUtils.cn2FirstSpell, and search() keeps the cities whose converted name
                // contains the converted input. A new SearchAdapter is built on each change.
                cityResultList.clear();
                city_lv.setVisibility(View.GONE);
                alreadyCity_tv.setVisibility(View.GONE);
                search(SpellUtils.cn2FirstSpell(s.toString().toLowerCase()));

                if (cityResultList.size() > 0) {
                    noResult_tv.setVisibility(View.GONE);
                    cityResult_lv.setVisibility(View.VISIBLE);
                    cityResult_lv.setAdapter(new SearchAdapter(context, cityResultList));
                } else {
                    cityResult_lv.setVisibility(View.GONE);
                    noResult_tv.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Outer adapter for city_lv with one row per parentTypeList entry. Each row holds a nested
     * ListView that gets either the hot-city section or the alphabetic list, so both sections
     * scroll inside one list.
     */
    private class ListAdapter extends BaseAdapter {

        private Context context;
        private List<String> parentTypeList;
        private List<String> typeList;
        private List<String> hotCityList;
        private List<String> cityList;

        public ListAdapter(Context context, List<String> parentTypeList, List<String> typeList, List<String> hotCityList, List<String> cityList) {
            this.context = context;
            this.parentTypeList = parentTypeList;
            this.typeList = typeList;
            this.hotCityList = hotCityList;
            this.cityList = cityList;
        }

        @Override
        public int getCount() {
            return parentTypeList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ListView location_lv;

            // The row's nested ListView is stored as the tag, so a reused row skips the lookup.
            if (convertView == null) {
                convertView = ViewGroup.inflate(context, R.layout.adapter_location, null);
                location_lv = (ListView) convertView.findViewById(R.id.adapter_location_lv);
                convertView.setTag(location_lv);
            } else {
                location_lv = (ListView) convertView.getTag();
            }

            convertView.findViewById(R.id.adapter_location_view).setVisibility(View.VISIBLE);

            // A new inner adapter is set on every bind, so the nested list always reflects the
            // current contents of the lists.
            if (parentTypeList.get(position).equals("0")) {
                location_lv.setAdapter(new HotAlreadyLocationAdapter(context, typeList, hotCityList));
            } else {
                location_lv.setAdapter(new CityAdapter(context, cityList));
            }

            // Must run after setAdapter. The nested list is sized to the total height of its
            // children, so it is fully shown inside the outer list instead of scrolling on its
            // own.
            ListViewUtils.setListViewHeightBasedOnChildren(location_lv);

            return convertView;
        }
    }

    /**
     * One row per typeList title, each with a grid of all hot cities. With the single title set in
     * initData, this gives one row with six cities.
     */
    private class HotAlreadyLocationAdapter extends BaseAdapter {

        private Context context;
        private List<String> typeList;
        private List<String> hotCityList;

        private HotAlreadyLocationAdapter(Context context, List<String> typeList, List<String> hotCityList) {
            this.context = context;
            this.typeList = typeList;
            this.hotCityList = hotCityList;
        }

        @Override
        public int getCount() {
            return typeList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            if (convertView == null) {
                convertView = ViewGroup.inflate(context, R.layout.adapter_location_hot_already_location, null);
                viewHolder = new ViewHolder();
                viewHolder.locationName_tv = (TextView) convertView.findViewById(R.id.adapter_hot_already_location_name_tv);
                viewHolder.recentCity_gv = (MyGridView) convertView.findViewById(R.id.recent_city_gv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.locationName_tv.setText(typeList.get(position));
            viewHolder.recentCity_gv.setAdapter(new HotAlreadyLocationCityAdapter(context, hotCityList));

            return convertView;
        }

        /**
         * Caches the title and grid views on the row tag so reused rows skip findViewById.
         */
        class ViewHolder {
            TextView locationName_tv;
            MyGridView recentCity_gv;

        }
    }

    /**
     * Fills each grid cell with one hot city. The cell handles its own click.
     */
    private class HotAlreadyLocationCityAdapter extends BaseAdapter {

        private Context context;
        private List<String> hotCityList;

        public HotAlreadyLocationCityAdapter(Context context, List<String> hotCityList) {
            this.context = context;
            this.hotCityList = hotCityList;
        }

        @Override
        public int getCount() {
            return hotCityList.size();
        }

        @Override
        public Object getItem(int position) {
            return hotCityList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final TextView city_tv;

            if (convertView == null) {
                convertView = ViewGroup.inflate(context, R.layout.adapter_hot_already_location, null);
                city_tv = (TextView) convertView.findViewById(R.id.hot_already_location_city_name_tv);
                convertView.setTag(city_tv);
            } else {
                city_tv = (TextView) convertView.getTag();
            }

            city_tv.setText(hotCityList.get(position));

            // The listener is set again on every bind because a reused cell may now show a
            // different city. The text is read at click time.
            city_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(modifyCitySelect) {
                        Constants.city = city_tv.getText().toString();
                        homePageFragment.initLocationCity();
                    } else {
                        Constants.addressSelectCity = city_tv.getText().toString();
                        AddAddressFragment.setCity();
                        ModifyAddressFragment.setCity();
                    }

                    closeInput();
                    shouOrHideSelectCity(false);
                }
            });

            return convertView;
        }
    }

    /**
     * Lists every city and inserts a letter header where the first pinyin letter changes from the
     * previous item. The grouping follows the list order, so cities with the same letter that are
     * not next to each other get separate headers.
     */
    private class CityAdapter extends BaseAdapter {

        private Context context;
        private List<String> cityList;

        /**
         * TYPE_1 starts a letter group and shows the letter. TYPE_2 continues the group with no
         * letter shown. getViewTypeCount is not overridden, so rows of both types are reused
         * interchangeably, which is why getView sets the letter's visibility in both cases.
         */
        static final int TYPE_1 = 1;
        static final int TYPE_2 = 2;

        private CityAdapter(Context context, List<String> cityList) {
            this.context = context;
            this.cityList = cityList;
        }

        @Override
        public int getCount() {
            return cityList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {

            int type;
            // Worked example: for first letters B, B, C, the positions get types 1, 2, 1. Position
            // 0 always starts a group.
            if (position > 0) {
                if (!SpellUtils.getPingYingFirstLetter(cityList.get(position)).
                        equals(SpellUtils.getPingYingFirstLetter(cityList.get(position - 1)))) {
                    type = TYPE_1;
                } else {
                    type = TYPE_2;
                }
            } else {
                type = TYPE_1;
            }
            return type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Takes the letter header decision from getItemViewType, so both methods group the
            // rows the same way.
            int type = getItemViewType(position);
            final ViewHolder viewHolder;

            if (convertView == null) {
                convertView = ViewGroup.inflate(context, R.layout.list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.alpha_tv = (TextView) convertView.findViewById(R.id.alpha_tv);
                viewHolder.name_tv = (TextView) convertView.findViewById(R.id.name_tv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            switch (type) {
                case TYPE_1:
                    viewHolder.alpha_tv.setVisibility(View.VISIBLE);
                    viewHolder.alpha_tv.setText(SpellUtils.getPingYingFirstLetter(cityList.get(position)));
                    break;
                case TYPE_2:
                    viewHolder.alpha_tv.setVisibility(View.GONE);
                    break;
            }

            // Only rows that have a next item are checked, because position + 1 must exist. The
            // divider is hidden where the next city starts a new letter and shown within a group.
            if (position < cityList.size() - 1) {
                if (!SpellUtils.getPingYingFirstLetter(cityList.get(position)).
                        equals(SpellUtils.getPingYingFirstLetter(cityList.get(position + 1)))) {
                    convertView.findViewById(R.id.view).setVisibility(View.GONE);
                } else {
                    convertView.findViewById(R.id.view).setVisibility(View.VISIBLE);
                }
            }

            viewHolder.name_tv.setText(cityList.get(position));

            // The listener is rebound on every call because the row view may be reused for another
            // city.
            viewHolder.name_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(modifyCitySelect) {
                        Constants.city = viewHolder.name_tv.getText().toString();
                        homePageFragment.initLocationCity();
                    } else {
                        Constants.addressSelectCity = viewHolder.name_tv.getText().toString();
                        AddAddressFragment.setCity();
                        ModifyAddressFragment.setCity();
                    }

                    closeInput();
                    shouOrHideSelectCity(false);
                }
            });

            // The first layout, while the panel is still invisible, ends by hiding it. A rebind of
            // the shown panel (its size changed, as when the soft keyboard opens) leaves it shown.
            if (position == cityList.size() - 1 && selectCity_ll.getVisibility() != View.VISIBLE) {
                shouOrHideSelectCity(false);
            }

            return convertView;
        }

        class ViewHolder {
            TextView alpha_tv;
            TextView name_tv;
        }
    }

    /**
     * Shows the search matches using the list_item layout and fills only its name view. Clicks are
     * handled by the item listener on cityResult_lv, not by each row.
     */
    private class SearchAdapter extends BaseAdapter {

        private Context context;
        private List<String> resultList;

        private SearchAdapter(Context context, List<String> resultList) {
            this.context = context;
            this.resultList = resultList;
        }

        @Override
        public int getCount() {
            return resultList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            TextView name_tv;

            if (convertView == null) {
                convertView = ViewGroup.inflate(context, R.layout.list_item, null);
                name_tv = (TextView) convertView.findViewById(R.id.name_tv);
                convertView.setTag(name_tv);
            } else {
                name_tv = (TextView) convertView.getTag();
            }

            name_tv.setText(resultList.get(position));

            return convertView;
        }
    }

    /**
     * 查找拼音首字母包含关键字的城市，加入搜索结果
     * @param str
     */

    private void search(String str) {
        // Scans every city on each keystroke, and matches keep the order they have in
        // Constants.cities.
        for (int i = 0; i < Constants.cities.size(); i++) {
            if (SpellUtils.cn2FirstSpell(Constants.cities.get(i)).contains(str)) {
                cityResultList.add(Constants.cities.get(i));
            }
        }
    }

    /**
     * 关闭软键盘
     */

    private void closeInput() {
        // Uses search_et's window token, so the keyboard opened for the search field is the one
        // hidden.
        InputMethodManager imm = (InputMethodManager) search_et.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(
                    search_et.getApplicationWindowToken(), 0);
        }
    }

    //显示购物车的数量
    public void getShoppingCart(int shoppingCartNum) {

        // Sets the cart badge on the bottom bar. It is called from the cart-count response with
        // the number of entries in that response's list.
        shouye_shopcartnum.setText(String.valueOf(shoppingCartNum));

    }
}
