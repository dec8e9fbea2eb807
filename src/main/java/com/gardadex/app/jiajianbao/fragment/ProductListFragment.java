/*
 * Shows a paged grid of goods, either hot or new depending on type, fetched from the server with
 * Volley and refreshed by pulling down (restart at page 1) or up (next page). onViewCreated hides
 * the host's bottom menu and initView wires the views, then getGood requests the current page.
 * initList parses the JSON reply into Good objects appended to cityGoodList, which the inner
 * adapter reads for every row. currentPage and totalPage are shared by the refresh listener,
 * getGood and initList, and each completed or skipped load ends with onRefreshComplete. Tapping a
 * row opens a details fragment on the back stack, and a row's cart button posts an add-to-cart
 * request.
 */
package com.gardadex.app.jiajianbao.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.util.JSONStringRequest;
import com.android.volley.util.MyException;
import com.android.volley.util.NetManager;
import com.android.volley.util.NetWorkUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.gardadex.app.jiajianbao.Constant.Constants;
import com.gardadex.app.jiajianbao.Constant.Good;
import com.gardadex.app.jiajianbao.LoginActivity;
import com.gardadex.app.jiajianbao.R;
import com.gardadex.app.jiajianbao.utils.PicUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品列表
 *
 */
public class ProductListFragment extends Fragment {
	private PullToRefreshGridView mPullToRefreshGridView_gv;// 下拉刷新
	private LinearLayout back_ll, noData_ll;// 返回按钮
	private TextView title_tv;// 标题
	private CityProductAdapter adapter;// 适配器
	private GridView productList_gv;// 商品列表显示
	/**
	 * Static, so it is shared by all instances; the mImageLoader initializer below reads it while
	 * an instance is being constructed.
	 */
	private static Context context;
	private ImageLoader mImageLoader = NetManager.getNetInstance(context)
			.getImageLoader();
	private int type;// 0代表热门；1代表新品
	/**
	 * 1-based; raised by pull-up, lowered by one after a failed or offline load past page 1, and
	 * reset to 1 by pull-down.
	 */
	private int currentPage = 1; // 当前页
	/**
	 * Set from the page field of each reply; it stays 0 until the first reply, so a pull-up before
	 * then shows the last-page toast.
	 */
	private int totalPage = 0;// 总共多少页
	private List<Good> cityGoodList = new ArrayList<Good>();// 商品列表

	/**
	 * ctx goes into the static context shared by every instance; listType stays with this
	 * fragment. ctx must be a LoginActivity, because onViewCreated casts it.
	 */
	public static ProductListFragment newInstance(Context ctx, int listType) {
		// Assigned before the constructor runs, because the mImageLoader field initializer reads
		// context during construction.
		context = ctx;
		ProductListFragment fragment = new ProductListFragment();
		fragment.type = listType;
		return fragment;
	}

	/**
	 * Public no-argument constructor used by the framework when it recreates the fragment; such an
	 * instance keeps type at 0 and so lists hot goods.
	 */
	public ProductListFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater
				.inflate(R.layout.fragment_product_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// 设置隐藏底部菜单
		((LoginActivity) context).setBottomShowOrHide(false);
		initView(view);
	}

	/**
	 * 初始化布局
	 */
	private void initView(View view) {
		// Each new view starts from an empty list, which the adapter created below reads.
		cityGoodList = new ArrayList<Good>();
		back_ll = (LinearLayout) view
				.findViewById(R.id.product_list_back_ll);
		title_tv = (TextView) view.findViewById(R.id.product_list_title_tv);
		mPullToRefreshGridView_gv = (PullToRefreshGridView) view
				.findViewById(R.id.product_list_gv);
		adapter = new CityProductAdapter();
		productList_gv = mPullToRefreshGridView_gv.getRefreshableView();
		productList_gv.setAdapter(adapter);

		if (type == 0) {
			title_tv.setText("热门");
		} else {
			title_tv.setText("新品");

		}
		// This only queues the request; the reply is delivered later on the main thread, after
		// noData_ll below has been found, which initList uses.
		getGood();
		noData_ll = (LinearLayout) view.findViewById(R.id.product_list_no_data_ll);
		bindListener();
	}

	private void bindListener() {
		back_ll.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentManager fragmentManager = getFragmentManager();
				fragmentManager.popBackStack();

			}
		});
		// BOTH enables pulling down at the top and up at the bottom, handled by the two callbacks
		// below.
		mPullToRefreshGridView_gv.setMode(Mode.BOTH);
		mPullToRefreshGridView_gv
				.setOnRefreshListener(new OnRefreshListener2<GridView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						// Clearing and notifying first empties the grid at once; page 1 is then
						// fetched and appended by initList.
						cityGoodList.clear();
						adapter.notifyDataSetChanged();
						currentPage = 1;
						getGood();

					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						// With totalPage 3 and currentPage 2 this asks for page 3; at 3 it only
						// toasts and releases the indicator itself, since no request will.
						if (currentPage < totalPage) {
							currentPage += 1;
							getGood();
						} else {
							Toast.makeText(context, "已经是最后一页了", Toast.LENGTH_SHORT)
									.show();
							mPullToRefreshGridView_gv.onRefreshComplete();

						}

					}
				});
	}

	/**
	 *  获取商品列表
	 */
	private void getGood() {
		// When offline, nothing is requested: the refresh indicator is released and a page past 1
		// is asked for again by the next pull-up.
		if (NetWorkUtil.isNetWorkConnected(context)) {
			String url = "";
			if (type == 0) {
				url = Constants.getInterface("selectByHot");
			} else {
				url = Constants.getInterface("selectByNew");
			}
			try {

				// For example, with currentPage 2 this appends ?page=2&city= to the chosen
				// interface address.
				url = url + "?page=" + currentPage + "&city=";

			} catch (Exception e) {
				e.printStackTrace();
			}

			// GET with no body; the listener receives the reply already parsed as a JSONObject.
			JSONStringRequest request = new JSONStringRequest(Method.GET, url,
					null, new Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							initList(response);
						}
					}, new ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							// On failure this ends the refresh indicator and steps back from a page
							// that did not load, so the next pull-up asks for it again.
							if (currentPage > 1) {
								currentPage -= 1;
							}
							mPullToRefreshGridView_gv.onRefreshComplete();
						}
					});
			try {
				// A MyException from queuing is only printed, and no callback then runs for this
				// request.
				NetManager.getNetInstance(context).addToRequestQueue(request);
			} catch (MyException e) {
				e.printStackTrace();
			}
		} else {
			if (currentPage > 1) {
				currentPage -= 1;
			}
			mPullToRefreshGridView_gv.onRefreshComplete();
		}
	}

	private void initList(JSONObject response) {
		try {
			// Both keys must be present: a missing one throws JSONException before any good is
			// added. totalPage is updated even when success is false.
			boolean success = response.getBoolean("success");
			totalPage = response.getInt("page");// 获取总页数
			if (success) {
				JSONArray array = response.getJSONArray("list");
				if (null != array) {
					// An empty or null list shows the no-data panel only on page 1, so an empty
					// later page keeps the goods already shown.
					if (array.length()>0) {
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
							Good good = new Good();
							good.setComId(object.getInt("comId"));
							good.setStock(object.getInt("stock"));
							good.setCountclick(object.getInt("countclick"));
							good.setComName(object.getString("comName"));
							good.setComDescribe(object.getString("comDescribe"));
							// comPic holds a JSON array encoded as a string, so it is parsed a
							// second time; each element is kept in its string form, and the first
							// one serves as the thumbnail id.
							JSONArray jsonArray = new JSONArray(
									object.getString("comPic"));
							List<String> picList = new ArrayList<String>();
							if (null != jsonArray && jsonArray.length() > 0) {
								for (int j = 0; j < jsonArray.length(); j++) {
									picList.add(jsonArray.get(j).toString());
								}
							}
							good.setComPic(picList);
							good.setCity(object.getString("city"));
							good.setIsHot(object.getBoolean("isHot"));
							good.setIsTop(object.getBoolean("isTop"));
							good.setIsGift(object.getBoolean("isGift"));
							good.setBatch(object.getString("batch"));
							good.setBrand(object.getString("brand"));
							good.setComallname(object.getString("comallname"));
							good.setPrompt(object.getBoolean("prompt"));
							good.setInTime(object.getString("inTime"));
							good.setInPrice(object.getDouble("inPrice"));
							good.setOutPrice(object.getDouble("outPrice"));
							good.setTruePrice(object.getDouble("truePrice"));
							good.setDiscount(object.getDouble("discount"));
							good.setComTypeId(object.getInt("comTypeId"));
							good.setIsNew(object.getBoolean("isNew"));

							// Added only after every field has parsed, so a good with a missing or
							// mistyped field is dropped and the loop stops there, leaving the
							// page's earlier goods in the list.
							cityGoodList.add(good);
						}
						// Hidden once any good arrives, which undoes a panel shown by an earlier
						// empty page 1.
						noData_ll.setVisibility(View.GONE);
					}else {
						if (currentPage==1) {
							noData_ll.setVisibility(View.VISIBLE);
						}
					}
				}else {
					if (currentPage==1) {
						noData_ll.setVisibility(View.VISIBLE);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Also reached after a JSONException, so goods parsed before it are shown and the refresh
		// indicator is released.
		adapter.notifyDataSetChanged();
		mPullToRefreshGridView_gv.onRefreshComplete();
	}
	/**
	 * Reads cityGoodList directly, so list changes appear only after notifyDataSetChanged; rows
	 * are recycled through a ViewHolder kept as the view's tag.
	 */
	private class CityProductAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return cityGoodList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the Good; code in this file takes goods from
			// cityGoodList by position instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Inflates only when no recycled view is passed; a recycled row reuses its holder, so
			// each field below is set again for every position.
			if (null == convertView) {
				convertView = ViewGroup.inflate(context,
						R.layout.adapter_product_list, null);
				viewHolder = new ViewHolder();
				viewHolder.pic_iv = (NetworkImageView) convertView
						.findViewById(R.id.adapter_product_list_left_thumbnail_iv);
				viewHolder.name_tv = (TextView) convertView
						.findViewById(R.id.adapter_product_list_left_name_tv);
				viewHolder.price_tv = (TextView) convertView
						.findViewById(R.id.adapter_product_list_left_price_tv);
				viewHolder.payNum_tv = (TextView) convertView
						.findViewById(R.id.adapter_product_list_left_payment_number_tv);
				viewHolder.joinShoppingCart_tv = (TextView) convertView
						.findViewById(R.id.adapter_product_list_left_join_shopping_cart_tv);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// A good without pictures loads none, and its row keeps no earlier good's picture.
			if (!cityGoodList.get(position).getComPic().isEmpty()) {
				PicUtil.getPic(context, viewHolder.pic_iv, cityGoodList
						.get(position).getComPic().get(0), "com",R.drawable.good);
				Log.i("AAAA",
						"cityGoodList.get(position).getComPic().get(0)"
								+ cityGoodList.get(position).getComPic().get(0));
			}
			viewHolder.name_tv.setText(cityGoodList.get(position).getComName());
			// Two fixed decimals: a truePrice of 12.5 is shown as ￥12.50.
			DecimalFormat df = new DecimalFormat("0.00");// 格式化小数
			String url = "";

			if (!cityGoodList.get(position).getComPic().isEmpty()) {
				// The first picture id is also requested through the getloadPic interface with
				// type com; setImageUrl binds that address to the NetworkImageView, which fetches
				// it through mImageLoader.
				url = Constants.getInterface("getloadPic") + "?picid="
						+ cityGoodList.get(position).getComPic().get(0)
						+ "&type=com";

				mImageLoader
						.get(url,
								ImageLoader.getImageListener(viewHolder.pic_iv,
										android.R.color.white,
										android.R.color.white));
				viewHolder.pic_iv.setImageUrl(url, mImageLoader);
			} else {
				viewHolder.pic_iv.setImageUrl(null, mImageLoader);
			}
			viewHolder.price_tv.setText("￥"
					+ df.format(cityGoodList.get(position).getTruePrice()));
			viewHolder.payNum_tv.setText(String.valueOf(cityGoodList.get(
					position).getCountclick()));
			// Listeners are replaced on every bind and capture this position, so a recycled row
			// acts on the good it currently shows.
			viewHolder.joinShoppingCart_tv
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							addShoppingCart(cityGoodList.get(position));
						}
					});
			convertView
					.setOnClickListener(new ClickListener(cityGoodList
							.get(position)));
			return convertView;
		}

		class ViewHolder {
			NetworkImageView pic_iv;
			TextView name_tv, price_tv, payNum_tv, joinShoppingCart_tv;
		}
	}

	/**
	 * Keeps the Good of the row it was created for, so the details page opens with that object.
	 */
	private class ClickListener implements OnClickListener {
		private Good good;

		public ClickListener(Good good) {
			this.good = good;
		}

		@Override
		public void onClick(View v) {
			ProductDetailsFragment fragment = ProductDetailsFragment
					.newInstance(context, good);
			// 显示商品详情
			FragmentTransaction tran = getFragmentManager()
					.beginTransaction();
			// Enter and exit animations for this transaction, followed by the pop animations used
			// when back returns to the list.
			tran.setCustomAnimations(R.animator.slide_right_to_left_in,
					R.animator.slide_right_to_left_out,
					R.animator.slide_left_to_right_in,
					R.animator.slide_left_to_right_out);
			// Adding to the back stack lets back navigation return to this list, as the back
			// button does here with popBackStack.
			tran.replace(R.id.main_fm, fragment)
					.addToBackStack("HomePageFragment").commit();
		}
	}

	/**
	 * Posts one unit of the given good together with the user and session ids stored under uid and
	 * sid in the config preferences.
	 */
	private void addShoppingCart(Good good) {

		SharedPreferences preferences = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		String url = Constants.getInterface("addcart");
		JSONObject object = new JSONObject();
		try {
			object.put("comid", good.getComId());
			object.put("sum", 1);
			object.put("userid", preferences.getString("uid", ""));
			object.put("sid", preferences.getString("sid", ""));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONStringRequest request = new JSONStringRequest(Method.POST, url,
				object.toString(), new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// The reply's info text is toasted whether or not the item was added;
							// a reply without it is only printed.
							Toast.makeText(context, response.getString("info"),
									Toast.LENGTH_SHORT).show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Errors whose text contains Timeout are reported as a network problem,
						// and any other as a server fault.
						if (error.toString().contains("Timeout")) {
							Toast.makeText(context, "请求失败，请检查您的网络连接！",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context, "服务器异常，请与管理员联系！",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
		try {
			NetManager.getNetInstance(context).addToRequestQueue(request);
		} catch (MyException e) {
			e.printStackTrace();
		}
	}
}
