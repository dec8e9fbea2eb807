/*
 * Shows one order's details. newInstance stores the context and order in static fields, and
 * onViewCreated reads them to hide the host's bottom bar and fill the inflated layout through
 * MyOrderListPagerAdapter.showOrder. The back row pops the fragment back stack, so newInstance
 * must run before the view is created.
 */
package com.gardadex.app.jiajianbao.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardadex.app.jiajianbao.Constant.OrderList;
import com.gardadex.app.jiajianbao.LoginActivity;
import com.gardadex.app.jiajianbao.R;

/**
 * 订单详情：订单号、状态、商品和数量、合计。
 */
public class OrderDetailsFragment extends Fragment {

    /**
     * Cast to LoginActivity in onViewCreated, so any other context fails there with a
     * ClassCastException.
     */
    private static Context context;
    private static OrderList order;

    public static OrderDetailsFragment newInstance(Context ctx, OrderList orderInfo) {
        context = ctx;
        order = orderInfo;
        return new OrderDetailsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((LoginActivity) context).setBottomShowOrHide(false);
        MyOrderListPagerAdapter.showOrder(context, view, order);
        view.findViewById(R.id.order_details_back_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
    }
}
