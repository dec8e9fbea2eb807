/*
 * Builds the home screen for the city held in Constants.city. It sends four Volley requests
 * through NetManager: banner ads, hot goods, new goods, and one page of the city's full product
 * list. Each response is parsed into Adve or Good lists and shown in fixed slots or in the grid
 * adapter. The static context must be set by newInstance before the fragment is constructed,
 * because a field initializer and every handler read it and cast it to LoginActivity. A first run
 * with no city registers a receiver for "locationAction", and its broadcast reloads all four
 * sections. Paging of the product list is driven by currentPage, totalPage and the isLoad gate
 * shared by the scroll-bottom listeners and the getCityGood handlers.
 */
package com.gardadex.app.jiajianbao.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.util.DownloadFileRequest;
import com.android.volley.util.JSONStringRequest;
import com.android.volley.util.MyException;
import com.android.volley.util.NetManager;
import com.android.volley.util.NetWorkUtil;
import com.gardadex.app.jiajianbao.Constant.Adve;
import com.gardadex.app.jiajianbao.Constant.Constants;
import com.gardadex.app.jiajianbao.Constant.Good;
import com.gardadex.app.jiajianbao.LoginActivity;
import com.gardadex.app.jiajianbao.R;
import com.gardadex.app.jiajianbao.utils.BitmapUtils;
import com.gardadex.app.jiajianbao.utils.DensityUtil;
import com.gardadex.app.jiajianbao.utils.PicUtil;
import com.gardadex.app.jiajianbao.view.MyGridView;
import com.gardadex.app.jiajianbao.view.ScrollBottomScrollView;
import com.gardadex.app.jiajianbao.view.WrapViewPager;

import java.io.File;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述:主页面
 */
public class HomePageFragment extends Fragment {
    //定义传递过来的对象
    private static Context context;
    //定义头部定位模块变量
    private TextView location_tv;
    /**
     * location_ll opens the activity's city selector and search_ll opens SearchResultFragment;
     * both are bound in bindListener.
     */
    private LinearLayout location_ll,search_ll,message_ll;
    //定义banner图变量相关变量
    private LinearLayout bannerCursor_ll;
    /**
     * Pager whose pages are the ImageViews in bannerImageView; the height declared on its parent
     * RelativeLayout is the crop height downloadPic uses for banner images.
     */
    private WrapViewPager banner_vp;
    /**
     * bannerImageView and bannerAdve are parallel: index i in both comes from the same JSON item,
     * and getAdveGood clears and refills them together.
     */
    private List<ImageView> bannerImageView = new ArrayList<>();
    private List<Adve> bannerAdve = new ArrayList<>();
    /**
     * Created once per view in initView and given to banner_vp before any ads arrive, so it starts
     * with zero pages.
     */
    private BannerAdapter bannerAdapter;
    //定义热门商品变量相关变量
    private LinearLayout hotGood_ll,checkMoreHotGood_ll;
    /**
     * The three hot-good slots show hotGoodList entries 0, 1 and 2 in that order.
     */
    private LinearLayout firstHotGood_ll,secondHotGood_ll,thirdHotGood_ll;
    private ImageView firstHotGood_iv,secondHotGood_iv,thirdHotGood_iv;
    private TextView firstHotGood_tv,secondHotGood_tv,thirdHotGood_tv;
    //定义新品相关变量
    private LinearLayout newGood_ll,checkMoreNewGood_ll;
    /**
     * The five new-good slots map, in order, to newGoodList entries 0 to 4: left top, left bottom,
     * right top, right center, right bottom.
     */
    private LinearLayout newGoodLeftTop_ll,newGoodLeftBottom_ll,newGoodRightTop_ll,newGoodRightCen_ll,newGoodRightBot_ll;
    private ImageView newGoodLeftTop_iv,newGoodLeftBottom_iv,newGoodRightTop_iv,newGoodRightCen_iv,newGoodRightBot_iv;
    private TextView newGoodLeftTop_tv,newGoodLeftBottom_tv,newGoodRightTop_tv,newGoodRightCen_tv,newGoodRightBot_tv;
    //定义商品变量相关变量
    private MyGridView good_gv;
    /**
     * Reads cityGoodList directly; initList type 3 calls notifyDataSetChanged after each page is
     * appended.
     */
    private CityProductAdapter adapter;
    /**
     * hotGoodList and newGoodList are cleared and refilled by initList on every successful
     * response.
     */
    private List<Good> hotGoodList = new ArrayList<>();
    private List<Good> newGoodList = new ArrayList<>();
    private List<Good> cityGoodList = new ArrayList<>();//cityGoodList--->商品列表（用户选择城市的所有商品）
    /**
     * Template for the banner cursor dots, 15 by 15 pixels; getAdveGood changes its margins per
     * dot and copies it, so each dot keeps the margins set at its turn.
     */
    private LinearLayout.LayoutParams params;
    /**
     * This initializer runs during construction and reads the static context, which is why
     * newInstance assigns context before calling the constructor.
     */
    private ImageLoader mImageLoader = NetManager.getNetInstance(HomePageFragment.context).getImageLoader();
    /**
     * Scroll view holding the sections; it is hidden and nodata_ll shown when a list response has
     * no items.
     */
    private ScrollBottomScrollView good_sv;
    private LinearLayout nodata_ll;
    private TextView loadMore_tv;
    /**
     * Page last requested; the scroll listener increments it before a request, and an offline
     * getCityGood rolls it back.
     */
    private int currentPage = 1;//当前页
    /**
     * Copied from the "page" field of each product response; while it is still 0, any bottom event
     * takes the no-more branch.
     */
    private int totalPage = 0;//总页数
    /**
     * True when a new product page may be requested; set false before a request and true again
     * when it ends or cannot be sent.
     */
    private boolean isLoad = true;
    //获取本地定位信息
    private LocationBroadcastReceiver receiver;

    /**
     * The framework re-creates fragments through this no-argument constructor, so all setup
     * happens in newInstance and the lifecycle methods.
     */
    public HomePageFragment() {}

    /**
     * context is static, so every instance shares it and each call replaces the value earlier
     * instances use.
     */
    public static HomePageFragment newInstance(Context ctx) {
        context = ctx;
        HomePageFragment fragment = new HomePageFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //重新创建视图时清空已加载的商品，避免从第一页重新加载时重复
        if (cityGoodList.size() != 0) cityGoodList.clear();
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_home_page, container, false);
    }

    /**
     * Runs each time the view is rebuilt, including after a back-stack pop, so every section is
     * requested again from page 1.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The views must be bound before the requests below, because their response handlers write
        // into these fields.
        super.onViewCreated(view, savedInstanceState);
        ((LoginActivity) context).setBottomShowOrHide(true);//显示底部导航栏
        //初始化当前页为1
        currentPage = 1;
        // initView also attaches the listeners, so the location, search and scroll handlers exist
        // before any data arrives.
        initView(view);
        // The grid adapter must exist before the first getCityGood response calls
        // notifyDataSetChanged on it.
        initWaterFall(view);
        // May request permissions or register the location receiver, whose broadcast triggers a
        // second full round of requests.
        initLocation();

        //请求数据轮播图片
        getAdveGood();
        //请求数据热门商品
        getHotGood();
        //请求数据新品
        getNewGood();

        //请求数据全部商品
        getCityGood(currentPage);
    }

    /**
     * 初始化各个控件
     *
     * @param view
     */
    private void initView(View view) {
        //轮播图指示点的布局参数
        params = new LinearLayout.LayoutParams(15, 15);
        //头部布局
        location_tv = (TextView) view.findViewById(R.id.home_page_location_tv);
        // Header click targets; location_ll and search_ll get their listeners in bindListener.
        location_ll = (LinearLayout) view.findViewById(R.id.home_page_location_ll);
        search_ll = (LinearLayout) view.findViewById(R.id.home_page_search_key_ll);
        message_ll = (LinearLayout) view.findViewById(R.id.home_page_message_ll);
        // Shows the stored city right away; it is replaced when a location broadcast arrives.
        location_tv.setText(Constants.city);
        //主页面的商品区域的跟布局
        good_sv = (ScrollBottomScrollView) view.findViewById(R.id.home_page_good_sv);
        //init bannerView
        banner_vp = (WrapViewPager) view.findViewById(R.id.home_page_banner_cursor_vp);
        // Holds one dot per banner page in page order; the page-change listener relies on child i
        // matching page i.
        bannerCursor_ll = (LinearLayout) view.findViewById(R.id.home_page_banner_cursor_ll);
        // The adapter is attached while bannerImageView may still be empty; getAdveGood notifies
        // it after refilling.
        bannerAdapter = new BannerAdapter();
        banner_vp.setAdapter(bannerAdapter);
        //init HotGoodViews
        hotGood_ll = (LinearLayout) view.findViewById(R.id.home_page_hot_good_ll);
        // The hot section's "check more" opens ProductListFragment with 0; the new section's opens
        // it with 1.
        checkMoreHotGood_ll = (LinearLayout) view.findViewById(R.id.hot_new_good_check_more_hot_good_ll);
        firstHotGood_ll = (LinearLayout) view.findViewById(R.id.home_page_hot_good_first_ll);
        firstHotGood_iv = (ImageView) view.findViewById(R.id.home_page_hot_good_pic_first_iv);
        firstHotGood_tv = (TextView) view.findViewById(R.id.home_page_hot_good_name_first_tv);
        secondHotGood_ll = (LinearLayout) view.findViewById(R.id.home_page_hot_good_second_ll);
        secondHotGood_iv = (ImageView) view.findViewById(R.id.home_page_hot_good_pic_second_iv);
        secondHotGood_tv = (TextView) view.findViewById(R.id.home_page_hot_good_name_second_tv);
        thirdHotGood_ll = (LinearLayout) view.findViewById(R.id.home_page_hot_good_third_ll);
        thirdHotGood_iv = (ImageView) view.findViewById(R.id.home_page_hot_good_pic_third_iv);
        thirdHotGood_tv = (TextView) view.findViewById(R.id.home_page_hot_good_name_third_tv);
        //init NewGoodViews
        newGood_ll = (LinearLayout) view.findViewById(R.id.home_page_new_good_ll);
        checkMoreNewGood_ll = (LinearLayout) view.findViewById(R.id.hot_new_good_check_more_new_good_ll);
        newGoodLeftTop_ll = (LinearLayout) view.findViewById(R.id.home_page_new_good_left_top_ll);
        newGoodLeftTop_iv = (ImageView) view.findViewById(R.id.home_page_new_good_pic_left_top_iv);
        newGoodLeftTop_tv = (TextView) view.findViewById(R.id.home_page_new_good_name_left_top_tv);
        newGoodLeftBottom_ll = (LinearLayout) view.findViewById(R.id.home_page_new_good_left_bottom_ll);
        newGoodLeftBottom_iv = (ImageView) view.findViewById(R.id.home_page_new_good_pic_left_bottom_iv);
        newGoodLeftBottom_tv = (TextView) view.findViewById(R.id.home_page_new_good_name_left_bottom_tv);
        newGoodRightTop_ll = (LinearLayout) view.findViewById(R.id.home_page_new_good_right_top_ll);
        newGoodRightTop_iv = (ImageView) view.findViewById(R.id.home_page_new_good_pic_right_top_iv);
        newGoodRightTop_tv = (TextView) view.findViewById(R.id.home_page_new_good_name_right_top_tv);
        newGoodRightCen_ll = (LinearLayout) view.findViewById(R.id.home_page_new_good_right_center_ll);
        newGoodRightCen_iv = (ImageView) view.findViewById(R.id.home_page_new_good_pic_right_center_iv);
        newGoodRightCen_tv = (TextView) view.findViewById(R.id.home_page_new_good_name_right_center_tv);
        newGoodRightBot_ll = (LinearLayout) view.findViewById(R.id.home_page_new_good_right_bottom_ll);
        newGoodRightBot_iv = (ImageView) view.findViewById(R.id.home_page_new_good_pic_right_bottom_iv);
        newGoodRightBot_tv = (TextView) view.findViewById(R.id.home_page_new_good_name_right_bottom_tv);

        // Empty-data panel shown in place of good_sv by initList.
        nodata_ll = (LinearLayout) view.findViewById(R.id.home_page_nodata_ll);
        // Its text is switched between "more" and "no more" by the scroll-bottom listener.
        loadMore_tv = (TextView) view.findViewById(R.id.home_page_load_more_tv);
        // Every listener target above must already be assigned, since bindListener dereferences
        // them immediately.
        bindListener();
    }

    /**
     * Reloads all four sections for the current Constants.city; it does nothing until initView has
     * assigned location_tv.
     */
    public void initLocationCity() {

        // location_tv stays assigned after the first initView, so later calls reload even while no
        // view is shown.
        if (location_tv != null) {
            location_tv.setText(Constants.city);
            //请求数据轮播图片
            getAdveGood();
            //请求数据热门商品
            getHotGood();
            //请求数据新品
            getNewGood();

            //请求数据全部商品
            cityGoodList.clear();
            // The list was cleared just above, so page 1 starts a fresh list instead of being
            // appended to the old city's goods.
            currentPage = 1;
            getCityGood(currentPage);
        }

    }

    /**
     * Attaches all click, page and scroll listeners; each navigation replaces main_fm and pushes
     * the back-stack entry "HomePageFragment", so pressing back rebuilds this view and reloads it.
     */
    @TargetApi(23)
    private void bindListener() {
        //地理位置相关方法
        location_ll.setOnClickListener(new View.OnClickListener() {
            // Hands city selection to LoginActivity: it marks the selection as a change, seeds the
            // selector with the current city, and shows it.
            @Override
            public void onClick(View v) {
                ((LoginActivity) context).setModifyCitySelect(true);
                ((LoginActivity) context).initCity(Constants.city);
                ((LoginActivity) context).shouOrHideSelectCity(true);
            }
        });
        search_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search screen gets the same shared context and slide animations as the other
                // navigations.
                SearchResultFragment fragment = SearchResultFragment.newInstance(context);
                FragmentTransaction tran = getFragmentManager().beginTransaction();
                tran.setCustomAnimations(R.animator.slide_right_to_left_in,
                        R.animator.slide_right_to_left_out,
                        R.animator.slide_left_to_right_in,
                        R.animator.slide_left_to_right_out);
                // addToBackStack keeps this fragment so back returns here; the replace destroys
                // its view, and onDestroyView cancels queued requests.
                tran.replace(R.id.main_fm, fragment).addToBackStack("HomePageFragment").commit();
            }
        });
        checkMoreHotGood_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 0 is the argument used for hot goods.
                ProductListFragment fragment = ProductListFragment.newInstance(context, 0);
                FragmentTransaction tran = getFragmentManager().beginTransaction();
                tran.setCustomAnimations(R.animator.slide_right_to_left_in,
                        R.animator.slide_right_to_left_out,
                        R.animator.slide_left_to_right_in,
                        R.animator.slide_left_to_right_out);
                tran.replace(R.id.main_fm, fragment).addToBackStack("HomePageFragment").commit();
            }
        });
        checkMoreNewGood_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1 is the argument used for new goods.
                ProductListFragment fragment = ProductListFragment.newInstance(context, 1);
                FragmentTransaction tran = getFragmentManager().beginTransaction();
                tran.setCustomAnimations(R.animator.slide_right_to_left_in,
                        R.animator.slide_right_to_left_out,
                        R.animator.slide_left_to_right_in,
                        R.animator.slide_left_to_right_out);
                tran.replace(R.id.main_fm, fragment).addToBackStack("HomePageFragment").commit();
            }
        });
        // Keeps the dots in step with the pager: on selection of page n, child n turns blue and
        // every other child gray.
        banner_vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Loops over the dot children rather than the pages, so the dot count decides how
                // many are recolored.
                for (int i = 0; i < bannerCursor_ll.getChildCount(); i++) {
                    if (position == i) {
                        bannerCursor_ll.getChildAt(i).setBackgroundResource(R.drawable.circle_sky_blue);
                    } else {
                        bannerCursor_ll.getChildAt(i).setBackgroundResource(R.drawable.circle_gray);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        /**
         * 上拉触底监听
         */
        good_sv.setScrollBottomListener(new ScrollBottomScrollView.ScrollBottomListener() {
            @Override
            public void scrollBottom() {
                // isLoad stays false while a page request is in flight, so repeated bottom events
                // do not send a second request. It becomes true again in the response or error
                // handler of getCityGood, when getCityGood sends nothing, or at once when no page
                // is left.
                if (isLoad) {
                    isLoad = false;
                    // Example: with totalPage 3 and currentPage 1, this requests page 2; once
                    // currentPage is 3, no request is sent and the text reads no more.
                    if (currentPage < totalPage) {
                        loadMore_tv.setText("上拉查看更多");
                        currentPage++;
                        getCityGood(currentPage);
                    } else {
                        loadMore_tv.setText("已无更多商品了");
                        isLoad = true;
                    }
                }

            }
        });
    }

    /**
     * Asks for location permission on API 23 and above, and registers the location receiver only
     * on first entry with network. When a permission is missing, it returns right after the
     * request, so no receiver is registered in that call.
     */
    public void initLocation() {
        if (Build.VERSION.SDK_INT >= 23) {
            ArrayList<String> permissions = new ArrayList<>();
            // Fine and coarse are checked separately, so only the missing ones are asked for.
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (permissions.size() > 0) {
                ((LoginActivity) context).requestPermissions(permissions.toArray(new String[permissions.size()]), MY_PERMISSIONS_REQUEST_LOCATION);
                return;
            }
        }
        // Only the "——" city value counts as not yet located; any other stored city skips the
        // receiver entirely.
        if (Constants.city.equals("——")) {//第一次进入关联服务
            if (!NetWorkUtil.isNetWorkConnected(context)) {
                // When offline, no receiver is registered, so a location broadcast sent later does
                // not reach this fragment.
                Toast.makeText(context, "无网络连接!", Toast.LENGTH_LONG).show();
            } else {
                // The null check stops a second registration when the view is rebuilt and
                // initLocation runs again.
                if (receiver == null) {
                    IntentFilter filter = new IntentFilter();
                    // The action string must match the one used by whatever sends the location
                    // broadcast.
                    filter.addAction("locationAction");
                    receiver = new LocationBroadcastReceiver();
                    context.registerReceiver(receiver, filter);
                }
            }
        }
    }

    /**
     * Request code passed with the permission request.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 1;
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }


    /**
     * 请求中转站：瀑布流
     *
     * @param view
     */
    private void initWaterFall(View view) {
        //主页面的商品区域的GridView
        good_gv = (MyGridView) view.findViewById(R.id.home_page_product_gv);
        // The grid's adapter is recreated with each view, but both read the same cityGoodList
        // field.
        adapter = new CityProductAdapter();
        good_gv.setAdapter(adapter);
    }

    /**
     * Requests page 1 of the ads and, on success with items, rebuilds the banner pages and dots.
     * Each image comes from the bitmap cache when present, otherwise from downloadPic with type
     * "adve" so it is cropped to the banner. When offline, it does nothing.
     */
    private void getAdveGood() {
        //判断网络状态
        if (NetWorkUtil.isNetWorkConnected(context)) {
            String url = Constants.getInterface("getMyAdve");
            try {
                //封装请求参数
                url += "?page=1";
            } catch (Exception e) {
                e.printStackTrace();
            }
            //封装请求信息
            JSONStringRequest request = new JSONStringRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        Log.i("AAAA", "response+++++++++++++++++++++++++++++++++++" + response);
                        //获取请求状态信息
                        boolean success = response.getBoolean("success");
                        // A response whose success is false leaves the current banner untouched.
                        if (success) {
                            //去除json数组中的数据进行处理
                            JSONArray list = response.getJSONArray("list");
                            if (list != null) {
                                if (list.length() > 0) {
                                    //清空已有数据
                                    bannerCursor_ll.removeAllViews();
                                    bannerImageView.clear();
                                    bannerAdve.clear();
                                    // One LayoutParams instance is shared by all banner images;
                                    // each fills the pager.
                                    ViewGroup.LayoutParams imageViewparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                    for (int i = 0; i < list.length(); i++) {
                                        JSONObject object = list.getJSONObject(i);
                                        Adve adve = new Adve();
                                        adve.setAid(object.getInt("aid"));
                                        adve.setHisurl(object.getString("hisurl"));
                                        adve.setPictureid(object.getString("pictureid"));
                                        adve.setTitle(object.getString("title"));
                                        bannerAdve.add(adve);
                                        ImageView imageView = new ImageView(context);
                                        imageView.setScaleType(ImageView.ScaleType.CENTER);
                                        imageView.setLayoutParams(imageViewparams);
                                        // This later call replaces the CENTER set just above, so
                                        // FIT_XY is the scale type in effect.
                                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                        // The cache key is the picture id, the same key
                                        // downloadPic stores under, so a cropped banner is reused
                                        // across reloads.
                                        if (Constants.lruBitmapCache.getBitmap(adve.getPictureid()) != null) {
                                            imageView.setImageBitmap(Constants.lruBitmapCache.getBitmap(adve.getPictureid()));
                                        } else {
                                            //缓存中没有则从服务器下载
                                            downloadPic(imageView, adve.getPictureid(), "adve");
                                        }
                                        imageView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Uri uri = Uri.parse("http://" + adve.getHisurl());
                                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                startActivity(intent);
                                            }
                                        });
                                        bannerImageView.add(imageView);
                                        ImageView cursorView = new ImageView(context);
                                        // The first dot is blue with no margins and later dots
                                        // gray with 5-pixel margins, matching page 0 being shown
                                        // first.
                                        if (i > 0) {
                                            cursorView.setBackgroundResource(R.drawable.circle_gray);
                                            params.setMargins(5, 5, 5, 5);
                                        } else {
                                            cursorView.setBackgroundResource(R.drawable.circle_sky_blue);
                                            params.setMargins(0, 0, 0, 0);
                                        }
                                        // A copy is made because params is changed again for the
                                        // next dot.
                                        cursorView.setLayoutParams(new LinearLayout.LayoutParams(params));
                                        bannerCursor_ll.addView(cursorView);
                                    }
                                    // The adapter is notified only after both lists are complete,
                                    // so the page count it reads matches the dots.
                                    bannerAdapter.notifyDataSetChanged();
                                } else {
                                    // With an empty list, a single blue dot is added as the
                                    // cursor, and the pager lists are left as they were.
                                    NetworkImageView cursorView = new NetworkImageView(context);
                                    cursorView.setBackgroundResource(R.drawable.circle_sky_blue);
                                    params.setMargins(0, 0, 0, 0);
                                    bannerCursor_ll.addView(cursorView);
                                }
                            } else {
                                NetworkImageView cursorView = new NetworkImageView(context);
                                cursorView.setBackgroundResource(R.drawable.circle_sky_blue);
                                params.setMargins(0, 0, 0, 0);
                                bannerCursor_ll.addView(cursorView);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            try {
                //添加到请求队列中
                NetManager.getNetInstance(context).addToRequestQueue(request);
            } catch (MyException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 从服务器上下载图片
     *
     * @param imageView 对象
     * @param picName   图片名
     * @param type      图片类型
     */
    private void downloadPic(final ImageView imageView, final String picName, final String type) {
        if (!NetWorkUtil.isNetWorkConnected(context)) {
            Toast.makeText(context, "无网络连接！", Toast.LENGTH_SHORT).show();
        } else {
            String url = Constants.getInterface("getloadPic");
            url += "?picid=" + picName + "&type=" + type;
            DownloadFileRequest request = new DownloadFileRequest(context, url, new Response.Listener<File>() {
                @Override
                public void onResponse(File response) {
                    Bitmap bitmap;
                    if (response != null) {
                        Log.i("AAAA", "downloadPic-----response" + response);
                        // Decoding returns null for a file that is not an image, which is handled
                        // right below.
                        Bitmap ourBitmap = BitmapFactory.decodeFile(response.getAbsolutePath());
                        if (ourBitmap == null) {        //无法解码的文件同样显示默认图片
                            imageView.setImageBitmap(BitmapUtils.ReadNotScaleMap(context, R.drawable.good));
                            return;
                        }
                        if (type.equals("adve")) {
                            //轮播图片自动裁剪尺寸
                            ViewGroup.LayoutParams params = ((RelativeLayout) banner_vp.getParent()).getLayoutParams();
                            DisplayMetrics dm = new DisplayMetrics();
                            ((LoginActivity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
                            int width = dm.widthPixels;
                            int height = params.height;
                            Matrix matrix = new Matrix();
                            // Example: on a 1080-pixel-wide screen, a 540 by 400 bitmap scales by
                            // 2.0 to 1080 by 800.
                            float scale = (float) width / ourBitmap.getWidth();
                            matrix.postScale(scale, scale);
                            Bitmap newBitmap = Bitmap.createBitmap(ourBitmap, 0, 0, ourBitmap.getWidth(), ourBitmap.getHeight(), matrix, true);
                            if (newBitmap.getHeight() >= height) {
                                // Continuing the example with a banner height of 400: 800/2 minus
                                // 400/2 is 200, so rows 200 to 600 are kept, a centered 1080 by
                                // 400 image.
                                int removeHeightSum = newBitmap.getHeight() / 2 - height / 2;
                                //截取bitmap
                                Bitmap bitmap_cut = Bitmap.createBitmap(newBitmap, 0, removeHeightSum, newBitmap.getWidth(), height);
                                Constants.lruBitmapCache.putBitmap(picName, bitmap_cut);
                                imageView.setImageBitmap(bitmap_cut);
                            } else {
                                Matrix matrix_heightFit = new Matrix();
                                // Example: if width-fitting gives 1080 by 300 and the banner is
                                // 400 high, the scale is 4/3, giving 1440 by 400.
                                float scale_heightFit = (float) height / newBitmap.getHeight();
                                matrix_heightFit.postScale(scale_heightFit, scale_heightFit);
                                Bitmap newerBitmap = Bitmap.createBitmap(newBitmap, 0, 0, newBitmap.getWidth(), newBitmap.getHeight(), matrix_heightFit, true);
                                // Continuing: 1440/2 minus 1080/2 is 180, so columns 180 to 1260
                                // are kept, a centered 1080 by 400 image.
                                int removeWidthSum = newerBitmap.getWidth() / 2 - width / 2;
                                Bitmap bitmap_cut = Bitmap.createBitmap(newerBitmap, removeWidthSum, 0, width, newerBitmap.getHeight());
                                Constants.lruBitmapCache.putBitmap(picName, bitmap_cut);
                                imageView.setImageBitmap(bitmap_cut);
                            }

                        } else {
                            // Non-banner pictures are cached at their decoded size.
                            Constants.lruBitmapCache.putBitmap(picName, ourBitmap);
                            imageView.setImageBitmap(ourBitmap);
                        }
                    } else {
                        bitmap = BitmapUtils.ReadNotScaleMap(context, R.drawable.good);
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Any Volley error shows the same default picture as an empty response.
                    Bitmap bitmap = BitmapUtils.ReadNotScaleMap(context, R.drawable.good);
                    imageView.setImageBitmap(bitmap);
                }
            });
            try {
                NetManager.getNetInstance(context).addToRequestQueue(request);
            } catch (MyException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取热门商品
     */
    private void getHotGood() {
        //判断网络状态
        if (NetWorkUtil.isNetWorkConnected(context)) {
            String url = null;
            try {
                url = Constants.getInterface("selectByHot");
                //封装请求参数
                url += "?page=1&city=" + URLEncoder.encode(Constants.city, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            //封装请求信息
            JSONStringRequest request = new JSONStringRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        //获取请求状态信息
                        boolean success = response.getBoolean("success");
                        if (success) {
                            //去除json数组中的数据进行处理
                            initList(hotGoodList, response, 1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            // Failures in queueing are printed and otherwise ignored, like the empty error
            // listener above.
            try {
                //添加到请求队列中
                NetManager.getNetInstance(context).addToRequestQueue(request);
            } catch (MyException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取新品
     */
    private void getNewGood() {
        //判断网络状态
        if (NetWorkUtil.isNetWorkConnected(context)) {
            String url = null;
            try {
                url = Constants.getInterface("selectByNew");
                //封装请求参数
                url += "?page=1&city=" + URLEncoder.encode(Constants.city, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            //封装请求信息
            JSONStringRequest request = new JSONStringRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        //获取请求状态信息
                        boolean success = response.getBoolean("success");
                        if (success) {
                            //去除json数组中的数据进行处理
                            initList(newGoodList, response, 2);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            try {
                //添加到请求队列中
                NetManager.getNetInstance(context).addToRequestQueue(request);
            } catch (MyException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 查询全部商品信息（分页）
     */

    private void getCityGood(int pagecurrent) {

        //判断网络状态
        if (NetWorkUtil.isNetWorkConnected(context)) {
            String url = Constants.getInterface("selectCom");
            try {
                //封装请求参数
                url += "?page=" + pagecurrent + "&city=" + URLEncoder.encode(Constants.city, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            //封装请求信息
            JSONStringRequest request = new JSONStringRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // isLoad is reset before any JSON read, so a response missing "success" or
                        // "page" still lets the next page be requested.
                        isLoad = true;
                        //获取请求状态信息
                        boolean success = response.getBoolean("success");
                        // totalPage is read even when success is false, so the paging limit
                        // follows the server's last answer.
                        totalPage = response.getInt("page");
                        Log.e("devuser--", String.valueOf(totalPage));
                        if (success) {
                            //去除json数组中的数据进行处理
                            initList(cityGoodList, response, 3);
                            Log.i("AAAA", "cityGoodList---------------------------------------" + cityGoodList);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // After an error, the gate opens but currentPage keeps the failed page number,
                    // so the next bottom event asks for the page after it.
                    isLoad = true;
                }
            });
            try {

                //添加到请求队列中
                NetManager.getNetInstance(context).addToRequestQueue(request);
            } catch (MyException e) {
                e.printStackTrace();
            }
            /**
             * 上拉触底监听
             */
            good_sv.setScrollBottomListener(new ScrollBottomScrollView.ScrollBottomListener() {
                @Override
                public void scrollBottom() {
                    if (isLoad) {
                        isLoad = false;
                        if (currentPage < totalPage) {
                            loadMore_tv.setText("上拉查看更多");
                            currentPage++;
                            getCityGood(currentPage);
                        } else {
                            loadMore_tv.setText("已无更多商品了");
                            isLoad = true;
                        }
                    }
                }
            });
        } else {
            // Nothing was sent, so the next bottom asks for this page again.
            isLoad = true;
            // Example: a bottom event moves currentPage from 1 to 2 and calls this while offline;
            // it is set back to 1, so the next bottom event asks for page 2 again.
            currentPage = pagecurrent - 1;
        }
    }

    /**
     * 解析商品列表并刷新对应区域
     *
     * @param list
     * @param response
     * @param type     1:热门商品 2:新品 3:全部商品
     */
    private void initList(List<Good> list, JSONObject response, int type) {
        // The full product list is not cleared here, so each new page is appended to the pages
        // already shown; that list is emptied in onCreateView and when the city changes. The hot
        // and new lists are replaced on every response.
        if (!list.equals(cityGoodList)) {
            list.clear();
        }
        try {
            boolean success = response.getBoolean("success");
            if (success) {
                Log.i("AAAA", "cityGoodList--------------------  " + cityGoodList);
                JSONArray array = response.getJSONArray("list");
                if (array != null) {
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            Good good = new Good();
                            good.setComId(object.getInt("comId"));//商品ID
                            good.setStock(object.getInt("stock"));//库存
                            good.setCountclick(object.getInt("countclick"));
                            good.setComName(object.getString("comName"));
                            good.setComDescribe(object.getString("comDescribe"));
                            // The value is a string containing JSON, so it is parsed again instead
                            // of being read with getJSONArray.
                            JSONArray jsonArray = new JSONArray(object.getString("comPic"));
                            List<String> picList = new ArrayList<>();
                            if (jsonArray != null) {
                                if (jsonArray.length() > 0) {
                                    for (int j = 0; j < jsonArray.length(); j++) {
                                        // toString turns each entry into text; PicUtil and the
                                        // grid use the first entry as a picture id.
                                        picList.add(jsonArray.get(j).toString());
                                    }
                                }
                            }
                            good.setComPic(picList);
                            good.setCity(object.getString("city"));
                            good.setIsHot(object.getBoolean("isHot"));
                            good.setIsTop(object.getBoolean("isTop"));
                            good.setIsGift(object.getBoolean("isGift"));
                            good.setBatch(object.getString("batch"));
                            good.setBrand(object.getString("brand"));
                            good.setComallname(object.getString("comallname"));
                            good.setPrompt(object.getBoolean("prompt"));
                            good.setInTime(object.getString("inTime"));
                            good.setInPrice(object.getDouble("inPrice")); //成本
                            good.setOutPrice(object.getDouble("outPrice"));
                            good.setTruePrice(object.getDouble("truePrice"));
                            good.setDiscount(object.getDouble("discount"));
                            good.setComTypeId(object.getInt("comTypeId"));
                            good.setIsNew(object.getBoolean("isNew"));

                            list.add(good);
                        }
                        // This switch is reached only when the array has at least one item; an
                        // empty array takes the no-data branch below for every type.
                        switch (type) {
                            case 1:
                                // The hot section has exactly three slots, so fewer than three
                                // items hides it.
                                if (list.size() < 3) {
                                    hotGood_ll.setVisibility(View.GONE);
                                } else {
                                    good_sv.setVisibility(View.VISIBLE);
                                    nodata_ll.setVisibility(View.GONE);
                                    hotGood_ll.setVisibility(View.VISIBLE);
                                    // Each slot shows the first picture of its good with a white
                                    // placeholder, under the "com" picture type.
                                    PicUtil.getFirstPic(context, firstHotGood_iv, list.get(0).getComPic(), "com", android.R.color.white);
                                    firstHotGood_tv.setText(list.get(0).getComName());
                                    PicUtil.getFirstPic(context, secondHotGood_iv, list.get(1).getComPic(), "com", android.R.color.white);
                                    secondHotGood_tv.setText(list.get(1).getComName());
                                    PicUtil.getFirstPic(context, thirdHotGood_iv, list.get(2).getComPic(), "com", android.R.color.white);
                                    thirdHotGood_tv.setText(list.get(2).getComName());
                                    // The list passed in for type 1 is hotGoodList, so these
                                    // listeners hold the same goods shown in the slots.
                                    firstHotGood_ll.setOnClickListener(new ClickListener(hotGoodList.get(0)));
                                    secondHotGood_ll.setOnClickListener(new ClickListener(hotGoodList.get(1)));
                                    thirdHotGood_ll.setOnClickListener(new ClickListener(hotGoodList.get(2)));
                                }
                                break;
                            case 2:
                                // The new-goods section has five fixed slots, so fewer than five
                                // items hides it.
                                if (list.size() < 5) {
                                    newGood_ll.setVisibility(View.GONE);
                                } else {
                                    newGood_ll.setVisibility(View.VISIBLE);
                                    good_sv.setVisibility(View.VISIBLE);
                                    nodata_ll.setVisibility(View.GONE);
                                    PicUtil.getFirstPic(context, newGoodLeftTop_iv, list.get(0).getComPic(), "com", android.R.color.white);
                                    newGoodLeftTop_tv.setText(list.get(0).getComName());
                                    PicUtil.getFirstPic(context, newGoodLeftBottom_iv, list.get(1).getComPic(), "com", android.R.color.white);
                                    newGoodLeftBottom_tv.setText(list.get(1).getComName());
                                    PicUtil.getFirstPic(context, newGoodRightTop_iv, list.get(2).getComPic(), "com", android.R.color.white);
                                    newGoodRightTop_tv.setText(list.get(2).getComName());
                                    PicUtil.getFirstPic(context, newGoodRightCen_iv, list.get(3).getComPic(), "com", android.R.color.white);
                                    newGoodRightCen_tv.setText(list.get(3).getComName());
                                    PicUtil.getFirstPic(context, newGoodRightBot_iv, list.get(4).getComPic(), "com", android.R.color.white);
                                    newGoodRightBot_tv.setText(list.get(4).getComName());
                                    // As with the hot slots, newGoodList is the list filled in
                                    // this call for type 2.
                                    newGoodLeftTop_ll.setOnClickListener(new ClickListener(newGoodList.get(0)));
                                    newGoodLeftBottom_ll.setOnClickListener(new ClickListener(newGoodList.get(1)));
                                    newGoodRightTop_ll.setOnClickListener(new ClickListener(newGoodList.get(2)));
                                    newGoodRightCen_ll.setOnClickListener(new ClickListener(newGoodList.get(3)));
                                    newGoodRightBot_ll.setOnClickListener(new ClickListener(newGoodList.get(4)));
                                }
                                break;
                            case 3:
                                // The grid only needs a notify, because it reads cityGoodList,
                                // which now holds the appended page.
                                good_sv.setVisibility(View.VISIBLE);
                                nodata_ll.setVisibility(View.GONE);
                                adapter.notifyDataSetChanged();

                                break;
                        }
                    } else {//无数据时显示无数据模块
                        // An empty list from any of the three requests hides the whole scroll
                        // view, hot and new sections included.
                        good_sv.setVisibility(View.GONE);
                        nodata_ll.setVisibility(View.VISIBLE);
                    }
                } else {
                    good_sv.setVisibility(View.GONE);
                    nodata_ll.setVisibility(View.VISIBLE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加到购物车
     *
     * @param good
     */
    private void addShoppingCart(Good good) {
        SharedPreferences preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        //请求的路径
        String url = Constants.getInterface("addcart");
        //封装请求数据
        JSONObject object = new JSONObject();
        try {
            object.put("comid", good.getComId());
            object.put("sum", 1);
            object.put("userid", preferences.getString("uid", ""));
            object.put("sid", preferences.getString("sid", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Unlike the loaders above, this sends without checking the network first, so an offline
        // attempt ends in the error listener.
        JSONStringRequest request = new JSONStringRequest(Request.Method.POST, url, object.toString(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Toast.makeText(context, response.getString("info"), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Matching is on the error's string form, so only errors whose text contains
                // "Timeout" get the network message.
                if (error.toString().contains("Timeout")) {
                    Toast.makeText(context, "请求失败，请检查您的网络连接！", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "服务器异常，请与管理员联系！", Toast.LENGTH_SHORT).show();
                }
            }
        });
        try {
            //添加到请求队列中
            NetManager.getNetInstance(context).addToRequestQueue(request);
        } catch (MyException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Constants.isMainPage is true only while this fragment is resumed; onPause sets it back
        // to false.
        Constants.isMainPage = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        Constants.isMainPage = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // cancelAll drops queued requests whose tag equals the context object; whether a request
        // carries that tag is set where it is built.
        NetManager.getNetInstance(context).getRequestQueue().cancelAll(context);
    }

    /***
     * 商品列表项的控件缓存
     */
    class ViewHolder {
        RelativeLayout thumbnail_rl;
        NetworkImageView pic_iv;
        TextView price_tv, payNum_tv;
        TextView name_tv, joinShoppingCart_tv;
    }

    /**
     * Grid adapter over cityGoodList; getItem and getItemId both return the position, not the
     * Good.
     */
    private class CityProductAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return cityGoodList.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                // Rows are inflated without a parent, and getView then sets their thumbnail size
                // by hand.
                convertView = ViewGroup.inflate(context, R.layout.adapter_product_list, null);
                viewHolder = new ViewHolder();
                viewHolder.thumbnail_rl = (RelativeLayout) convertView.findViewById(R.id.adpater_product_list_thumbnail_rl);
                viewHolder.pic_iv = (NetworkImageView) convertView.findViewById(R.id.adapter_product_list_left_thumbnail_iv);
                viewHolder.name_tv = (TextView) convertView.findViewById(R.id.adapter_product_list_left_name_tv);
                viewHolder.price_tv = (TextView) convertView.findViewById(R.id.adapter_product_list_left_price_tv);
                viewHolder.payNum_tv = (TextView) convertView.findViewById(R.id.adapter_product_list_left_payment_number_tv);
                viewHolder.joinShoppingCart_tv = (TextView) convertView.findViewById(R.id.adapter_product_list_left_join_shopping_cart_tv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            //根据手机分辨率动态改变图片大小
            DisplayMetrics dm = new DisplayMetrics();
            ((LoginActivity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
            //创建产品显示区域
            int width = (dm.widthPixels - DensityUtil.dip2px(context, 25)) / 2;
            //改变产品图片显示区域的大小
            ViewGroup.LayoutParams params = viewHolder.thumbnail_rl.getLayoutParams();
            params.width = width;
            params.height = width;
            viewHolder.thumbnail_rl.setLayoutParams(params);

            /**
             * 封装图片
             */
            // A good without pictures asks for none, and its row keeps no earlier good's picture.
            String url = cityGoodList.get(position).getComPic().isEmpty() ? null : Constants.getInterface("getloadPic") + "?picid=" + cityGoodList.get(position).getComPic().get(0) + "&type=com";
            // The listener shows white while loading and on error; the NetworkImageView below is
            // bound to the same url.
            if (url != null) mImageLoader.get(url, ImageLoader.getImageListener(viewHolder.pic_iv, android.R.color.white, android.R.color.white));
            viewHolder.pic_iv.setImageUrl(url, mImageLoader);
            //封装名字
            viewHolder.name_tv.setText(cityGoodList.get(position).getComName());
            //封装价格
            DecimalFormat df = new DecimalFormat("0.00");
            // "0.00" always prints two decimals, so 12.5 appears as "12.50".
            viewHolder.price_tv.setText("￥" + df.format(cityGoodList.get(position).getTruePrice()));
            //封装支付人数
            viewHolder.payNum_tv.setText(String.valueOf(cityGoodList.get(position).getCountclick()));
            //设置点击监听器，添加购物车
            viewHolder.joinShoppingCart_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addShoppingCart(cityGoodList.get(position));
                }
            });
            //点击整个item监听器
            convertView.setOnClickListener(new ClickListener(cityGoodList.get(position)));
            return convertView;
        }
    }

    /**
     * 项点击监听
     */
    private class ClickListener implements View.OnClickListener {
        private Good good;

        public ClickListener(Good good) {
            this.good = good;
        }

        @Override
        public void onClick(View v) {
            ProductDetailsFragment fragment = ProductDetailsFragment.newInstance(context, good);
            FragmentTransaction tran = getFragmentManager().beginTransaction();
            tran.setCustomAnimations(R.animator.slide_right_to_left_in,
                    R.animator.slide_right_to_left_out,
                    R.animator.slide_left_to_right_in,
                    R.animator.slide_left_to_right_out);
            tran.replace(R.id.main_fm, fragment).addToBackStack("HomePageFragment").commit();
        }
    }

    /**
     * Serves the prebuilt ImageViews in bannerImageView as pages; the page count follows that
     * list's size.
     */
    private class BannerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return bannerImageView.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Removes only the page view; the ImageView stays in bannerImageView and is added again
         * when needed.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A view rebuilt after a back-stack pop reuses these ImageViews: leave the old pager.
            if (bannerImageView.get(position).getParent() != null) ((ViewGroup) bannerImageView.get(position).getParent()).removeView(bannerImageView.get(position));
            ((ViewPager) container).addView(bannerImageView.get(position));
            // The view itself is the page key, which is what isViewFromObject compares.
            return bannerImageView.get(position);
        }
    }

    /**
     * Takes the "location" extra as both the current and the selected address city, updates the
     * header, and reloads all four sections from page 1, as initLocationCity does but without its
     * null check.
     */
    private class LocationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Constants.city = intent.getStringExtra("location");
            Constants.addressSelectCity = intent.getStringExtra("location");
            location_tv.setText(Constants.city);

            //请求数据轮播图片
            getAdveGood();
            //请求数据热门商品
            getHotGood();
            //请求数据新品
            getNewGood();

            //请求数据全部商品
            cityGoodList.clear();
            // The list is cleared and the page reset before the request, so the new city's first
            // page is not appended to the old city's goods.
            currentPage = 1;
            getCityGood(currentPage);

        }
    }

}
