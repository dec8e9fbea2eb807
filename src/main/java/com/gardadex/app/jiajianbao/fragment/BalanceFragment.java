/*
 * Shows the account balance. When the view is created, it hides the bottom bar, wires the back
 * button and posts an empty JSON object to getUserByKHId. On success it writes user.balance with
 * two decimals; otherwise it passes the reply's info to ShoppingCartFragment.refused.
 */
package com.gardadex.app.jiajianbao.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.gardadex.app.jiajianbao.LoginActivity;
import com.gardadex.app.jiajianbao.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.DecimalFormat;

/**
 * 我的钱包：显示账户余额（getUserByKHId 的 user.balance）。
 */
public class BalanceFragment extends Fragment {

	/**
	 * Static and set only by newInstance. The cast in onViewCreated and the post call both depend
	 * on it.
	 */
	private static Context context;
	private LinearLayout back_ll;
	private TextView money_tv;

	/**
	 * 此方法初始化传进来context，一定要调用此方法获取实例！context 必须是 LoginActivity。
	 */
	public static BalanceFragment newInstance(Context ct) {
		context = ct;
		return new BalanceFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_balance, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		((LoginActivity) context).setBottomShowOrHide(false);
		back_ll = (LinearLayout) view.findViewById(R.id.balance_back_ll);
		money_tv = (TextView) view.findViewById(R.id.balance_money_tv);
		back_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		// Runs each time the view is created, so coming back to this screen from the back stack
		// fetches the balance again.
		getBalance();
	}

	private void getBalance() {
		ShoppingCartFragment.post(context, "getUserByKHId", new JSONObject(),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getBoolean("success")) {
								double balance = response.getJSONObject("user").getDouble("balance");
								// The pattern 0.00 always keeps two decimals and a leading zero.
								// For example, 5 shows as 5.00 and 0.456 shows as 0.46.
								money_tv.setText(new DecimalFormat("0.00").format(balance));
							} else {
								// optString gives an empty string when info is missing, so a
								// failed reply without info still reaches refused instead of the
								// catch.
								ShoppingCartFragment.refused(BalanceFragment.this, context, response.optString("info"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
}
