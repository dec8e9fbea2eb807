/*
 * Lists the user's messages. newInstance stores the context statically, and onViewCreated hides
 * the bottom bar, wires Back and the adapter, then requests selectMyMessage. On success the
 * returned array replaces messages and the adapter redraws from it, with an empty array showing
 * the no-data text. A refusal is passed to ShoppingCartFragment.refused with the server's info.
 */
package com.gardadex.app.jiajianbao.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.gardadex.app.jiajianbao.LoginActivity;
import com.gardadex.app.jiajianbao.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息中心：selectMyMessage 返回的消息（标题、内容、时间），没有消息时显示“暂无消息”。
 */
public class MessageFragment extends Fragment {

	private static Context context;
	private LinearLayout back_ll;
	private ListView message_lv;
	private TextView noData_tv;
	/**
	 * Starts empty, so the list shows no rows before the reply arrives.
	 */
	private JSONArray messages = new JSONArray();
	private MessageAdapter adapter;

	/**
	 * 此方法初始化传进来context，一定要调用此方法获取实例！context 必须是 LoginActivity。
	 */
	public static MessageFragment newInstance(Context ct) {
		context = ct;
		return new MessageFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_message, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		((LoginActivity) context).setBottomShowOrHide(false);
		back_ll = (LinearLayout) view.findViewById(R.id.message_back_ll);
		message_lv = (ListView) view.findViewById(R.id.message_list_lv);
		noData_tv = (TextView) view.findViewById(R.id.message_no_data_tv);
		adapter = new MessageAdapter();
		// The adapter is attached before the request, so the reply only needs to swap the array
		// and notify.
		message_lv.setAdapter(adapter);
		back_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		getMessage();
	}

	private void getMessage() {
		ShoppingCartFragment.post(context, "selectMyMessage", new JSONObject(),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getBoolean("success")) {
								// The whole array is replaced on each successful reply, not merged
								// with the old one.
								messages = response.getJSONArray("list");
								adapter.notifyDataSetChanged();
								noData_tv.setVisibility(messages.length() == 0 ? View.VISIBLE : View.GONE);
							} else {
								// optString yields an empty string when info is missing, so a
								// refusal with no info still reaches refused.
								ShoppingCartFragment.refused(MessageFragment.this, context, response.optString("info"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * 消息适配器
	 */
	private class MessageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return messages.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns null when the entry at that position is not a JSON object.
			return messages.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused, and all three texts are overwritten below, so no stale
			// text remains.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.adapter_message, parent, false);
			}
			// optString fills missing title, content or time with an empty string, so an
			// incomplete message shows blanks instead of failing.
			JSONObject message = messages.optJSONObject(position);
			((TextView) convertView.findViewById(R.id.adapter_message_title_tv)).setText(message.optString("title"));
			((TextView) convertView.findViewById(R.id.adapter_message_content_tv)).setText(message.optString("content"));
			((TextView) convertView.findViewById(R.id.adapter_message_time_tv)).setText(message.optString("time"));
			return convertView;
		}
	}
}
