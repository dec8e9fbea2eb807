/*
 * Shows one product: a square image pager with indicator dots, name, formatted price, brand,
 * return-policy text, the newest review and a web view with the full description, plus actions to
 * go back, open the cart, call service, add to cart, buy now or list all reviews. newInstance
 * stores the activity context and the product in static fields, and view setup, requests and
 * listeners read them from there, so newInstance must run before the view is created.
 * onViewCreated drives initView, which binds clicks through one shared listener, fills text from
 * the product, fires the review request and builds the banner. Volley replies then update the
 * views asynchronously. A flag set by the cart button is read in onPause to hand control to the
 * activity's cart tab.
 */
package com.gardadex.app.jiajianbao.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.util.DownloadFileRequest;
import com.android.volley.util.JSONStringRequest;
import com.android.volley.util.MyException;
import com.android.volley.util.NetManager;
import com.android.volley.util.NetWorkUtil;
import com.gardadex.app.jiajianbao.Constant.Comment;
import com.gardadex.app.jiajianbao.Constant.Constants;
import com.gardadex.app.jiajianbao.Constant.Good;
import com.gardadex.app.jiajianbao.Constant.ShoppingCart;
import com.gardadex.app.jiajianbao.Constant.User;
import com.gardadex.app.jiajianbao.LoginActivity;
import com.gardadex.app.jiajianbao.R;
import com.gardadex.app.jiajianbao.utils.BitmapUtils;
import com.gardadex.app.jiajianbao.view.productdetails.SlidingMenu;
import com.gardadex.app.jiajianbao.view.productdetails.YsnowWebView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * 商品详情
 */

public class ProductDetailsFragment extends Fragment {

    /**
     * Static, so it is shared by all instances and replaced by each newInstance call; it is used
     * for toasts, dialogs and requests, and is cast to LoginActivity in several places, so it must
     * be that activity.
     */
    private static Context context;

    private LinearLayout back_ll; // 返回
    private RelativeLayout bottom_rl; // 底部栏，购物车和购买栏
    private LinearLayout enterShoppingCart_ll; // 底部栏购物车
    private SlidingMenu parent_sm; // 根布局
    private RelativeLayout productPic_rl; // 图片父布局
    private ViewPager productPic_vp; // 商品图片
    private LinearLayout switch_ll; // 图片切换
    private TextView productName_tv; // 商品名称
    private TextView productPrice_tv; // 商品价格
    private TextView checkDetails_tv; // 查看更多产品详情
    private TextView brand_tv; // 品牌
    private TextView productPreferential_tv; // 优惠
    private LinearLayout evaluation_ll; // 评议模块，在不需要显示时将此View隐藏即可
    private LinearLayout checkAllEvaluation_ll; // 查看所有评议
    private TextView phoneNum_tv; // 手机号
    private TextView evaluation_tv; // 评议
    private TextView evaluationTime_tv; // 评议时间
    private LinearLayout contactCustomerService_ll; // 联系客服
    private TextView addShoppingCart_tv; // 加入购物车
    private TextView immediatelyBuy_tv; // 立即购买
    private ProductPictureAdapter adapter; // 图片适配器
    /**
     * Pager pages, one ImageView per picture name of the product; the adapter reads this list
     * directly, so it must be filled before notifyDataSetChanged.
     */
    private List<ImageView> dataSource = new ArrayList<>(); // 图片数据源
    /**
     * Static like context: set by newInstance and read by initView, initData, getComment,
     * initBanner and the buy and review-list clicks.
     */
    private static Good good; // 某个产品的具体信息
    /**
     * Set only when the review request succeeds; it holds the first review of the returned list.
     */
    private Comment comment; // 评议
    /**
     * Set true by the cart button just before the back stack is cleared, reset to false in
     * onViewCreated, and read in onPause.
     */
    private boolean isEnterShoppingCart = false; // 是否进入购物车
    private YsnowWebView productDetails_wv; // 商品详情

    /**
     * One listener serves every clickable view bound in bindListener and dispatches on view id; an
     * id not listed falls to default and does nothing.
     */
    private View.OnClickListener baseClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.product_details_back_ll: // 返回
                    getFragmentManager().popBackStack();
                    break;
                case R.id.product_details_shopping_cart_ll: // 底部栏购物车
                    // Must be set before the pop below, because popBackStackImmediate pauses this
                    // fragment right away and onPause reads the flag to switch the activity to its
                    // cart.
                    isEnterShoppingCart = true;
                    // 跳转到主页购物车
                    ((LoginActivity) context).getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    break;
                case R.id.product_details_contact_customer_service_ll: // 联系客服
                    // The early return skips the phone request entirely when offline, so only the
                    // toast is shown.
                    if (!NetWorkUtil.isNetWorkConnected(context)) {
                        Toast.makeText(context, "无网络连接！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    popPhoneCall();
                    break;
                case R.id.product_details_add_shopping_cart_tv: // 加入购物车
                    if (NetWorkUtil.isNetWorkConnected(context)) {
                        addShoppingCart();
                    } else {
                        Toast.makeText(context, "无网络连接！", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.product_details_immediately_buy_tv: // 立即购买
                    // Buy-now wraps the current product as a single-item cart with quantity 1, so
                    // the order screen receives the same list type a cart would pass.
                    List<ShoppingCart> cartList = new ArrayList<>();
                    ShoppingCart cart = new ShoppingCart();
                    cart.setSum(1);
                    cart.setGood(good);
                    cartList.add(cart);
                    // Cleared before the order screen opens; what that screen does with it is
                    // decided there.
                    Constants.isModifyAddress = false;
                    // 进入提交订单界面
                    MakeSureOrderFragment fragment = MakeSureOrderFragment.newInstance(context, cartList, "ProductDetailsFragment", false);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.animator.slide_right_to_left_in, R.animator.slide_right_to_left_out,
                            R.animator.slide_left_to_right_in, R.animator.slide_left_to_right_out);
                    // The back-stack name lets back on the order screen return here; the four
                    // animations cover enter, exit and the reverse pair used on pop.
                    transaction.replace(R.id.main_fm, fragment).addToBackStack("ProductDetailsFragment").commit();
                    break;
                case R.id.product_details_check_all_evaluation_ll: // 查看所有评议
                    EvaluationListFragment evaluationListFragment = EvaluationListFragment.newInstance(context, good);
                    FragmentTransaction transaction1 = getFragmentManager().beginTransaction();
                    transaction1.setCustomAnimations(R.animator.slide_right_to_left_in, R.animator.slide_right_to_left_out,
                            R.animator.slide_left_to_right_in, R.animator.slide_left_to_right_out);
                    transaction1.replace(R.id.main_fm, evaluationListFragment).addToBackStack("ProductDetailsFragment").commit();
                    break;
                case R.id.product_details_check_details_tv: // 查看更多产品详情
                    // Toggles the SlidingMenu root so the web view with the full description
                    // slides in or out.
                    parent_sm.toggleMenu();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 获得ProductDetailsFragment实例的静态方法
     */
    public static ProductDetailsFragment newInstance(Context activityContext, Good selectedGood) {
        // Both values go into static fields instead of fragment arguments; the returned instance
        // carries no state of its own.
        context = activityContext;
        good = selectedGood;
        return new ProductDetailsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_product_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((LoginActivity) context).setBottomShowOrHide(false);
        // Reset each time the view is built, so a return through the back stack starts with no
        // pending cart switch.
        isEnterShoppingCart = false;
        initView(view);
    }

    /**
     * 初始化控件
     */
    private void initView(View view) {
        back_ll = (LinearLayout) view.findViewById(R.id.product_details_back_ll); // 返回
        bottom_rl = (RelativeLayout) view.findViewById(R.id.product_details_bottom_rl); // 底部栏，购物车和购买栏
        enterShoppingCart_ll = (LinearLayout) view.findViewById(R.id.product_details_shopping_cart_ll); // 底部栏购物车
        parent_sm = (SlidingMenu) view.findViewById(R.id.product_details_parent_sm); // 根布局
        productPic_rl = (RelativeLayout) view.findViewById(R.id.product_details_product_rl); // 图片父布局
        // 获取手机分辨率
        DisplayMetrics dm = new DisplayMetrics();
        ((LoginActivity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Makes the picture area square with a side equal to the screen width, e.g. a 1080 px wide
        // screen gives a 1080x1080 area; downloadPic scales bitmaps to the same size.
        ViewGroup.LayoutParams params = productPic_rl.getLayoutParams();
        params.height = dm.widthPixels; // 高度设置为屏幕的宽度，达到高和宽相同
        params.width = dm.widthPixels; // 宽度设置为屏幕的宽度
        productPic_rl.setLayoutParams(params);
        productPic_vp = (ViewPager) view.findViewById(R.id.product_details_product_vp); // 商品图片
        // The adapter is attached while dataSource may still be empty; initBanner fills it and
        // then calls notifyDataSetChanged.
        adapter = new ProductPictureAdapter();
        productPic_vp.setAdapter(adapter);
        switch_ll = (LinearLayout) view.findViewById(R.id.product_details_product_switch_ll); // 图片切换
        productName_tv = (TextView) view.findViewById(R.id.product_details_product_name_tv); // 商品名称
        productPrice_tv = (TextView) view.findViewById(R.id.product_details_product_price_tv); // 商品价格
        checkDetails_tv = (TextView) view.findViewById(R.id.product_details_check_details_tv); // 查看更多产品详情
        brand_tv = (TextView) view.findViewById(R.id.product_details_product_brand_tv); // 品牌
        productPreferential_tv = (TextView) view.findViewById(R.id.product_details_product_preferential_tv); // 优惠
        evaluation_ll = (LinearLayout) view.findViewById(R.id.product_details_evaluation_ll); // 评议模块，在不需要显示时将此View隐藏即可
        checkAllEvaluation_ll = (LinearLayout) view.findViewById(R.id.product_details_check_all_evaluation_ll); // 查看所有评议
        phoneNum_tv = (TextView) view.findViewById(R.id.product_details_phone_num_tv); // 手机号
        evaluation_tv = (TextView) view.findViewById(R.id.product_details_evaluation_tv); // 评议
        evaluationTime_tv = (TextView) view.findViewById(R.id.product_details_evaluation_time_tv); // 评议时间
        contactCustomerService_ll = (LinearLayout) view.findViewById(R.id.product_details_contact_customer_service_ll); // 联系客服
        addShoppingCart_tv = (TextView) view.findViewById(R.id.product_details_add_shopping_cart_tv); // 加入购物车
        immediatelyBuy_tv = (TextView) view.findViewById(R.id.product_details_immediately_buy_tv); // 立即购买
        // 隐藏底部栏
        view.findViewById(R.id.bottom_rl).setVisibility(View.INVISIBLE);

        productDetails_wv = (YsnowWebView) view.findViewById(R.id.product_details_good_wv); // 商品详情
        // The description page is addressed by the product id, e.g. an id of 42 appends ?comid=42
        // to the "client" interface address.
        String url = Constants.getInterface("client") + "?comid=" + good.getComId();
        productDetails_wv.loadUrl(url);

        // Order matters: listeners and views must exist before initData and initBanner write to
        // them, and initBanner needs the adapter set above.
        bindListener(); // 绑定事件监听器
        initData(); // 初始化数据
        initBanner(); // 初始化图片
    }

    /**
     * 绑定事件监听器
     */
    private void bindListener() {
        back_ll.setOnClickListener(baseClick);
        checkDetails_tv.setOnClickListener(baseClick);
        checkAllEvaluation_ll.setOnClickListener(baseClick);
        enterShoppingCart_ll.setOnClickListener(baseClick);
        addShoppingCart_tv.setOnClickListener(baseClick);
        immediatelyBuy_tv.setOnClickListener(baseClick);
        contactCustomerService_ll.setOnClickListener(baseClick);
        productPic_vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // 滚动到某一页时，将相应的圆点置成天蓝色，其余置成灰色
                for (int i = 0; i < switch_ll.getChildCount(); i++) {
                    // Example with three dots and position 1: dot 1 turns sky blue, dots 0 and 2
                    // gray. Only children of switch_ll are touched, so the loop follows the dots
                    // created in initBanner.
                    if (position == i) {
                        switch_ll.getChildAt(i).setBackgroundResource(R.drawable.circle_sky_blue);
                    } else {
                        switch_ll.getChildAt(i).setBackgroundResource(R.drawable.circle_gray);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * 弹出打电话对话框
     */
    private void popPhoneCall() {
        // Fetches the service phone number from the server on each tap; the dialog only appears
        // after a reply that carries a "phone" field.
        String url = Constants.getInterface("selectMyPhone");
        JSONStringRequest request = new JSONStringRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // 获取电话号码
                    String phone = response.getString("phone");
                    // A missing "phone" key throws JSONException, which is only printed, so no
                    // dialog shows; network errors go to the empty error listener and show
                    // nothing.
                    initPhone(phone);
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
            NetManager.getNetInstance(context).addToRequestQueue(request);
        } catch (MyException e) {
            e.printStackTrace();
        }
    }

    /**
     * 弹出对话框，询问用户是否拨打电话
     */
    private void initPhone(final String phone) {
        // Built on the stored context, so that activity must still be showing when the reply
        // arrives.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(phone);

        // 拨打电话按钮
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 检测SIM卡状态
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // The call is placed only when the SIM state is ready; any other state, such as
                // absent or locked, shows a toast instead.
                if (manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    // ACTION_CALL dials directly without the dialer step, which needs the
                    // CALL_PHONE permission to be granted to the app.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                    startActivity(intent);
                } else {
                    Toast.makeText(context, "SIM卡异常！", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // 取消按钮
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        productName_tv.setText(good.getComallname()); // 名称
        // "0.00" keeps exactly two decimals, e.g. 12.5 gives "12.50" and 3 gives "3.00"; rounding
        // follows DecimalFormat's default half-even mode.
        DecimalFormat df = new DecimalFormat("0.00"); // 将double类型强制保留两位小数
        productPrice_tv.setText("￥	" + df.format(good.getTruePrice())); // 价格
        brand_tv.setText(good.getBrand()); // 品牌
        String preferentialText;
        // isPrompt selects which of the two return-policy texts fills the preferential field.
        if (good.isPrompt()) {
            preferentialText = "支持7天无理由退货";
        } else {
            preferentialText = "不支持7天无理由退货";
        }
        productPreferential_tv.setText(preferentialText); // 优惠

        // Runs last here because its reply fills the review views asynchronously, after the rest
        // of the screen is set.
        getComment(); // 评议
    }

    /**
     * 查找评议
     */
    private void getComment() {
        String url = Constants.getInterface("selectWEBCommentsBy");
        // Only the product id and page 1 carry values; userid and orderid are sent empty, so the
        // first page of reviews for this product is requested.
        url += ("?comid=" + good.getComId() + "&userid=&page=1&orderid=");
        JSONStringRequest request = new JSONStringRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // getBoolean throws if "success" is absent; the catch below only prints it,
                    // leaving the review block as the layout defines it.
                    boolean success = response.getBoolean("success");
                    if (success) {
                        // A fresh Comment replaces any earlier one on each successful reply.
                        comment = new Comment();
                        // 有评议列表时显示评议模块
                        if (response.getJSONArray("list") != null) {
                            // getJSONArray throws rather than returning null when the key is
                            // missing, so reaching here means "list" exists; the block shows even
                            // for an empty list, and only a non-empty one fills the texts below.
                            evaluation_ll.setVisibility(View.VISIBLE);
                            // 评议列表
                            JSONArray array = response.getJSONArray("list");
                            // Only the first element is read; further reviews are left to the full
                            // list screen.
                            if (array != null && array.length() > 0) {
                                // 评议ID
                                comment.setCommentsId(array.getJSONObject(0).getInt("commentsId"));
                                // 评议内容
                                comment.setCommentsCon(array.getJSONObject(0).getString("commentsCon"));
                                // 订单ID
                                comment.setOrderId(array.getJSONObject(0).getString("orderId"));
                                // 评议时间
                                comment.setComTime(array.getJSONObject(0).getString("comTime"));
                                // User类型
                                User user = new User();
                                // Every user field is read with a throwing getter, so one missing
                                // key aborts before any review text is set. The masking below
                                // keeps the first three characters and everything from index 7:
                                // "13812345678" becomes "138****5678", "1234567" becomes
                                // "123****", and anything shorter than 7 is shown as is.
                                JSONObject userObject = array.getJSONObject(0).getJSONObject("user");
                                user.setUserName(userObject.getString("userName")); // 用户名
                                user.setUserPic(userObject.getString("userPic")); // 图片ID
                                user.setPhone(userObject.getString("phone")); // 手机号
                                user.setUserId(userObject.getString("userId")); // 用户ID
                                user.setRank(userObject.getInt("rank")); // 用户评分
                                // 将手机号部分部分显示成*；不足7位的照原样显示
                                phoneNum_tv.setText(user.getPhone().length() < 7 ? user.getPhone() : user.getPhone().substring(0, 3) + "****" + user.getPhone().substring(7));
                                // 评议
                                evaluation_tv.setText(comment.getCommentsCon());
                                // 评议时间
                                String time = comment.getComTime().replaceAll("-", ".");
                                // Dashes become dots, so a time in yyyy-MM-dd form displays as
                                // yyyy.MM.dd; other characters stay as received.
                                evaluationTime_tv.setText(time);
                            }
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
            NetManager.getNetInstance(context).addToRequestQueue(request);
        } catch (MyException e) {
            e.printStackTrace();
        }
    }

    /**
     * 下载图片
     */
    private void downloadPic(final ImageView imageView, final String picName) {
        // When offline the ImageView stays blank and a toast appears once per uncached picture,
        // since initBanner calls this for each such name.
        if (!NetWorkUtil.isNetWorkConnected(context)) {
            Toast.makeText(context, "无网络连接！", Toast.LENGTH_SHORT).show();
        } else {
            // The product's picture name is sent as picid, with type fixed to com.
            String url = Constants.getInterface("getloadPic") + "?picid=" + picName + "&type=com";
            DownloadFileRequest request = new DownloadFileRequest(context, url, new Response.Listener<File>() {
                @Override
                public void onResponse(File response) {
                    // A null file takes the same fallback as a failed request: the portrait
                    // drawable.
                    if(response != null){
                        Bitmap bitmap = BitmapFactory.decodeFile(response.getAbsolutePath());
                        // 获取手机分辨率
                        DisplayMetrics dm = new DisplayMetrics();
                        ((LoginActivity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
                        Matrix matrix = new Matrix();
                        // The scale factors stretch the bitmap to a square of screen width,
                        // matching the pager area; e.g. a 1080 px screen and a 540x720 picture
                        // give x=2.0 and y=1.5, so the result is 1080x1080 and the aspect ratio is
                        // not kept.
                        float x = (float) dm.widthPixels / bitmap.getWidth();
                        float y = (float) dm.widthPixels / bitmap.getHeight();
                        // 设置缩放比例
                        matrix.postScale(x,y);
                        // 生成缩放后的图片
                        bitmap =Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        // The scaled bitmap is cached under its picture name, so initBanner finds
                        // it next time and skips the download.
                        Constants.lruBitmapCache.putBitmap(picName, bitmap); // 缓存图片
                        imageView.setImageBitmap(bitmap);
                    }else {
                        // Unscaled placeholder for when no file came back.
                        Bitmap bitmap = BitmapUtils.ReadNotScaleMap(context, R.drawable.portrait);
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Bitmap bitmap = BitmapUtils.ReadNotScaleMap(context, R.drawable.portrait);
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
     * 初始化图片
     */
    private void initBanner() {
        // Clearing both first lets initBanner run again on a rebuilt view without doubling dots or
        // pages.
        switch_ll.removeAllViews();
        dataSource.clear();
        // Dots are 15x15 px. Each dot gets its own copy of these params.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(15, 15);
        // 轮播图数据
        if (good.getComPic().size() > 0) {
            // Each picture name yields one page and one dot in the same order, so page index i
            // matches dot index i in onPageSelected.
            for (int i = 0; i < good.getComPic().size(); i++) {
                ImageView thumbnail_iv = new ImageView(context);
                // A cache hit shows the bitmap at once; a miss leaves the ImageView empty until
                // downloadPic's reply sets it.
                if (Constants.lruBitmapCache.getBitmap(good.getComPic().get(i)) != null) {
                    thumbnail_iv.setImageBitmap(Constants.lruBitmapCache.getBitmap(good.getComPic().get(i)));
                } else {
                    downloadPic(thumbnail_iv, good.getComPic().get(i));
                }
                // Added whether cached or not, so the page count equals the number of picture
                // names.
                dataSource.add(thumbnail_iv);
                // 图片切换
                ImageView imageView = new ImageView(context);
                // Dot 0 starts sky blue to match the pager's first page, with no margins; the rest
                // are gray with 5 px margins.
                if (i > 0) {
                    imageView.setBackgroundResource(R.drawable.circle_gray);
                    // 设置左，上，右，下边距
                    params.setMargins(5, 5, 5, 5);
                } else {
                    imageView.setBackgroundResource(R.drawable.circle_sky_blue);
                    // 设置左，上，右，下边距
                    params.setMargins(0, 0, 0, 0);
                }
                // A copy is taken because params is changed again on the next pass; sharing one
                // instance would give every dot the margins set last.
                imageView.setLayoutParams(new LinearLayout.LayoutParams(params));
                switch_ll.addView(imageView);
            }
            // Tells the pager the page list changed, so it asks getCount again and instantiates
            // the new pages.
            adapter.notifyDataSetChanged();
        } else {
            // With no pictures the pager stays empty and a single sky blue dot is shown.
            ImageView iv = new ImageView(context);
            // 设置左，上，右，下边距
            params.setMargins(0, 0, 0, 0);
            iv.setLayoutParams(params);
            iv.setBackgroundResource(R.drawable.circle_sky_blue);
            switch_ll.addView(iv);
        }
    }

    /**
     * 加入购物车
     */
    private void addShoppingCart() {
        // The user id and session id stored as "uid" and "sid" in the "config" preferences go into
        // the request; missing values are sent as empty strings.
        final SharedPreferences preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        String url = Constants.getInterface("addcart");
        JSONObject object = new JSONObject();
        try {
            object.put("comid", good.getComId()); // 商品ID
            // Each tap adds a single unit.
            object.put("sum", 1); // 数量
            object.put("userid", preferences.getString("uid", "")); // 用户ID
            object.put("sid", preferences.getString("sid", "")); // 用户sid
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body is the JSON text built above, sent by POST.
        JSONStringRequest request = new JSONStringRequest(Request.Method.POST, url, object.toString(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The server's "info" text is shown as received, whether or not the add
                    // succeeded.
                    Toast.makeText(context, response.getString("info"), Toast.LENGTH_SHORT).show();
                    // getActivity is null once the fragment is detached, e.g. when the user leaves
                    // before the reply; the guard then skips the cart-count refresh.
                    if (getActivity() != null) {
                        ((LoginActivity) getActivity()).getShoppingCartNum();
                    }
                    // 如果未登录，弹出对话框
                    if (getActivity() != null && response.getString("info").contains("登录")) {
                        // A reply whose info mentions 登录 is treated as not logged in, and the
                        // login dialog opens with "Details" as its source.
                        LoginFragment loginFragment = LoginFragment.newInstance(context, "Details");
                        loginFragment.show(getFragmentManager(), ProductDetailsFragment.class.getSimpleName());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only the error's text is checked: one containing "Timeout" is reported as a
                // network problem, anything else as a server fault.
                if (error.toString().contains("Timeout")) {
                    Toast.makeText(context, "请求失败，请检查您的网络连接！", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "服务器异常，请与管理员联系！", Toast.LENGTH_SHORT).show();
                }
            }
        });
        try {
            NetManager.getNetInstance(context).addToRequestQueue(request);
        } catch (MyException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // True only when the cart button caused this pause; the activity is then asked to show its
        // cart.
        if (isEnterShoppingCart) {
            ((LoginActivity) context).enterShoppingCart(true);
        }
    }

    /**
     * ViewPager适配器
     */
    private class ProductPictureAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // The page count follows dataSource, so it is zero until initBanner adds images.
            return dataSource.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are the ImageViews themselves, because instantiateItem returns the view it
            // adds.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view but keeps it in dataSource, so it can be added again when the
            // pager returns to that position.
            container.removeView(dataSource.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A view rebuilt after a back-stack pop reuses these ImageViews: leave the old pager.
            if (dataSource.get(position).getParent() != null) ((ViewGroup) dataSource.get(position).getParent()).removeView(dataSource.get(position));
            // Adds the view and then returns that same view, which isViewFromObject later matches
            // by identity.
            container.addView(dataSource.get(position));
            return dataSource.get(position);
        }
    }
}
