/*
 * Builds the personal-center tab: the header shows either a login/register row or the user's name,
 * masked phone, rank and points, and rows lead to settings, messages, orders, wallet and points.
 * newInstance stores the context in a static field that every method reads, so it must run before
 * the view is created. onViewCreated only looks up views and binds listeners; onResume decides the
 * header from the "uid" and "sid" saved in the "config" preferences and, when both are present,
 * getPersonalData fetches the user and fills the header. The fetched user doubles as the logged-in
 * flag that the header click and reLogin check before opening screens that need an account.
 */
package com.gardadex.app.jiajianbao.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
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
import com.android.volley.util.JSONStringRequest;
import com.android.volley.util.MyException;
import com.android.volley.util.NetManager;
import com.android.volley.util.NetWorkUtil;
import com.gardadex.app.jiajianbao.Constant.Constants;
import com.gardadex.app.jiajianbao.Constant.User;
import com.gardadex.app.jiajianbao.LoginActivity;
import com.gardadex.app.jiajianbao.R;
import com.gardadex.app.jiajianbao.utils.EnterMessageUtils;
import com.gardadex.app.jiajianbao.utils.PicUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心界面。
 * <p>
 * 功能：
 * <p>
 * 1.显示用户头像，会员等级，会员积分等。{这些数据从接口获取}
 * <p>
 * 2.未登录，显示“登录/注册”按钮；
 * <p>
 * 3.进入相应界面——个人资料界面，消息界面，设置界面，订单界面，钱包界面
 *
 */
public class PersonalCenterFragment extends Fragment {
	/**
	 * Stays null until a fetch succeeds; the header click and reLogin treat null as not logged in
	 * even when uid and sid are stored.
	 */
	private User user;
	private static Context context;

	private ImageView message_iv, config_iv, portrait_iv, rightArrow_iv;
	private RelativeLayout headInfo_rl;
	private TextView loginRegist_tv, name_tv, phone_tv, level_tv, integral_tv;
	private LinearLayout headCenter_ll, headRight_ll, loginRegist_ll, checkAllOrder_ll, 
			stayPay_ll, stayDelivery_ll, stayTakeDelivery_ll, stayEvaluation_ll, wallet_ll,
            afterSales_ll, checkIntegral_ll, getIntegral_ll, exchangeIntegral_ll;
	/**
	 * Re-read from the "config" preferences on each onResume and sent as "userid" and "sid" in the
	 * user request.
	 */
	private String uid, sid;

	public static PersonalCenterFragment newInstance(Context ctx) {
		context = ctx;
		PersonalCenterFragment fragment = new PersonalCenterFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_personal_center, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		((LoginActivity) context).setBottomShowOrHide(true);
		// The header is not filled here; onResume runs after this and sets it from the stored
		// login.
		initView(view);
	}
	
	private void initView(View view) {
		message_iv = (ImageView) view
				.findViewById(R.id.personal_center_message_iv);
		config_iv = (ImageView) view.findViewById(R.id.personal_center_config_iv);
		headInfo_rl = (RelativeLayout) view.findViewById(R.id.personal_center_head_info_rl);
		loginRegist_ll = (LinearLayout) view.findViewById(R.id.personal_center_login_regist_ll);
		loginRegist_tv = (TextView) view.findViewById(R.id.personal_center_login_regist_tv);
		headCenter_ll = (LinearLayout) view.findViewById(R.id.personal_center_head_center_ll);
		portrait_iv = (ImageView) view.findViewById(R.id.personal_center_portrait_iv);
		name_tv = (TextView) view.findViewById(R.id.personal_center_name_tv);
		rightArrow_iv = (ImageView) view.findViewById(R.id.personal_center_name_arrow_iv);
		phone_tv = (TextView) view.findViewById(R.id.personal_center_phone_tv);
		headRight_ll = (LinearLayout) view.findViewById(R.id.personal_center_head_right_info_ll);
		level_tv = (TextView) view.findViewById(R.id.personal_center_members_level_tv);
		integral_tv = (TextView) view.findViewById(R.id.personal_center_member_integral_tv);
		checkAllOrder_ll = (LinearLayout) view.findViewById(R.id.personal_center_check_all_order_ll);
		stayPay_ll = (LinearLayout) view.findViewById(R.id.personal_center_stay_pay_ll);
		stayDelivery_ll = (LinearLayout) view.findViewById(R.id.personal_center_stay_delivery_ll);
		stayTakeDelivery_ll = (LinearLayout) view.findViewById(R.id.personal_center_stay_take_delivery_goods_ll);
		stayEvaluation_ll = (LinearLayout) view.findViewById(R.id.personal_center_stay_evaluation_ll);
		wallet_ll = (LinearLayout) view.findViewById(R.id.personal_center_wallet_ll);
		afterSales_ll = (LinearLayout) view.findViewById(R.id.personal_center_after_sales_ll);
		checkIntegral_ll = (LinearLayout) view.findViewById(R.id.personal_center_check_integral_ll);
		getIntegral_ll = (LinearLayout) view.findViewById(R.id.personal_center_get_integral_ll);
		exchangeIntegral_ll = (LinearLayout) view.findViewById(R.id.personal_center_integral_exchange_ll);
		bindListener();
	}

	private void bindListener() {
		// Opens the profile only when uid, sid and the loaded user are all present; otherwise the
		// click does nothing, with no prompt, unlike reLogin.
		headInfo_rl.setOnClickListener(new View.OnClickListener() {  //点击头像，进入个人信息界面
			
			@Override
			public void onClick(View v) {
				SharedPreferences preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
				if (!TextUtils.isEmpty(preferences.getString("uid", ""))&&!TextUtils.isEmpty(preferences.getString("sid", ""))&&user!=null) {
					PersonalDataFragment fragment = PersonalDataFragment.newInstance(context);
					FragmentTransaction tran = getFragmentManager()
							.beginTransaction();
					tran.setCustomAnimations(R.animator.slide_right_to_left_in,
							R.animator.slide_right_to_left_out,
							R.animator.slide_left_to_right_in,
							R.animator.slide_left_to_right_out);
					tran.replace(R.id.main_fm, fragment)
							.addToBackStack("PersonalCenterFragment").commit();
				}
			};
		});
		
		message_iv.setOnClickListener(new View.OnClickListener() { // 点击进入消息中心
					@Override
					public void onClick(View v) {
						EnterMessageUtils.enterMessage(context);
					}
				});

		config_iv.setOnClickListener(new View.OnClickListener() { // 点击进入设置界面

			@Override
			public void onClick(View v) {
				SettingFragment fragment = SettingFragment.newInstance(context);
				FragmentTransaction tran = getFragmentManager()
						.beginTransaction();
				tran.setCustomAnimations(R.animator.slide_right_to_left_in,
						R.animator.slide_right_to_left_out,
						R.animator.slide_left_to_right_in,
						R.animator.slide_left_to_right_out);
				tran.replace(R.id.main_fm, fragment)
						.addToBackStack("PersonalCenterFragment").commit();
			}
		});
		
		loginRegist_tv.setOnClickListener(new View.OnClickListener() {   //点击进入登录界面
			
			@Override
			public void onClick(View v) {
				// Shown without a target fragment, unlike the dialog opened by reLogin.
				LoginFragment fragment = LoginFragment.newInstance(context,"PersonalCenter");
				fragment.show(getFragmentManager(), "PersonalCenterFragment");
			}
		});
		
		// 订单相关
		checkAllOrder_ll.setOnClickListener(new EnterOrderList(0)); // 全部订单
		stayPay_ll.setOnClickListener(new EnterOrderList(1));            //待付款
		stayDelivery_ll.setOnClickListener(new EnterOrderList(2)); // 待发货
		stayTakeDelivery_ll.setOnClickListener(new EnterOrderList(3));   //待收货
		stayEvaluation_ll.setOnClickListener(new EnterOrderList(4));     //待评价
		wallet_ll.setOnClickListener(new EnterOrderList(5));    //我的钱包
		afterSales_ll.setOnClickListener(new EnterOrderList(6));  //退换/售后
		// 积分相关
		checkIntegral_ll.setOnClickListener(new EnterOrderList(7));        //查看积分
		getIntegral_ll.setOnClickListener(new EnterOrderList(8));          //积分获取
		exchangeIntegral_ll.setOnClickListener(new EnterOrderList(9));      //积分兑换
	}

	/**
	 * Switches the header to the logged-out layout; the right-hand block becomes INVISIBLE rather
	 * than GONE, so it keeps its space.
	 */
	private void setVisiable() {
		loginRegist_ll.setVisibility(View.VISIBLE);
		headCenter_ll.setVisibility(View.GONE);
		headRight_ll.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Returns true after showing a toast and the login dialog (target this fragment, request code
	 * 1) when the stored uid or sid is empty or no user has been loaded; callers continue only
	 * when it returns false. It reads the preferences again rather than the uid and sid fields.
	 */
	private boolean reLogin(){
		boolean needLogin = false;
		SharedPreferences preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		if (TextUtils.isEmpty(preferences.getString("uid", ""))
				|| TextUtils.isEmpty(preferences.getString("sid", ""))
				|| user == null) {
			Toast.makeText(context, "请先登录！", Toast.LENGTH_SHORT).show();
			LoginFragment fragment = LoginFragment.newInstance(context,"PersonalCenter");
			fragment.setTargetFragment(this, 1);
			fragment.show(getFragmentManager(), "PersonalCenterFragment");
			needLogin = true;
		}
		return needLogin;
	}
	
	/**
	 * Does nothing without a network connection, leaving the header as onResume set it. Otherwise
	 * it POSTs {"userid", "sid"} to the "getUserByKHId" interface; on success true it builds the
	 * user and fills the header, on success false it falls back to the logged-out layout, and
	 * errors are ignored.
	 */
	private void getPersonalData(){
		if (NetWorkUtil.isNetWorkConnected(context)) {
			String url = Constants.getInterface("getUserByKHId");
			JSONObject object = new JSONObject();
			// If put throws, the stack trace is printed and the request still goes out with
			// whatever fields were added.
			try {
				object.put("userid", uid);
				object.put("sid", sid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			JSONStringRequest request = new JSONStringRequest(Request.Method.POST, url,
					object.toString(), new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							try {
								// A missing "success" or any missing user field throws
								// JSONException, which is caught below, so the header keeps its
								// previous texts.
								boolean success = response.getBoolean("success");
								if (success) {
									// The user is assigned before parsing, so if a field is
									// missing it stays non-null with only the fields read so far.
									user = new User();
									JSONObject userObject = response.getJSONObject("user");
									user.setUserName(userObject.getString("userName"));
									user.setUserPic(userObject.getString("userPic"));
									user.setPhone(userObject.getString("phone"));
									user.setUserId(userObject.getString("userId"));
									user.setRank(userObject.getInt("rank"));
									user.setIntegral(userObject.getInt("integral"));
									
									name_tv.setText(user.getUserName());
									// Keeps the first 3 characters and everything from index 7,
									// e.g. 13812345678 becomes 138****5678. A phone shorter than
									// 7 characters is shown as it is.
									phone_tv.setText(user.getPhone().length() < 7 ? user.getPhone() : user.getPhone().substring(0, 3)+"****"+user.getPhone().substring(7));
									level_tv.setText(String.valueOf(user.getRank()));
									integral_tv.setText(String.valueOf(user.getIntegral()));
									// The arrow beside the name appears only when the name is
									// non-empty.
									if (!TextUtils.isEmpty(user.getUserName())) {
										rightArrow_iv.setVisibility(View.VISIBLE);
									} else {
										rightArrow_iv.setVisibility(View.GONE);
									}
									Log.e("ssssssssssss", user.getUserPic());
									 PicUtil.getPic(context, portrait_iv, user.getUserPic(), "user", R.drawable.portrait);
								} else {
									setVisiable();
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
				// A MyException from the queue is only printed; there is no retry, and the header
				// keeps its current layout.
				NetManager.getNetInstance(context).addToRequestQueue(request);
			} catch (MyException e) {
				e.printStackTrace();
			}
		} 
	}

	@Override
	public void onResume() {
		super.onResume();
		// Stays true while this tab is resumed and is reset in onPause.
		Constants.isMainPage = true;
		SharedPreferences preferences = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		// Read on every resume, so a login or logout done on another screen is reflected when
		// returning here.
		uid = preferences.getString("uid", "");
		sid = preferences.getString("sid", "");
		// The layout is chosen from the stored ids alone; if the fetch then fails, the logged-in
		// layout stays with whatever texts it already had.
		if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(sid)) {
			setVisiable();
		} else {
			loginRegist_ll.setVisibility(View.GONE);
			headCenter_ll.setVisibility(View.VISIBLE);
			headRight_ll.setVisibility(View.VISIBLE);
			getPersonalData();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		Constants.isMainPage = false;
	}
	
	/**
	 * Routes a header row by the index it was built with: 0 to 4 open the order list on that tab,
	 * 5 opens the wallet, and 6 to 9 only show a "coming soon" dialog.
	 */
	private class EnterOrderList implements View.OnClickListener {
		int index;

		public EnterOrderList(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View v) {	
			// For example, index 3 passes reLogin and opens MyOrderListFragment with tab 3; index
			// 5 opens BalanceFragment; index 7 skips the login check and shows the dialog.
			if (index<=5) {
				if (!reLogin()) {
					if (index<=4) {
						MyOrderListFragment fragment = MyOrderListFragment.newInstance(context,
								index);
						FragmentTransaction tran = getFragmentManager()
								.beginTransaction();
						tran.setCustomAnimations(R.animator.slide_right_to_left_in,
								R.animator.slide_right_to_left_out,
								R.animator.slide_left_to_right_in,
								R.animator.slide_left_to_right_out);
						tran.replace(R.id.main_fm, fragment)
								.addToBackStack("PersonalCenterFragment").commit();
					} else {
						BalanceFragment fragment = BalanceFragment.newInstance(context);
						FragmentTransaction tran = getFragmentManager()
								.beginTransaction();
						tran.setCustomAnimations(R.animator.slide_right_to_left_in,
								R.animator.slide_right_to_left_out,
								R.animator.slide_left_to_right_in,
								R.animator.slide_left_to_right_out);
						tran.replace(R.id.main_fm, fragment)
								.addToBackStack("PersonalCenterFragment").commit();
					}
			   } 
			} else {
					 // The button's listener is empty; clicking it only closes the dialog.
					 AlertDialog.Builder builder=new AlertDialog.Builder(context);
					 builder.setMessage("敬请期待！");
					 builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						});
					 builder.show();
			}
		}

	}
}
