/*
 * Collects one review text for each product of a single order and submits them. newInstance keeps
 * the context and the order in static fields, so every instance reads the order set by the latest
 * call; view setup then attaches the list adapter and the back and submit clicks. Each row's text
 * box writes its text straight into the matching product object. The submit click later reads
 * those objects and sends one addComment POST per product, and all the responses share the
 * isShowTip flag.
 */
package com.gardadex.app.jiajianbao.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import com.gardadex.app.jiajianbao.Constant.Constants;
import com.gardadex.app.jiajianbao.Constant.OrderList;
import com.gardadex.app.jiajianbao.Constant.ShoppingCart;
import com.gardadex.app.jiajianbao.R;
import com.gardadex.app.jiajianbao.utils.PicUtil;
import com.gardadex.app.jiajianbao.view.ContainsEmojiEditText;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评价Fragment
 */
public class EvaluationFragment extends Fragment {

    /**
     * Static, so it is shared by every instance and outlives each view; both static fields must be
     * set through newInstance before the view is created, since nothing else assigns them.
     */
    private static Context context;                     // 上下文
    private static OrderList orderList;                 // 一条订单信息
    private LinearLayout back_ll;                       // 返回LinearLayout
    private ListView evaluation_lv;                     // 评价内容列表
    private TextView evaluation_tv;                     // 评价TextView
    /**
     * Reset to false when each submission starts, and set by the first response of that submission
     * that fails or errors.
     */
    private boolean isShowTip = false;                  // 是否已经有提示信息
    private String info;                                // 提示信息
    /**
     * Position of the row whose text box was last tapped; it stays -1 until a row is tapped, and
     * getView uses it to give focus back to that row when the list is redrawn.
     */
    private int index = -1;                             // 哪条评价被选中

    /**
     * 获得实例
     *
     * @param context      上下文
     * @param orderList     一条订单信息
     * @return 返回实例
     */
    public static EvaluationFragment newInstance(Context context, OrderList orderList) {
        // These are static fields, so a second newInstance call changes the order seen by any
        // instance already on screen.
        EvaluationFragment.context = context;
        EvaluationFragment.orderList = orderList;
        return new EvaluationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evaluation, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);         // 初始化视图
    }


    /**
     * 初始化视图
     */
    private void initView(View view) {
        back_ll = (LinearLayout) view.findViewById(R.id.evaluation_back_ll);
        evaluation_lv = (ListView) view.findViewById(R.id.evaluation_list_lv);
        evaluation_lv.setAdapter(new EvaluationAdapter());
        evaluation_tv = (TextView) view.findViewById(R.id.evaluation_tv);
        bindListener();             // 绑定监听器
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

        evaluation_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetWorkUtil.isNetWorkConnected(context)) {         // 如果无网络连接
                    Toast.makeText(context, "无网络连接！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Reset so that a failure from an earlier submission does not hide the responses
                // of this one.
                isShowTip = false;
                // Requests are queued back to back without waiting, so their responses can come
                // back in any order; an order with no products sends nothing and shows nothing.
                for (int i = 0; i < orderList.getProductInfo().size(); i++) {       // 遍历所有产品，对每个产品进行评价
                    evaluation(orderList.getProductInfo().get(i));
                }
            }
        });
    }

    /**
     * 评价
     *
     * @param shoppingCart 一条商品信息
     */
    private void evaluation(ShoppingCart shoppingCart) {
        String url = Constants.getInterface("addComment");
        SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("comid", shoppingCart.getGood().getComId());            // 商品编号
            // The text comes from the product object that the row's TextWatcher keeps current, so
            // it is whatever the box last held, or the stored value if the box was never edited.
            jsonObject.put("commentscon", shoppingCart.getEvaluation());                       // 商品评论
            jsonObject.put("orderid", orderList.getOrderid());           // 订单号
            // Both values fall back to an empty string when the preference is missing, and the
            // request is still sent.
            jsonObject.put("userid", sp.getString("uid", ""));          // 用户ID
            jsonObject.put("sid", sp.getString("sid", ""));             // 存在本地的session
        } catch (JSONException e) {
            // If a put fails, only the stack trace is printed and the request is still sent with
            // the keys added before it.
            e.printStackTrace();
        }
        JSONStringRequest evaluationRequest = new JSONStringRequest(Request.Method.POST, url, jsonObject.toString(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // isShowTip is shared by the addComment responses of one submission. The first
                // failure or error sets it, and the later responses are then ignored, so at most
                // one failure toast appears. Success leaves it false, so every successful response
                // shows its info, and the first one closes this page.
                if (!isShowTip) {
                    try {
                        boolean success = response.getBoolean("success");
                        info = response.getString("info");
                        Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
                        if (!success) {
                            isShowTip = true;
                        } else {
                            // Popping removes this fragment, so isAdded turns false and any later
                            // successful response only shows its toast instead of popping again.
                            if (isAdded()) getFragmentManager().popBackStackImmediate();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An error sets the same flag, so after one error no later error or response of that
                // submission shows anything.
                if (!isShowTip) {
                    isShowTip = true;
                    // Volley's timeout error has "Timeout" in its class name, so its toString
                    // matches here; every other kind of error gets the server message.
                    if(error.toString().contains("Timeout")){
                        Toast.makeText(context, "请求失败，请检查您的网络连接！", Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(context, "服务器异常，请与管理员联系！", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        try {
            // If the queue cannot be obtained, only the stack trace is printed: this product's
            // request is not sent and no toast appears.
            NetManager.getNetInstance(context).addToRequestQueue(evaluationRequest);
        } catch (MyException e) {
            e.printStackTrace();
        }
    }

    /**
     * 评价适配器
     */
    private class EvaluationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One row per product of the order; getItem and getItemId both just return the
            // position.
            return orderList.getProductInfo().size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = ViewGroup.inflate(context, R.layout.adapter_evaluation, null);
                holder.evaluation_iv = (ImageView) convertView.findViewById(R.id.adpater_evaluation_pic_iv);
                holder.evaluation_et = (ContainsEmojiEditText) convertView.findViewById(R.id.adpater_evaluation_et);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Shows only the first picture of each product.
            PicUtil.getFirstPic(context, holder.evaluation_iv, orderList.getProductInfo().get(position).getGood().getComPic(), "com", R.drawable.good);

            final ViewHolder finalHolder = holder;
            // A recycled view still holds the watcher of the row it showed before; without
            // removing it, the setText below would fire that watcher and copy this product's text
            // into the earlier product.
            holder.evaluation_et.removeTextChangedListener(holder.watcher);
            holder.evaluation_et.setText(orderList.getProductInfo().get(position).getEvaluation());
            // The new watcher keeps this row's position and is stored in the holder, so the next
            // reuse of this view can remove it.
            holder.evaluation_et.addTextChangedListener(holder.watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Stores the whole current text on every change, so the product always holds
                    // the full content of the box.
                    orderList.getProductInfo().get(position).setEvaluation(finalHolder.evaluation_et.getText().toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            holder.evaluation_et.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        index = position;
                    }
                    // Returning false lets the EditText handle the touch itself, so it still gets
                    // focus and a cursor.
                    return false;
                }
            });

            // A recycled view may still have focus from the row it showed before; clearing it
            // first and then focusing only the row at index keeps focus on the last tapped row
            // when the list redraws.
            holder.evaluation_et.clearFocus();
            if (index != -1) {
                if (index == position) {
                    holder.evaluation_et.requestFocus();
                }
            }

            return convertView;
        }

        class ViewHolder {
            ImageView evaluation_iv;            // 评价图片
            ContainsEmojiEditText evaluation_et;           // 评价内容
            TextWatcher watcher;                           // 本行的输入监听
        }
    }


}
