/*
 * Shows the signed-in user's orders as a five-tab ViewPager, with a sliding cursor under a row of
 * five tab labels. newInstance stores the host context and the starting tab in static fields.
 * onViewCreated then finds the views, builds one page per tab, requests the order list over the
 * network and places the cursor. All five page adapters are given the same orderLists list, which
 * the network callback clears and refills before refreshing the adapter of the visible tab. Tab
 * clicks and swipes both end in setTitleButtonStyle, and onPageSelected uses the static index,
 * still holding the previous tab, as the start of the cursor animation.
 */
package com.gardadex.app.jiajianbao.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.util.JSONStringRequest;
import com.android.volley.util.MyException;
import com.android.volley.util.NetManager;
import com.android.volley.util.NetWorkUtil;
import com.gardadex.app.jiajianbao.Constant.Constants;
import com.gardadex.app.jiajianbao.Constant.Good;
import com.gardadex.app.jiajianbao.Constant.OrderList;
import com.gardadex.app.jiajianbao.Constant.ShoppingCart;
import com.gardadex.app.jiajianbao.LoginActivity;
import com.gardadex.app.jiajianbao.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must be a LoginActivity, because the fragment casts context to it to hide the bottom
 * bar, read display metrics and reach the fragment manager.
 */
public class MyOrderListFragment extends Fragment {

    /**
     * Static, so it is set by newInstance and shared by all instances; resource lookups, toasts,
     * preference reads, adapters and the request all go through it.
     */
    private static Context context;
    /**
     * Selected tab, 0 to 4 in label order: all, stay pay, stay delivery, stay take delivery, stay
     * evaluation. It is static, so it outlives any one instance. setTitleButtonStyle updates it
     * only after setCurrentItem, which is why onPageSelected still sees the tab being left.
     */
    private static int index;
    /**
     * Left margin that centers the cursor inside one fifth of the screen width. initLine sets it
     * and onPageSelected reuses it; it stays 0 until initLine has run.
     */
    private int offset;
    /**
     * Pixel width of the R.drawable.cursor bitmap, measured once in initLine.
     */
    private int cursorWidth;

    private ImageView cursor;

    private LinearLayout back_ll;

    private TextView allOrder_tv;
    private TextView stayPay_tv;
    private TextView stayDelivery_tv;
    private TextView stayTakeDelivery_tv;
    private TextView stayEvaluation_tv;

    private ViewPager orderListPage_vp;

    /**
     * Page views in tab order. Pager position i shows resourceList.get(i), so the order of adds in
     * initResourceView decides which page each tab opens.
     */
    private List<View> resourceList = new ArrayList<View>();
    /**
     * Parsed orders. This one list object is passed to all five page adapters, and the request
     * callback clears and refills it in place rather than assigning a new list.
     */
    private List<OrderList> orderLists = new ArrayList<OrderList>();

    /**
     * One adapter per tab, created with type 0 to 4 in initResourceView; notifyDataSetChanged
     * picks among them by index.
     */
    private MyOrderListPagerAdapter allOrderAdapter;
    private MyOrderListPagerAdapter stayPayAdapter;
    private MyOrderListPagerAdapter stayDeliveryAdapter;
    private MyOrderListPagerAdapter stayTakeDeliveryAdapter;
    private MyOrderListPagerAdapter stayEvaluationAdapter;

    /**
     * Writes c and i into static fields before creating the fragment, so the last call wins for
     * every instance. i is expected in 0 to 4, matching the five pages and the cases in initLine.
     */
    public static MyOrderListFragment newInstance(Context c,int i) {

        context = c;
        index = i;
        MyOrderListFragment fragment = new MyOrderListFragment();
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates without attaching; the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.fragment_order_list, container, false);
        return view;
    }

    /**
     * Hides the host's bottom bar, then wires up the views. context must be a LoginActivity or the
     * cast fails.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        ((LoginActivity)context).setBottomShowOrHide(false);

        initView(view);
    }

    /**
     * 初始化控件
     * @param view 根视图
     */
    private void initView(View view) {

        back_ll = (LinearLayout)view.findViewById(R.id.order_list_back_ll);
        allOrder_tv = (TextView)view.findViewById(R.id.order_list_all_order_tv);
        stayPay_tv = (TextView)view.findViewById(R.id.order_list_all_stay_pay_tv);
        stayDelivery_tv = (TextView)view.findViewById(R.id.order_list_stay_delivery_tv);
        stayTakeDelivery_tv = (TextView)view.findViewById(R.id.order_list_stay_take_delivery_goods_tv);
        stayEvaluation_tv = (TextView)view.findViewById(R.id.order_list_stay_evaluation_tv);
        cursor = (ImageView)view.findViewById(R.id.order_list_cursor_iv);
        orderListPage_vp = (ViewPager)view.findViewById(R.id.order_list_page_vp);

        // Pages must exist before the adapter is set, because ViewPagerAdater reads resourceList
        // as soon as the pager lays out.
        initResourceView();

        //绑定父适配器
        orderListPage_vp.setAdapter(new ViewPagerAdater());
        // Jumps to the requested tab before the page-change listener is attached, so this first
        // move does not run onPageSelected; initLine draws the cursor for it instead.
        orderListPage_vp.setCurrentItem(index);

        orderListPage_vp.setOnPageChangeListener(new MyOnPageChangeListener());

        // Sends the request asynchronously. The reply arrives later and refreshes only the adapter
        // of the tab selected at that moment.
        initData();

        // Runs after the pager has its adapter, because setTitleButtonStyle calls setCurrentItem
        // again.
        initLine();

        bindListener();
    }

    /**
     * 初始化横线
     */
    private void initLine() {

        // Colors the labels for the starting tab. The pager is already on that page, so the
        // setCurrentItem call inside changes nothing.
        setTitleButtonStyle(index);

        // Width in pixels of the decoded drawable, the same unit as widthPixels below.
        cursorWidth = BitmapFactory.decodeResource(context.getResources(), R.drawable.cursor).getWidth();

        DisplayMetrics dm = new DisplayMetrics();

        ((LoginActivity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);

        int screenWidth = dm.widthPixels;
        // Centers the cursor within one fifth of the screen. For example, a width of 1080 and a
        // cursor of 96 give (216 - 96) / 2 = 60. Both divisions are integer, so remainders are
        // dropped, and a cursor wider than a fifth gives a negative offset.
        offset = (screenWidth/5 - cursorWidth)/2;

        //cursor x positions of tabs 1 to 4
        int one = offset * 2 + cursorWidth + offset;
        // Each tab spans offset * 2 + cursorWidth pixels, so the cursor for tab n sits at n times
        // that span plus offset. With the numbers above the span is 216, and one, two, three and
        // four are 276, 492, 708 and 924.
        int two = (offset * 2 + cursorWidth)*2 + offset;
        int three = (offset * 2 + cursorWidth)*3 + offset;
        int four = (offset * 2 + cursorWidth)*4 + offset;

        Animation animation = null;

        // Slides the cursor from its layout position 0 to the starting tab. Tab 0 still moves by
        // offset so the cursor sits centered under the first label.
        switch (index) {

            case 0:
                animation = new TranslateAnimation(0,offset, 0, 0);
                break;

            case 1:
                animation = new TranslateAnimation(0,one, 0, 0);
                break;

            case 2:
                animation = new TranslateAnimation(0,two, 0, 0);
                break;

            case 3:
                animation = new TranslateAnimation(0,three, 0, 0);
                break;

            case 4:
                animation = new TranslateAnimation(0,four, 0, 0);
                break;

        }

        // A TranslateAnimation only moves drawing, not layout, so fill-after keeps the cursor at
        // the end position after the 300 ms slide. The animations in onPageSelected start from
        // these same coordinates.
        animation.setFillAfter(true);
        animation.setDuration(300);
        cursor.startAnimation(animation);
    }

    /**
     * 设置标签栏的样式
     * @param index 需要显示的view页
     */
    private void setTitleButtonStyle(int index) {

        // When the page actually changes, ViewPager reports it to onPageSelected during
        // setCurrentItem, before index is reassigned below, which lets that listener animate from
        // the old tab. For a click this method therefore runs twice: once from the click and once
        // from onPageSelected with the same position, where setCurrentItem changes nothing.
        orderListPage_vp.setCurrentItem(index);
        MyOrderListFragment.index = index;

        // The chosen tab gets title_background_color and the other four get login_tip_color. A
        // value outside 0 to 4 leaves the colors as they were.
        switch (index) {
            case 0:

                allOrder_tv.setTextColor(context.getResources().getColor(R.color.title_background_color));
                stayPay_tv.setTextColor(context.getResources().getColor(R.color.login_tip_color));
                stayDelivery_tv.setTextColor(context.getResources().getColor(R.color.login_tip_color));
                stayTakeDelivery_tv.setTextColor(context.getResources().getColor(R.color.login_tip_color));
                stayEvaluation_tv.setTextColor(context.getResources().getColor(R.color.login_tip_color));
                break;

            case 1:

                allOrder_tv.setTextColor(context.getResources().getColor(R.color.login_tip_color));
                stayPay_tv.setTextColor(context.getResources().getColor(R.color.title_background_color));
                stayDelivery_tv.setTextColor(context.getResources().getColor(R.color.login_tip_color));
                stayTakeDelivery_tv.setTextColor(context.getResources().getColor(R.color.login_tip_color));
                stayEvaluation_tv.setTextColor(context.getResources().getColor(R.color.login_tip_color));
                break;

            case 2:

                allOrder_tv.setTextColor(context.getResources().getColor(R.color.login_tip_color));
                stayPay_tv.setTextColor(context.getResources().getColor(R.color.login_tip_color));
                stayDelivery_tv.setTextColor(context.getResources().getColor(R.color.title_background_color));
                stayTakeDelivery_tv.setTextColor(context.getResources().getColor(R.color.login_tip_color));
                stayEvaluation_tv.setTextColor(context.getResources().getColor(R.color.login_tip_color));
                break;

            case 3:

                allOrder_tv.setTextColor(context.getResources().getColor(R.color.login_tip_color));
                stayPay_tv.setTextColor(context.getResources().getColor(R.color.login_tip_color));
                stayDelivery_tv.setTextColor(context.getResources().getColor(R.color.login_tip_color));
                stayTakeDelivery_tv.setTextColor(context.getResources().getColor(R.color.title_background_color));
                stayEvaluation_tv.setTextColor(context.getResources().getColor(R.color.login_tip_color));
                break;

            case 4:

                allOrder_tv.setTextColor(context.getResources().getColor(R.color.login_tip_color));
                stayPay_tv.setTextColor(context.getResources().getColor(R.color.login_tip_color));
                stayDelivery_tv.setTextColor(context.getResources().getColor(R.color.login_tip_color));
                stayTakeDelivery_tv.setTextColor(context.getResources().getColor(R.color.login_tip_color));
                stayEvaluation_tv.setTextColor(context.getResources().getColor(R.color.title_background_color));
        }
    }

    /**
     * 初始化数据
     */
    private void initData() {

        // Without a connection only a toast is shown and no request is made, so the pages keep
        // whatever orderLists already holds.
        if(!NetWorkUtil.isNetWorkConnected(context)) {

            Toast.makeText(context,"无网络连接！",Toast.LENGTH_SHORT).show();

        } else {

            // The uid and sid saved in the "config" preferences identify the session; when either
            // is missing an empty string is sent.
            SharedPreferences preferences = context.getSharedPreferences("config",Context.MODE_PRIVATE);

            JSONObject object = new JSONObject();

            try {
                object.put("userid",preferences.getString("uid",""));
                object.put("sid",preferences.getString("sid",""));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The endpoint URL is resolved by name through Constants.
            String url = Constants.getInterface("getUserOrdersByUid");

            JSONStringRequest request = new JSONStringRequest(Request.Method.POST, url, object.toString(), new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    try {
                        // getBoolean and getString throw if success or info is missing, which
                        // skips all handling and lands in the catch below.
                        boolean success = response.getBoolean("success");
                        String info = response.getString("info");
                        if(success) {
                            // getJSONArray throws JSONException when listob is missing or not an
                            // array, so a missing key also ends in the catch.
                            if(response.getJSONArray("listob") != null) {

                                JSONArray array = response.getJSONArray("listob");

                                // An empty array returns before the clear, so orders loaded
                                // earlier stay shown.
                                if(array == null || array.length() <= 0) {
                                    return;
                                }

                                // The list is cleared only once a non-empty reply is confirmed. If
                                // a later field is missing, the loop stops part way, the list
                                // holds only the orders parsed so far, and no adapter is notified.
                                orderLists.clear();

                                for(int i = 0; i < array.length(); i++) {

                                    JSONObject object = array.getJSONObject(i);

                                    OrderList orderList = new OrderList();

                                    // Each order reads totalfee and state first; orderid is read
                                    // last, after its items.
                                    orderList.setTotalfee(object.getDouble("totalfee"));
                                    orderList.setState(object.getString("state"));

                                    // Each item pairs a quantity (sum) with a commodity object
                                    // copied field by field into a Good. Any absent or mistyped
                                    // field throws and stops the whole parse.
                                    JSONArray list = object.getJSONArray("list");
                                    List<ShoppingCart> cartList = new ArrayList<ShoppingCart>();

                                    if(list != null && list.length() > 0) {

                                        for(int j = 0; j < list.length(); j++) {

                                            ShoppingCart cart = new ShoppingCart();

                                            cart.setSum(list.getJSONObject(j).getInt("sum"));

                                            JSONObject object1 = list.getJSONObject(j).getJSONObject("commodity");

                                            Good good = new Good();
                                            good.setComId(object1.getInt("comId"));
                                            good.setStock(object1.getInt("stock"));
                                            good.setCountclick(object1.getInt("countclick"));
                                            good.setComName(object1.getString("comName"));
                                            good.setComDescribe(object1.getString("comDescribe"));

                                            // Pictures are stored using each element's toString,
                                            // so non-string entries keep their JSON text form.
                                            List<String> picList = new ArrayList<String>();
                                            JSONArray array1 = object1.getJSONArray("comPic");
                                            if(array1 != null && array1.length() > 0) {
                                                for(int k = 0; k < array1.length(); k++) {
                                                    picList.add(array1.get(k).toString());
                                                }
                                            }
                                            good.setComPic(picList);
                                            good.setCity(object1.getString("city"));
                                            good.setIsHot(object1.getBoolean("isHot"));
                                            good.setIsTop(object1.getBoolean("isTop"));
                                            good.setIsGift(object1.getBoolean("isGift"));
                                            good.setBatch(object1.getString("batch"));
                                            good.setBrand(object1.getString("brand"));
                                            good.setComallname(object1.getString("comallname"));
                                            good.setPrompt(object1.getBoolean("prompt"));
                                            good.setInTime(object1.getString("inTime"));
                                            good.setInPrice(object1.getDouble("inPrice"));
                                            good.setOutPrice(object1.getDouble("outPrice"));
                                            good.setTruePrice(object1.getDouble("truePrice"));
                                            good.setDiscount(object1.getDouble("discount"));
                                            good.setComTypeId(object1.getInt("comTypeId"));
                                            good.setIsNew(object1.getBoolean("isNew"));

                                            cart.setGood(good);

                                            cartList.add(cart);
                                        }
                                    }

                                    orderList.setProductInfo(cartList);
                                    orderList.setOrderid(object.getString("orderid"));

                                    orderLists.add(orderList);
                                }

                                // Only the adapter of the tab selected when the reply arrives is
                                // told. The other adapters are refreshed when their tab is
                                // selected, through onPageSelected.
                                notifyDataSetChanged();
                            }

                        } else {

                            // On failure the server's info text is shown as it is.
                            Toast.makeText(context,info,Toast.LENGTH_SHORT).show();

                            // A message containing "登录" (login) is treated as an ended session.
                            // The stored uid and sid are blanked, the analytics profile is signed
                            // off, and the back stack is popped up to and including the
                            // PersonalCenterFragment entry.
                            if(info.contains("登录")) {

                                SharedPreferences pre = context.getSharedPreferences("config", Context.MODE_PRIVATE);
                                SharedPreferences.Editor ed = pre.edit();
                                ed.putString("uid", "");
                                ed.putString("sid", "");
                                // commit writes synchronously, so the cleared ids are stored
                                // before the navigation below.
                                ed.commit();
                                MobclickAgent.onProfileSignOff();

                                ((LoginActivity)context).getFragmentManager().popBackStackImmediate("PersonalCenterFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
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
                // Queues the request through NetManager. If that throws MyException, the request
                // is dropped and only a stack trace is printed.
                NetManager.getNetInstance(context).addToRequestQueue(request);
            } catch (MyException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 初始化资源视图
     */
    private void initResourceView() {

        // Cleared first, so a repeated call does not append a second set of five pages.
        resourceList.clear();

        // The third argument is the tab type 0 to 4; getMainView supplies the view the pager shows
        // at that position.
        allOrderAdapter = new MyOrderListPagerAdapter(context,orderLists,0);
        resourceList.add(allOrderAdapter.getMainView());

        stayPayAdapter = new MyOrderListPagerAdapter(context,orderLists,1);
        resourceList.add(stayPayAdapter.getMainView());

        stayDeliveryAdapter = new MyOrderListPagerAdapter(context,orderLists,2);
        resourceList.add(stayDeliveryAdapter.getMainView());

        stayTakeDeliveryAdapter = new MyOrderListPagerAdapter(context,orderLists,3);
        resourceList.add(stayTakeDeliveryAdapter.getMainView());

        stayEvaluationAdapter = new MyOrderListPagerAdapter(context,orderLists,4);
        resourceList.add(stayEvaluationAdapter.getMainView());
    }


    /**
     * 点击事件监听
     */
    private void bindListener() {

        back_ll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Pops the top back-stack entry, returning to the fragment that opened this one.
                getFragmentManager().popBackStack();
            }
        });

        // Each label carries its own tab number; a click moves the pager and recolors the labels
        // through setTitleButtonStyle.
        allOrder_tv.setOnClickListener(new ClickListener(0));
        stayPay_tv.setOnClickListener(new ClickListener(1));
        stayDelivery_tv.setOnClickListener(new ClickListener(2));
        stayTakeDelivery_tv.setOnClickListener(new ClickListener(3));
        stayEvaluation_tv.setOnClickListener(new ClickListener(4));

    }

    /**
     * Refreshes only the adapter matching index, so callers must update index first;
     * onPageSelected does this through setTitleButtonStyle.
     */
    private void notifyDataSetChanged() {

        switch (index) {
            case 0:
                allOrderAdapter.notifyDataSetChanged();
                break;
            case 1:
                stayPayAdapter.notifyDataSetChanged();
                break;
            case 2:
                stayDeliveryAdapter.notifyDataSetChanged();
                break;
            case 3:
                stayTakeDeliveryAdapter.notifyDataSetChanged();
                break;
            case 4:
                stayEvaluationAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * 父适配器
     */
    private class ViewPagerAdater extends PagerAdapter {

        @Override
        public int getCount() {

            // Fixed at five to match resourceList, the five labels and the cases in both cursor
            // switches.
            return 5;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // The page key is the view itself, so an identity comparison is enough.
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager)container).removeView(resourceList.get(position));
        }

        /**
         * Returns the view itself as the page key. The same view objects are added again whenever
         * the pager rebuilds a page, and destroyItem removes them by position.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            ((ViewPager)container).addView(resourceList.get(position));

            return resourceList.get(position);
        }
    }

    private class ClickListener implements View.OnClickListener {

        /**
         * Shadows the fragment's static index; it holds the tab this label opens and is passed to
         * setTitleButtonStyle.
         */
        int index = 0;

        public ClickListener(int index) {

            this.index = index;
        }

        @Override
        public void onClick(View view) {

            setTitleButtonStyle(index);
        }
    }

    private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {

            //cursor x positions of tabs 1 to 4
            int one = offset * 2 + cursorWidth + offset;
            // Same tab positions as in initLine, recomputed from the stored offset and
            // cursorWidth.
            int two = (offset * 2 + cursorWidth)*2 + offset;
            int three = (offset * 2 + cursorWidth)*3 + offset;
            int four = (offset * 2 + cursorWidth)*4 + offset;

            Animation animation = null;

            // The outer switch is the new tab and the inner switch is index, the tab being left,
            // so each slide runs from the old cursor x to the new one. With the numbers from
            // initLine, going from tab 1 to tab 3 slides from 276 to 708.
            switch (position) {

                case 0:

                    switch (index) {
                        case 1:
                            animation = new TranslateAnimation(one,offset, 0, 0);
                            break;
                        case 2:
                            animation = new TranslateAnimation(two,offset, 0, 0);
                            break;
                        case 3:
                            animation = new TranslateAnimation(three,offset, 0, 0);
                            break;
                        case 4:
                            animation = new TranslateAnimation(four,offset, 0, 0);
                            break;
                    }
                    break;

                case 1:
                    switch (index) {
                        case 0:
                            animation = new TranslateAnimation(offset,one, 0, 0);
                            break;
                        case 2:
                            animation = new TranslateAnimation(two,one, 0, 0);
                            break;
                        case 3:
                            animation = new TranslateAnimation(three,one, 0, 0);
                            break;
                        case 4:
                            animation = new TranslateAnimation(four,one, 0, 0);
                            break;
                    }
                    break;

                case 2:
                    switch (index) {
                        case 0:
                            animation = new TranslateAnimation(offset,two, 0, 0);
                            break;
                        case 1:
                            animation = new TranslateAnimation(one,two, 0, 0);
                            break;
                        case 3:
                            animation = new TranslateAnimation(three,two, 0, 0);
                            break;
                        case 4:
                            animation = new TranslateAnimation(four,two, 0, 0);
                            break;
                    }
                    break;

                case 3:
                    switch (index) {
                        case 0:
                            animation = new TranslateAnimation(offset,three, 0, 0);
                            break;
                        case 1:
                            animation = new TranslateAnimation(one,three, 0, 0);
                            break;
                        case 2:
                            animation = new TranslateAnimation(two,three, 0, 0);
                            break;
                        case 4:
                            animation = new TranslateAnimation(four,three, 0, 0);
                            break;
                    }
                    break;

                case 4:
                    switch (index) {
                        case 0:
                            animation = new TranslateAnimation(offset,four, 0, 0);
                            break;
                        case 1:
                            animation = new TranslateAnimation(one,four, 0, 0);
                            break;
                        case 2:
                            animation = new TranslateAnimation(two,four, 0, 0);
                            break;
                        case 3:
                            animation = new TranslateAnimation(three,four, 0, 0);
                            break;
                    }
                    break;
            }

            // Must come after the switches, because it sets index to position and the switches
            // needed index to still hold the old tab.
            setTitleButtonStyle(position);

            // Keeps the cursor at the new tab after the 300 ms slide, so the next slide's start
            // coordinate matches where the cursor is drawn.
            animation.setFillAfter(true);
            animation.setDuration(300);
            cursor.startAnimation(animation);

            // With index now equal to position, this refreshes the adapter of the page just shown,
            // picking up data that arrived while another tab was visible.
            notifyDataSetChanged();

        }

        @Override
        public void onPageScrollStateChanged(int state) {}
    }
}
