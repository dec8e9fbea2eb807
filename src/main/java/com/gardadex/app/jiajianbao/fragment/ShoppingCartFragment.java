/*
 * Shows the user's shopping cart and holds static helpers that other order screens reuse. Each
 * onResume calls getCart, which checks the stored uid and sid, posts getAllCart and refills
 * cartList in place. showCart then refreshes the adapter, the empty label and the total from that
 * list. Deleting a row posts deleteCart and reloads the cart, and settling hands a copy of the
 * list to MakeSureOrderFragment. A missing session or a refusal about login empties the list and
 * opens a LoginFragment dialog, whose result comes back through onActivityResult to reload the
 * cart and the cart count.
 */
package com.gardadex.app.jiajianbao.fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import com.gardadex.app.jiajianbao.Constant.Constants;
import com.gardadex.app.jiajianbao.Constant.Good;
import com.gardadex.app.jiajianbao.Constant.ShoppingCart;
import com.gardadex.app.jiajianbao.LoginActivity;
import com.gardadex.app.jiajianbao.R;
import com.gardadex.app.jiajianbao.utils.PicUtil;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 购物车界面（主界面的第三个Tab）。
 * <p>
 * 显示用户购物车中的商品（getAllCart），删除一条（deleteCart），合计，去结算进入确认订单界面。
 * <p>
 * 静态方法 post、signOff、goodsRow、parseGood、total 也供确认订单、订单列表和订单详情使用。
 */
public class ShoppingCartFragment extends Fragment {

    /**
     * Static and replaced by each newInstance call; it is cast to LoginActivity in several places,
     * so it must be that activity.
     */
    private static Context context;
    private ListView cart_lv;
    private TextView empty_tv, total_tv, settle_tv;
    /**
     * The one list behind the adapter, the empty label and the total; it is cleared and refilled
     * in place, so the adapter always sees the same object.
     */
    private List<ShoppingCart> cartList = new ArrayList<ShoppingCart>();
    private CartAdapter adapter;

    public static ShoppingCartFragment newInstance(Context ctx) {
        context = ctx;
        return new ShoppingCartFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shopping_cart, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((LoginActivity) context).setBottomShowOrHide(true);
        cart_lv = (ListView) view.findViewById(R.id.shopping_cart_lv);
        empty_tv = (TextView) view.findViewById(R.id.shopping_cart_empty_tv);
        total_tv = (TextView) view.findViewById(R.id.shopping_cart_total_tv);
        settle_tv = (TextView) view.findViewById(R.id.shopping_cart_settle_tv);
        adapter = new CartAdapter();
        cart_lv.setAdapter(adapter);
        // Shows the total of whatever cartList holds at this point, "0.00" while it is still
        // empty.
        total_tv.setText(context.getString(R.string.order_total, total(cartList)));
        settle_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settling an empty cart only shows a toast; no order screen opens.
                if (cartList.isEmpty()) {
                    Toast.makeText(context, "购物车还是空的！", Toast.LENGTH_SHORT).show();
                    return;
                }
                Constants.isModifyAddress = false;
                // A copy is passed so that getCart's later clear and refill of cartList cannot
                // change the lines the order screen is working with.
                MakeSureOrderFragment fragment = MakeSureOrderFragment.newInstance(context,
                        new ArrayList<ShoppingCart>(cartList), "ShoppingCartFragment", true);
                FragmentTransaction tran = getFragmentManager().beginTransaction();
                tran.setCustomAnimations(R.animator.slide_right_to_left_in, R.animator.slide_right_to_left_out,
                        R.animator.slide_left_to_right_in, R.animator.slide_left_to_right_out);
                // Named on the back stack, so pressing back returns here; onResume then reloads
                // the cart.
                tran.replace(R.id.main_fm, fragment).addToBackStack("ShoppingCartFragment").commit();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Like the other tabs, the back key exits only while this page is resumed.
        Constants.isMainPage = true;
        // Reloading on every resume picks up changes made on the order screens or by another tab.
        getCart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared on pause so the flag holds only while this page is in front.
        Constants.isMainPage = false;
    }

    /**
     * LoginFragment reports a successful login here (request code 1).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result reloads, whatever the request or result code.
        getCart();
        ((LoginActivity) context).getShoppingCartNum();
    }

    private void showLogin() {
        Toast.makeText(context, "请先登录！", Toast.LENGTH_SHORT).show();
        LoginFragment fragment = LoginFragment.newInstance(context, "ShoppingCart");
        // Request code 1 with this fragment as target lets the login dialog report back through
        // onActivityResult.
        fragment.setTargetFragment(this, 1);
        fragment.show(getFragmentManager(), "ShoppingCartFragment");
    }

    private void showCart() {
        adapter.notifyDataSetChanged();
        // The empty label is visible only when the list has no lines.
        empty_tv.setVisibility(cartList.isEmpty() ? View.VISIBLE : View.GONE);
        total_tv.setText(context.getString(R.string.order_total, total(cartList)));
    }

    private void getCart() {
        SharedPreferences pref = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        // Either value empty counts as logged out; the list is emptied and shown before the login
        // dialog, so no rows from the earlier session stay on screen.
        if (TextUtils.isEmpty(pref.getString("uid", "")) || TextUtils.isEmpty(pref.getString("sid", ""))) {
            cartList.clear();
            showCart();
            showLogin();
            return;
        }
        post(context, "getAllCart", new JSONObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // getString throws when info is missing, which sends the whole response to the
                    // catch and leaves the list as it was.
                    String info = response.getString("info");
                    if (response.getBoolean("success")) {
                        JSONArray array = response.getJSONArray("list");
                        // Cleared only after the list array has been read, so a response without
                        // one keeps the shown rows.
                        cartList.clear();
                        for (int i = 0; i < array.length(); i++) {
                            ShoppingCart cart = new ShoppingCart();
                            // Each entry needs an int sum and a commodity object; parseGood turns
                            // the commodity into a Good.
                            cart.setSum(array.getJSONObject(i).getInt("sum"));
                            cart.setGood(parseGood(array.getJSONObject(i).getJSONObject("commodity")));
                            cartList.add(cart);
                        }
                        showCart();
                    } else if (signOff(context, info)) {
                        cartList.clear();
                        showCart();
                        showLogin();
                    } else {
                        Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void deleteCart(ShoppingCart cart) {
        JSONObject object = new JSONObject();
        try {
            // Sent as comid; post adds userid and sid before the request goes out.
            object.put("comid", cart.getGood().getComId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post(context, "deleteCart", object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String info = response.getString("info");
                    Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
                    // After a success, or a login refusal that signOff has just turned into an
                    // empty session, the cart and the cart count are reloaded; in the second case
                    // getCart finds no uid and opens the login dialog.
                    if (response.getBoolean("success") || signOff(context, info)) {
                        getCart();
                        ((LoginActivity) context).getShoppingCartNum();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * getView builds every row anew through goodsRow without using convertView, and only this
     * adapter makes the delete button visible.
     */
    private class CartAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return cartList.size();
        }

        @Override
        public Object getItem(int position) {
            return cartList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = goodsRow(context, cartList.get(position));
            TextView delete_tv = (TextView) row.findViewById(R.id.adapter_shopping_cart_delete_tv);
            delete_tv.setVisibility(View.VISIBLE);
            delete_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the line at click time from the captured position, so it deletes
                    // whatever line is at that index then.
                    deleteCart(cartList.get(position));
                }
            });
            return row;
        }
    }

    /**
     * One goods line (picture, name, price, sum); the delete button stays hidden.
     */
    static View goodsRow(Context context, ShoppingCart cart) {
        // Inflated with no parent, so the row is not attached; the ListView or caller adds it.
        View row = ViewGroup.inflate(context, R.layout.adapter_shopping_cart, null);
        Good good = cart.getGood();
        // Only the first picture is loaded; a good with a null or empty list gets no PicUtil call.
        if (good.getComPic() != null && good.getComPic().size() > 0) {
            PicUtil.getPic(context, (ImageView) row.findViewById(R.id.adapter_shopping_cart_pic_iv),
                    good.getComPic().get(0), "com", R.drawable.good);
        }
        ((TextView) row.findViewById(R.id.adapter_shopping_cart_name_tv)).setText(good.getComName());
        ((TextView) row.findViewById(R.id.adapter_shopping_cart_price_tv))
                .setText(context.getString(R.string.order_price, new DecimalFormat("0.00").format(good.getTruePrice())));
        ((TextView) row.findViewById(R.id.adapter_shopping_cart_sum_tv))
                .setText(context.getString(R.string.order_sum, cart.getSum()));
        // The price is formatted with two decimals, so 12.5 shows as "12.50".
        return row;
    }

    /**
     * The total of the lines in "0.00", e.g. 2 x 12.5 + 1 x 3 gives "28.00".
     */
    static String total(List<ShoppingCart> list) {
        // Starts at 0, so an empty list gives "0.00"; DecimalFormat rounds half-even, so a total
        // of 0.125 becomes "0.12".
        double total = 0;
        for (ShoppingCart cart : list) {
            total += cart.getGood().getTruePrice() * cart.getSum();
        }
        return new DecimalFormat("0.00").format(total);
    }

    /**
     * A good as the server sends it; comPic may be a real array or a string holding one.
     */
    static Good parseGood(JSONObject object) throws JSONException {
        Good good = new Good();
        good.setComId(object.getInt("comId"));
        good.setComName(object.getString("comName"));
        // comallname and brand are optional and become "" when absent, while comId, comName and
        // truePrice are required and throw JSONException when missing.
        good.setComallname(object.optString("comallname"));
        good.setBrand(object.optString("brand"));
        good.setTruePrice(object.getDouble("truePrice"));
        Object pics = object.opt("comPic");
        // A missing comPic gives an empty list, and a string such as "[\"a.jpg\"]" is parsed as
        // array text into one picture; a string that is not array text throws JSONException.
        JSONArray array = pics instanceof JSONArray ? (JSONArray) pics : new JSONArray(pics == null ? "[]" : pics.toString());
        List<String> picList = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            picList.add(array.getString(i));
        }
        good.setComPic(picList);
        return good;
    }

    /**
     * A refusal whose info mentions login clears the stored uid and sid, as ModifyAddressFragment
     * does; the caller then leaves the screen.
     */
    static boolean signOff(Context context, String info) {
        // Any info containing "登录" counts as a lost session; other refusals change nothing and
        // return false.
        if (!info.contains("登录")) {
            return false;
        }
        SharedPreferences.Editor edit = context.getSharedPreferences("config", Context.MODE_PRIVATE).edit();
        edit.putString("uid", "");
        edit.putString("sid", "");
        // commit writes synchronously, so a getCart that follows right away reads the empty
        // values.
        edit.commit();
        // Also ends the analytics library's signed-in profile.
        MobclickAgent.onProfileSignOff();
        return true;
    }

    /**
     * Shows the server's refusal; one that mentions login also clears the session and pops the
     * fragment's screen.
     */
    static void refused(Fragment fragment, Context context, String info) {
        Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
        // The pop is skipped for a fragment no longer added, since a response can arrive after the
        // user has left the screen.
        if (signOff(context, info) && fragment.isAdded()) {
            fragment.getFragmentManager().popBackStack();
        }
    }

    /**
     * POSTs the JSON body with userid and sid from the "config" preferences added, and shows the
     * usual toasts when offline or on a Volley error.
     */
    static void post(final Context context, String name, JSONObject object, Response.Listener<JSONObject> listener) {
        // When offline the request is not sent and the listener is never called.
        if (!NetWorkUtil.isNetWorkConnected(context)) {
            Toast.makeText(context, "无网络连接！", Toast.LENGTH_SHORT).show();
            return;
        }
        SharedPreferences pref = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        try {
            // Empty strings are sent when no session is stored, and these keys replace any userid
            // or sid the caller already put in the object.
            object.put("userid", pref.getString("uid", ""));
            object.put("sid", pref.getString("sid", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Constants.getInterface turns the interface name into the request URL, and the JSON
        // object goes out as the string body.
        JSONStringRequest request = new JSONStringRequest(Request.Method.POST, Constants.getInterface(name),
                object.toString(), listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors whose text contains "Timeout" get the connection message and all others
                // the server message; the caller's listener is not called in either case.
                if (error.toString().contains("Timeout")) {
                    Toast.makeText(context, "请求失败，请检查您的网络连接！", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "服务器异常，请与管理员联系！", Toast.LENGTH_SHORT).show();
                }
            }
        });
        try {
            // If the queue throws MyException, the exception is printed and the request is not
            // sent.
            NetManager.getNetInstance(context).addToRequestQueue(request);
        } catch (MyException e) {
            e.printStackTrace();
        }
    }
}
