/*
 * Confirms and pays an order for a list of cart lines. newInstance stores the context, the lines,
 * a back stack name and the cart flag in static fields that the listeners and server replies
 * share. onViewCreated draws the goods and total, then loads the addresses. Submit creates the
 * order with addOrder, and its success chains straight into payOrder. Every request goes through
 * ShoppingCartFragment.post, and a refusal goes through refused. Two values outlive the screen:
 * address, kept while Constants.isModifyAddress is true, and orderid, cleared by newInstance and
 * after a successful payment. The context is cast to LoginActivity throughout, so it must be one.
 */
package com.gardadex.app.jiajianbao.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.gardadex.app.jiajianbao.Constant.Address;
import com.gardadex.app.jiajianbao.Constant.Constants;
import com.gardadex.app.jiajianbao.Constant.OrderList;
import com.gardadex.app.jiajianbao.Constant.ShoppingCart;
import com.gardadex.app.jiajianbao.LoginActivity;
import com.gardadex.app.jiajianbao.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 确认订单界面。
 * <p>
 * 显示收货地址（selectReaddress 的第一条）、商品和合计；点击地址进入修改地址，没有地址时新增地址；
 * 提交订单先创建订单（addOrder，状态待付款），再用余额支付（payOrder），成功进入支付成功界面。
 */
public class MakeSureOrderFragment extends Fragment {

    private static Context context;
    /**
     * Drawn as goods rows, summed for the total, sent as the order's list, and attached to the
     * paid order, because the pay reply carries no goods.
     */
    private static List<ShoppingCart> cartList;
    /**
     * Passed on to the address screens, used by refused to pop inclusively on a login refusal, and
     * given as the name of the pay success page's back stack entry.
     */
    private static String backStackName;
    /**
     * Sent as "fromcart", and after a created order it triggers a refresh of the cart count.
     */
    private static boolean fromCart;
    /**
     * The address chosen on this screen. It is kept while Constants.isModifyAddress is true, that
     * is after this screen opened the address screens; callers reset the flag to start afresh.
     */
    private static Address address;
    /**
     * An order created here but not paid yet (e.g. the balance was short), so a second submit pays
     * it instead of creating another one.
     */
    private static String orderid;
    private TextView address_tv, addAddress_tv, total_tv, submit_tv;

    /**
     * @param name     back stack entry popped (inclusive) when the server asks for a login
     * @param isFromCart the lines come from the server cart, which the order then empties
     */
    public static MakeSureOrderFragment newInstance(Context ctx, List<ShoppingCart> list, String name, boolean isFromCart) {
        context = ctx;
        cartList = list;
        backStackName = name;
        fromCart = isFromCart;
        // A new screen starts with no pending order, so its first submit creates one rather than
        // paying a stale id.
        orderid = null;
        return new MakeSureOrderFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_make_sure_order, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((LoginActivity) context).setBottomShowOrHide(false);
        // The held address survives only when this screen is rebuilt on returning from the address
        // screens, because enterAddress set the flag.
        if (!Constants.isModifyAddress) {
            address = null;
        }
        address_tv = (TextView) view.findViewById(R.id.make_sure_order_address_tv);
        addAddress_tv = (TextView) view.findViewById(R.id.make_sure_order_add_address_tv);
        total_tv = (TextView) view.findViewById(R.id.make_sure_order_total_tv);
        submit_tv = (TextView) view.findViewById(R.id.make_sure_order_submit_tv);
        LinearLayout goods_ll = (LinearLayout) view.findViewById(R.id.make_sure_order_goods_ll);
        for (ShoppingCart cart : cartList) {
            goods_ll.addView(ShoppingCartFragment.goodsRow(context, cart));
        }
        total_tv.setText(context.getString(R.string.order_total, ShoppingCartFragment.total(cartList)));
        bindListener(view);
        // Runs after the listeners are bound, so until the reply arrives a submit uses whatever
        // address is still held, or shows the add-address toast when it is null.
        getAddress();
    }

    private void bindListener(View view) {
        view.findViewById(R.id.make_sure_order_back_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        address_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the address currently held so the modify screen starts from it.
                enterAddress(ModifyAddressFragment.newInstance(context, address, backStackName));
            }
        });
        addAddress_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterAddress(AddAddressFragment.newInstance(context, backStackName));
            }
        });
        submit_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Address is checked first because both paths need it, and a held orderid means an
                // unpaid order exists, so it is paid instead of creating a duplicate.
                if (address == null) {
                    Toast.makeText(context, "请添加收货地址！", Toast.LENGTH_SHORT).show();
                } else if (orderid != null) {
                    payOrder();
                } else {
                    addOrder();
                }
            }
        });
    }

    private void enterAddress(Fragment fragment) {
        // The flag makes onViewCreated keep address when Back returns to this screen, where the
        // address list is then fetched again.
        Constants.isModifyAddress = true;
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.slide_right_to_left_in, R.animator.slide_right_to_left_out,
                        R.animator.slide_left_to_right_in, R.animator.slide_left_to_right_out)
                .replace(R.id.main_fm, fragment).addToBackStack("MakeSureOrderFragment").commit();
    }

    /**
     * Shows the server's info; a login refusal clears the session and leaves through backStackName.
     */
    private void refused(String info) {
        Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
        if (ShoppingCartFragment.signOff(context, info)) {
            ((LoginActivity) context).getFragmentManager().popBackStackImmediate(backStackName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private void getAddress() {
        ShoppingCartFragment.post(context, "selectReaddress", new JSONObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A refusal returns before the address views are touched, so they keep their
                    // layout state.
                    if (!response.getBoolean("success")) {
                        refused(response.getString("info"));
                        return;
                    }
                    JSONArray array = response.getJSONArray("list");
                    Address chosen = null;
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        // Takes the first entry, then lets any later entry whose id equals the
                        // held address replace it. With ids [5, 8, 9] and a held id of 8 the
                        // result is 8, and with a held id of 3 it is 5.
                        if (chosen == null || (address != null && address.getReaddressId() == object.getInt("readdressId"))) {
                            chosen = new Address();
                            chosen.setReaddressId(object.getInt("readdressId"));
                            chosen.setName(object.getString("rname"));
                            chosen.setPhone(object.getString("phone"));
                            chosen.setPostcode(object.getString("postcode"));
                            chosen.setCityAddress(object.getString("cityaddress"));
                            chosen.setDetailAddress(object.getString("detailaddress"));
                        }
                    }
                    // An empty list leaves chosen null, which hides the address row and shows the
                    // add-address prompt.
                    address = chosen;
                    address_tv.setVisibility(address == null ? View.GONE : View.VISIBLE);
                    addAddress_tv.setVisibility(address == null ? View.VISIBLE : View.GONE);
                    if (address != null) {
                        // Formatted as name, two spaces, phone, then on a new line the city part
                        // followed directly by the detail part.
                        address_tv.setText(address.getName() + "  " + address.getPhone() + "\n"
                                + address.getCityAddress() + address.getDetailAddress());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void addOrder() {
        JSONObject object = new JSONObject();
        try {
            object.put("readdressId", address.getReaddressId());
            object.put("fromcart", fromCart);
            JSONArray list = new JSONArray();
            for (ShoppingCart cart : cartList) {
                // One entry per cart line, with the goods id as comid and the line's getSum value
                // as sum.
                list.put(new JSONObject().put("comid", cart.getGood().getComId()).put("sum", cart.getSum()));
            }
            object.put("list", list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ShoppingCartFragment.post(context, "addOrder", object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getBoolean("success")) {
                        // Stored before payOrder runs because payOrder reads it, and it stays set
                        // if payment fails so the next submit retries the same order.
                        orderid = response.getString("orderid");
                        if (fromCart) {
                            ((LoginActivity) context).getShoppingCartNum();
                        }
                        // Payment is requested in the same step, so one tap both creates and pays
                        // the order.
                        payOrder();
                    } else {
                        refused(response.getString("info"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void payOrder() {
        JSONObject object = new JSONObject();
        try {
            object.put("orderid", orderid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ShoppingCartFragment.post(context, "payOrder", object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!response.getBoolean("success")) {
                        // A short balance leaves the order 待付款 and this screen open.
                        refused(response.getString("info"));
                        return;
                    }
                    // The paid order is built from the reply's id, fee and state, with the goods
                    // taken from cartList.
                    OrderList order = new OrderList();
                    order.setOrderid(response.getString("orderid"));
                    order.setTotalfee(response.getDouble("totalfee"));
                    order.setState(response.getString("state"));
                    order.setProductInfo(cartList);
                    // Cleared because this order is paid, so no later submit pays it again.
                    orderid = null;
                    // This screen leaves the back stack, so Back on the pay success page does not
                    // come back to an order that is already paid.
                    FragmentManager manager = ((LoginActivity) context).getFragmentManager();
                    manager.popBackStackImmediate();
                    ((LoginActivity) context).setBottomShowOrHide(false);
                    // Built after the pop so the pay success page replaces the screen below, and
                    // its entry takes backStackName so the same named pop can later remove it.
                    manager.beginTransaction()
                            .setCustomAnimations(R.animator.slide_right_to_left_in, R.animator.slide_right_to_left_out,
                                    R.animator.slide_left_to_right_in, R.animator.slide_left_to_right_out)
                            .replace(R.id.main_fm, PaySuccessFragment.newInstance(context, order))
                            .addToBackStack(backStackName).commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
