/*
 * Shows the paid order's id and total fee, reports the rounded fee to the MobclickAgent event
 * "TotalFee", and offers two exits: back to the main page or on to the order details. newInstance
 * stores the context and order in static fields, and initView and both click listeners read them
 * later, so newInstance must run before the view is created. onViewCreated calls initView, which
 * fills the two texts, sends the analytics event and only then binds the listeners.
 */
package com.gardadex.app.jiajianbao.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardadex.app.jiajianbao.Constant.OrderList;
import com.gardadex.app.jiajianbao.Constant.TypeName;
import com.gardadex.app.jiajianbao.LoginActivity;
import com.gardadex.app.jiajianbao.R;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * 支付成功界面。
 * 
 * <p>
 * 功能：
 * <p>
 * 1.显示订单号和付款金额。
 * <p>
 * 2.点击“查看订单详情”，进入订单详情界面
 * <p>
 * 3.点击“返回首页”，回到首页
 *
 */
public class PaySuccessFragment extends Fragment {
	/**
	 * Shared by every instance and replaced by each newInstance call; the listeners cast it to
	 * LoginActivity, so it must be that activity.
	 */
	private static Context context;
	private TextView orderId_tv, payPrice_tv;
	private TextView orderDetails_tv, homePage_tv;
	/**
	 * The order shown here, also passed on unchanged to OrderDetailsFragment.
	 */
	private static OrderList order;

	public static PaySuccessFragment newInstance(Context ctx, OrderList orderInfo) {
		context = ctx;
		order = orderInfo;
		PaySuccessFragment fragment = new PaySuccessFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_pay_success, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		initView(view);
	}

	private void initView(View view) {
		orderId_tv = (TextView) view.findViewById(R.id.pay_success_order_id_tv);
		payPrice_tv = (TextView) view
				.findViewById(R.id.pay_success_pay_price_tv);
		orderDetails_tv = (TextView) view
				.findViewById(R.id.pay_success_order_details_tv);
		homePage_tv = (TextView) view
				.findViewById(R.id.pay_success_back_home_page_tv);
		orderId_tv.setText(order.getOrderid());
		payPrice_tv.setText(""+order.getTotalfee());

		// The "###" pattern keeps no fraction digits and rounds half-even, so a fee of 12.5 gives
		// "12", 13.5 gives "14" and 99.6 gives "100"; parseInt then turns that text into the
		// integer event value.
		DecimalFormat df=new DecimalFormat("###");
		Map<String, String> map = new HashMap<String, String>();
		// The key is the channel name from TypeName, so the event's attribute splits the fee by
		// channel while the last argument carries the same number as the event value.
		map.put(TypeName.getChannelName(context),""+Integer.parseInt(df.format(order.getTotalfee())));
		MobclickAgent.onEventValue(context, "TotalFee", map, Integer.parseInt(df.format(order.getTotalfee())));

		bindListener();
	}

	private void bindListener() {
		// popBackStackImmediate with a null name and the inclusive flag pops every back-stack
		// entry at once, before enterMainPage runs.
		homePage_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((LoginActivity) context).getFragmentManager()
						.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE); // 弹栈至主界面
				((LoginActivity) context).enterMainPage(true);
			}
		});

		orderDetails_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OrderDetailsFragment fragment = OrderDetailsFragment.newInstance(context,order);
				FragmentTransaction tran = getFragmentManager()
						.beginTransaction();
				tran.setCustomAnimations(R.animator.slide_right_to_left_in,
						R.animator.slide_right_to_left_out,
						R.animator.slide_left_to_right_in,
						R.animator.slide_left_to_right_out);
				// Added to the back stack under "PaySuccessFragment", so Back from the details
				// returns to this screen with the reverse slide animations.
				tran.replace(R.id.main_fm, fragment)
						.addToBackStack("PaySuccessFragment").commit();

			}
		});
	}
}
