/*
 * Shows the reviews of one product and offers back, cart, add-to-cart and buy-now actions.
 * newInstance keeps the context and the product in static fields. Each time the view is created,
 * the comment list is cleared and page 1 of the product's comments is fetched with a GET, parsed
 * into Comment and User objects and shown through the adapter. Add-to-cart sends a POST with a
 * quantity of one, and buy-now opens the order confirmation page with a one-item list. The cart
 * button sets a flag and pops back to the product details entry, and onPause then opens the cart
 * on the activity.
 */
package com.gardadex.app.jiajianbao.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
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
import com.gardadex.app.jiajianbao.utils.PicUtil;
import com.gardadex.app.jiajianbao.view.RoundImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评价列表Fragment
 */
public class EvaluationListFragment extends Fragment {

    /**
     * Static and shared by all instances; this context must be a LoginActivity, because the cart
     * click and onPause both cast it to that class.
     */
    private static Context context;                     // 上下文
    private static Good good;                           // 一条商品信息
    /**
     * Set by the cart click just before it pops, and read in onPause, which runs during that pop.
     */
    private boolean isEnterShoppingCart = false;        // 进入购物车
    private LinearLayout back_ll, enterShoppingCart_ll; // 返回、进入购物车LinearLayout
    private ListView evaluation_lv;                     // 评价列表
    private EvalutionAdapter adapter;                   // 评价适配器
    private LinearLayout contactCustomerService_ll;     // 联系客服
    private TextView addShoppingCart_tv;                // 加入购物车
    private TextView immediatelyBuy_tv;                 // 立即购买
    /**
     * Filled only by the comment response and read by the adapter; it belongs to the instance, so
     * it lasts while the view is destroyed and rebuilt.
     */
    private List<Comment> commentList = new ArrayList<>();

    /**
     * 获得实例
     *
     * @param context 上下文实例
     * @param good 商品信息
     * @return 返回Fragment实例
     */
    public static EvaluationListFragment newInstance(Context context, Good good) {
        EvaluationListFragment.context = context;
        EvaluationListFragment.good = good;
        return new EvaluationListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evaluation_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment instance stays alive on the back stack while its view is rebuilt, so both
        // values are reset here; without the clear, each rebuild would append the same comments
        // again.
        isEnterShoppingCart = false;
        commentList.clear();
        initView(view);     // 初始化视图
    }

    /**
     * 初始化视图
     *
     * @param view 布局
     */
    private void initView(View view) {
        back_ll = (LinearLayout) view.findViewById(R.id.evaluation_list_back_ll);
        enterShoppingCart_ll = (LinearLayout) view.findViewById(R.id.evaluation_list_enter_shopping_cart_ll);
        evaluation_lv = (ListView) view.findViewById(R.id.evaluation_list_evaluation_lv);
        adapter = new EvalutionAdapter();
        evaluation_lv.setAdapter(adapter);
        contactCustomerService_ll = (LinearLayout) view.findViewById(R.id.product_details_contact_customer_service_ll);
        addShoppingCart_tv = (TextView) view.findViewById(R.id.product_details_add_shopping_cart_tv);
        immediatelyBuy_tv = (TextView) view.findViewById(R.id.product_details_immediately_buy_tv);
        // Called on every view creation, so coming back to this page fetches the comments again.
        getComment();       // 获取商品评论
        bindListener();     // 绑定监听器
    }

    /**
     * 绑定监听器
     */
    private void bindListener() {
        back_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        enterShoppingCart_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must be set before the pop below, because that pop pauses this fragment and
                // onPause checks this flag.
                isEnterShoppingCart = true;
                ((LoginActivity) context).getFragmentManager().popBackStackImmediate("ProductDetailsFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });

        // Both buttons share one listener, which tells them apart by view id.
        addShoppingCart_tv.setOnClickListener(listener);

        immediatelyBuy_tv.setOnClickListener(listener);
    }

    /**
     * 获取商品评论
     */
    private void getComment() {
        String url = Constants.getInterface("selectWEBCommentsBy");
        // Only comid carries a value; userid and orderid are sent empty, and only the first page
        // is requested.
        url += "?comid=" + good.getComId() + "&userid=&page=1&orderid=";
        JSONStringRequest getCommentRequest = new JSONStringRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    boolean success = response.getBoolean("success");
                    // In org.json, getJSONArray throws when "list" is missing or is not an array,
                    // so that case goes to the catch and adds nothing.
                    if (success && response.getJSONArray("list") != null) {
                        JSONArray jsonArray = response.getJSONArray("list");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                Comment comment = new Comment();
                                // A missing or mistyped field in any comment throws and ends the
                                // loop. Comments added before it stay in the list and are shown.
                                comment.setCommentsId(jsonArray.getJSONObject(i).getInt("commentsId"));
                                comment.setCommentsCon(jsonArray.getJSONObject(i).getString("commentsCon"));
                                comment.setOrderId(jsonArray.getJSONObject(i).getString("orderId"));
                                comment.setComTime(jsonArray.getJSONObject(i).getString("comTime"));

                                User user = new User();
                                JSONObject jsonObject = jsonArray.getJSONObject(i).getJSONObject("user");
                                user.setUserName(jsonObject.getString("userName"));
                                user.setUserPic(jsonObject.getString("userPic"));
                                user.setPhone(jsonObject.getString("phone"));
                                user.setUserId(jsonObject.getString("userId"));
                                user.setRank(jsonObject.getInt("rank"));
                                comment.setUser(user);

                                commentList.add(comment);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after the catch, so the list is refreshed even when parsing stopped part
                // way or added no comment.
                adapter.notifyDataSetChanged();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A Volley timeout error has "Timeout" in its toString; every other error gets the
                // server message.
                if(error.toString().contains("Timeout")){
                    Toast.makeText(context, "请求失败，请检查您的网络连接！", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(context, "服务器异常，请与管理员联系！", Toast.LENGTH_SHORT).show();
                }
            }
        });

        try {
            // If the queue cannot be obtained, only the stack trace is printed, and the list stays
            // empty with no toast.
            NetManager.getNetInstance(context).addToRequestQueue(getCommentRequest);
        } catch (MyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created along with the instance, so it already exists when bindListener attaches it to both
     * buttons.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.product_details_add_shopping_cart_tv:         // 加入购物车
                    // Only add-to-cart checks the network; buy-now opens the next page without
                    // checking.
                    if (NetWorkUtil.isNetWorkConnected(context)) {
                        addShoppingCart();
                    } else {
                        Toast.makeText(context, "无网络连接！", Toast.LENGTH_SHORT).show();
                    }
                    break;

                case R.id.product_details_immediately_buy_tv:           // 立即购买
                    List<ShoppingCart> shoppingCartList = new ArrayList<ShoppingCart>();        // 购物车列表
                    ShoppingCart shoppingCart = new ShoppingCart();         // 购物车实例
                    // Buy-now always orders exactly one of this product and sends nothing to the
                    // server cart.
                    shoppingCart.setSum(1);                                 // 设置商品选购数量
                    shoppingCart.setGood(good);                        // 设置商品实例
                    shoppingCartList.add(shoppingCart);                     // 添加商品信息至购物车列表

                    Constants.isModifyAddress = false;

                    Fragment fragment = MakeSureOrderFragment.newInstance(context, shoppingCartList, "ProductDetailsFragment", false);
                    FragmentTransaction fragmentTx = getFragmentManager().beginTransaction();   // 获取Fragment事务
                    // 打开和关闭Fragment的动画
                    fragmentTx.setCustomAnimations(R.animator.slide_right_to_left_in, R.animator.slide_right_to_left_out, R.animator.slide_left_to_right_in, R.animator.slide_left_to_right_out);
                    // The back-stack entry is named "EvaluationListFragment", so pressing back on
                    // the order page returns here.
                    fragmentTx.replace(R.id.main_fm, fragment).addToBackStack("EvaluationListFragment").commit();  // 使用新的Fragment替换原来的Fragment
                    break;
            }
        }
    };

    /**
     * 加入购物车
     */
    private void addShoppingCart() {
        SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        String url = Constants.getInterface("addcart");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("comid", good.getComId());          // 商品ID
            // The quantity is always one, whether or not the product is already in the cart.
            jsonObject.put("sum", 1);                               // 商品数量
            jsonObject.put("userid", sp.getString("uid", ""));          // 用户ID
            jsonObject.put("sid", sp.getString("sid", ""));             // 存在本地的session
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONStringRequest addShoppingCartRequest = new JSONStringRequest(Request.Method.POST, url,
                jsonObject.toString(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Shows info whether the request succeeded or not; a response without info
                    // only prints a stack trace and shows nothing.
                    Toast.makeText(context, response.getString("info"), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(error.toString().contains("Timeout")){
                    Toast.makeText(context, "请求失败，请检查您的网络连接！", Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(context, "服务器异常，请与管理员联系！", Toast.LENGTH_SHORT).show();
                }
            }
        });
        try {
            NetManager.getNetInstance(context).addToRequestQueue(addShoppingCartRequest);
        } catch (MyException e) {
            e.printStackTrace();
        }
    }

    /**
     * 评价适配器
     */
    private class EvalutionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One row per parsed comment; the list starts empty and fills once the GET returns.
            return commentList.size();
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
            ViewHolder holder;
            if (convertView == null) {
                convertView = ViewGroup.inflate(context, R.layout.adapter_evalution, null);
                holder = new ViewHolder();
                holder.portrait_iv = (RoundImageView) convertView.findViewById(R.id.adapter_evalution_portrait_iv);
                holder.phone_tv = (TextView) convertView.findViewById(R.id.adapter_evalution_phone_tv);
                holder.evaluation_tv = (TextView) convertView.findViewById(R.id.adapter_evalution_tv);
                holder.time_tv = (TextView) convertView.findViewById(R.id.adapter_evalution_time_tv);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            PicUtil.getPic(context, holder.portrait_iv, commentList.get(position).getUser().getUserPic(), "adve", R.drawable.portrait);

            /**
             * 设置手机号，保留前3位和第7位之后的字符，中间四位显示为“****”；不足7位的照原样显示
             */
            String phone = commentList.get(position).getUser().getPhone();
            // For an 11-digit number such as 12345678901 this gives 123 + **** + 8901 =
            // 123****8901; a number of exactly 7 characters gives 123**** with nothing after the
            // mask.
            holder.phone_tv.setText(phone.length() < 7 ? phone : phone.substring(0, 3) + "****" + phone.substring(7));

            holder.evaluation_tv.setText(commentList.get(position).getCommentsCon());

            // replaceAll takes a regex, but a lone hyphen matches only itself, so a time like
            // YYYY-MM-DD hh:mm is shown as YYYY.MM.DD hh:mm, with colons and spaces left as they
            // are.
            String temp = commentList.get(position).getComTime().replaceAll("-", ".");
            holder.time_tv.setText(temp);

            return convertView;
        }

        class ViewHolder {
            RoundImageView portrait_iv;     // 头像
            TextView phone_tv;              // 手机号
            TextView evaluation_tv;         // 评价
            TextView time_tv;               // 时间
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // True only when the cart click caused this pause, so a plain back press or any other
        // pause does not open the cart.
        if (isEnterShoppingCart) {
            ((LoginActivity) context).enterShoppingCart(true);
        }
    }
}
