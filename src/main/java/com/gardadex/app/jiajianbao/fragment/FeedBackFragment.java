/*
 * Lets the user send a feedback message. The trimmed text must be non-empty before sendFeedback
 * posts it as content to addFeedback. The reply's info is then shown, and the screen pops itself
 * when the post succeeded or when signOff accepts the info.
 */
package com.gardadex.app.jiajianbao.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.gardadex.app.jiajianbao.LoginActivity;
import com.gardadex.app.jiajianbao.R;
import com.gardadex.app.jiajianbao.view.ContainsEmojiEditText;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈：把输入的内容提交给 addFeedback，提示服务器的 info，成功后返回设置界面。
 */
public class FeedBackFragment extends Fragment {

	/**
	 * Static and set only by newInstance. It is cast to LoginActivity in onViewCreated and passed
	 * to the post and to every toast.
	 */
	private static Context context;
	private LinearLayout back_ll;
	private ContainsEmojiEditText content_et;
	private TextView send_tv;

	/**
	 * 此方法初始化传进来context，一定要调用此方法获取实例！context 必须是 LoginActivity。
	 */
	public static FeedBackFragment newInstance(Context ct) {
		context = ct;
		return new FeedBackFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_feed_back, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		((LoginActivity) context).setBottomShowOrHide(false);
		back_ll = (LinearLayout) view.findViewById(R.id.feed_back_back_ll);
		content_et = (ContainsEmojiEditText) view.findViewById(R.id.feed_back_content_et);
		send_tv = (TextView) view.findViewById(R.id.feed_back_send_tv);
		back_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		send_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is trimmed first, so a message of only spaces counts as empty and is
				// not sent. The trimmed text is what gets posted.
				String content = content_et.getText().toString().trim();
				if (TextUtils.isEmpty(content)) {
					Toast.makeText(context, "请输入反馈内容！", Toast.LENGTH_SHORT).show();
				} else {
					sendFeedback(content);
				}
			}
		});
	}

	private void sendFeedback(String content) {
		JSONObject object = new JSONObject();
		try {
			// put throws only for a null name or a non-finite number, so with a string value this
			// catch is not reached.
			object.put("content", content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ShoppingCartFragment.post(context, "addFeedback", object,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// Both keys are read before the toast. A reply lacking either key
							// shows nothing and leaves the user on this screen. signOff is
							// consulted only when success is false.
							boolean success = response.getBoolean("success");
							String info = response.getString("info");
							Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
							// 成功或需要重新登录时返回设置界面
							if ((success || ShoppingCartFragment.signOff(context, info)) && isAdded()) {
								// isAdded keeps a reply that arrives after the fragment was
								// detached from reaching getFragmentManager, which would then
								// return null.
								getFragmentManager().popBackStack();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
}
