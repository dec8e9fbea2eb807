/*
 * Serves one page of the order pager: each instance owns its own ListView and shows the subset of
 * a shared order list that matches its tab. notifyDataSetChanged rebuilds that subset from the
 * shared list, so callers refill the list and then notify each page. getView draws a fresh row for
 * every order, maps the order's state to an action button, and opens the details on a tap. send
 * posts payOrder or confirmOrder, changes the order's state in place, then opens the pay success
 * page or redraws this page.
 */
package com.gardadex.app.jiajianbao.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.gardadex.app.jiajianbao.Constant.OrderList;
import com.gardadex.app.jiajianbao.Constant.ShoppingCart;
import com.gardadex.app.jiajianbao.LoginActivity;
import com.gardadex.app.jiajianbao.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of MyOrderListFragment's pager: a list of the orders of one tab (0 all, 1 待付款,
 * 2 待发货, 3 待收货, 4 待评价). Rows pay (待付款), confirm receipt (待收货) or evaluate (待评价),
 * and a tap on a row opens the order details.
 */
public class MyOrderListPagerAdapter extends BaseAdapter {

    /**
     * Indexed by tab number, and the empty string at index 0 means tab 0 applies no state filter.
     */
    private static final String[] STATES = {"", "待付款", "待发货", "待收货", "待评价"};
    /**
     * Parallel to STATES by index, and an empty entry means no action button, as for 待发货 and any
     * state not in STATES.
     */
    private static final String[] ACTIONS = {"", "付款", "", "确认收货", "评价"};

    private Context context;
    private List<OrderList> orderLists;     // shared by all five pages and refilled by the fragment
    private List<OrderList> showList = new ArrayList<OrderList>();
    private int tab;
    private ListView mainView;

    public MyOrderListPagerAdapter(Context context, List<OrderList> orderLists, int tab) {
        this.context = context;
        this.orderLists = orderLists;
        this.tab = tab;
        mainView = new ListView(context);
        // Called before setAdapter so showList is already filled when the ListView first asks for
        // a count.
        notifyDataSetChanged();
        mainView.setAdapter(this);
    }

    public View getMainView() {
        return mainView;
    }

    /**
     * Filters the shared list again by this page's state, then redraws.
     */
    @Override
    public void notifyDataSetChanged() {
        showList.clear();
        for (OrderList order : orderLists) {
            // For example, tab 3 keeps only orders whose state is "待收货", while tab 0 keeps all of
            // them.
            if (tab == 0 || STATES[tab].equals(order.getState())) {
                showList.add(order);
            }
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return showList.size();
    }

    @Override
    public Object getItem(int position) {
        return showList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final OrderList order = showList.get(position);
        // A new row is inflated every time and convertView is ignored, so showOrder never appends
        // goods to a row that already has them.
        View row = ViewGroup.inflate(context, R.layout.adapter_order_list, null);
        showOrder(context, row, order);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enter(OrderDetailsFragment.newInstance(context, order));
            }
        });
        // The index stays 0 for a state not in STATES, which leaves the action hidden. "待收货" gives
        // 3 and so the text "确认收货".
        int action = 0;
        for (int i = 1; i < STATES.length; i++) {
            if (STATES[i].equals(order.getState())) {
                action = i;
            }
        }
        TextView action_tv = (TextView) row.findViewById(R.id.adapter_order_list_action_tv);
        if (ACTIONS[action].length() > 0) {
            final int finalAction = action;
            action_tv.setVisibility(View.VISIBLE);
            action_tv.setText(ACTIONS[action]);
            action_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Index 4 opens the evaluation screen, index 1 sends payOrder and index 3
                    // sends confirmOrder, because only those three have action text.
                    if (finalAction == 4) {
                        enter(EvaluationFragment.newInstance(context, order));
                    } else {
                        send(order, finalAction == 1 ? "payOrder" : "confirmOrder");
                    }
                }
            });
        }
        return row;
    }

    /**
     * Fills an adapter_order_list view (also used by OrderDetailsFragment): id, state, goods, total.
     */
    static void showOrder(Context context, View view, OrderList order) {
        ((TextView) view.findViewById(R.id.adapter_order_list_id_tv)).setText(context.getString(R.string.order_id, order.getOrderid()));
        ((TextView) view.findViewById(R.id.adapter_order_list_state_tv)).setText(order.getState());
        ((TextView) view.findViewById(R.id.adapter_order_list_total_tv))
                .setText(context.getString(R.string.order_total, new DecimalFormat("0.00").format(order.getTotalfee())));
        // Goods rows are appended, so the caller must pass a view whose goods container is still
        // empty.
        LinearLayout goods_ll = (LinearLayout) view.findViewById(R.id.adapter_order_list_goods_ll);
        for (ShoppingCart cart : order.getProductInfo()) {
            goods_ll.addView(ShoppingCartFragment.goodsRow(context, cart));
        }
    }

    /**
     * Each entry is named "MyOrderListFragment" so the pages it opens can be popped back by that
     * name.
     */
    private void enter(Fragment fragment) {
        ((LoginActivity) context).getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.slide_right_to_left_in, R.animator.slide_right_to_left_out,
                        R.animator.slide_left_to_right_in, R.animator.slide_left_to_right_out)
                .replace(R.id.main_fm, fragment).addToBackStack("MyOrderListFragment").commit();
    }

    /**
     * payOrder (待付款 -> 待发货, then the pay success page) or confirmOrder (待收货 -> 待评价).
     */
    private void send(final OrderList order, final String name) {
        JSONObject object = new JSONObject();
        try {
            object.put("orderid", order.getOrderid());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ShoppingCartFragment.post(context, name, object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // info is read before success is checked, so a reply without info throws
                    // JSONException and shows no toast.
                    String info = response.getString("info");
                    Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
                    if (!response.getBoolean("success")) {
                        // On a login refusal, pops everything back through the personal center
                        // entry, inclusive.
                        if (ShoppingCartFragment.signOff(context, info)) {
                            ((LoginActivity) context).getFragmentManager().popBackStackImmediate("PersonalCenterFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                    } else if ("payOrder".equals(name)) {
                        // The order is updated in place with the paid state and the fee from the
                        // reply before the pay success page opens.
                        order.setState("待发货");
                        order.setTotalfee(response.getDouble("totalfee"));
                        enter(PaySuccessFragment.newInstance(context, order));
                    } else {
                        order.setState("待评价");
                        // Refilters this page only, so on tab 3 the confirmed order drops out,
                        // while other pages see the change only when they are notified.
                        notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
