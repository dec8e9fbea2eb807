/*
 * Shows the logged-in user's profile and lets the user change the name. onViewCreated binds the
 * views, hides the bottom bar, wires back and save, then calls post("getUserByKHId", null); its
 * response fills the views through showUser. Save calls post("updateUserName", name), and on
 * success only the shown name changes, with no reload. Both calls go through
 * ShoppingCartFragment.post, which adds userid and sid, and any refusal goes to
 * ShoppingCartFragment.refused.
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
import com.gardadex.app.jiajianbao.Constant.User;
import com.gardadex.app.jiajianbao.LoginActivity;
import com.gardadex.app.jiajianbao.R;
import com.gardadex.app.jiajianbao.utils.PicUtil;
import com.gardadex.app.jiajianbao.view.ContainsEmojiEditText;
import com.gardadex.app.jiajianbao.view.RoundImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人资料：头像、用户名、手机号、会员等级（getUserByKHId），并可修改用户名（updateUserName）。
 */
public class PersonalDataFragment extends Fragment {

	/**
	 * Static, so each newInstance call replaces it for every instance; the click listeners and
	 * response callbacks all read it.
	 */
	private static Context context;
	private User user;
	private LinearLayout back_ll;
	private RoundImageView portrait_iv;
	private TextView name_tv, phone_tv, level_tv, save_tv;
	private ContainsEmojiEditText name_et;

	/**
	 * 此方法初始化传进来context，一定要调用此方法获取实例！context 必须是 LoginActivity。
	 */
	public static PersonalDataFragment newInstance(Context ct) {
		context = ct;
		return new PersonalDataFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_personal_data, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		((LoginActivity) context).setBottomShowOrHide(false);
		back_ll = (LinearLayout) view.findViewById(R.id.personal_data_back_ll);
		portrait_iv = (RoundImageView) view.findViewById(R.id.personal_data_portrait_iv);
		name_tv = (TextView) view.findViewById(R.id.personal_data_name_tv);
		phone_tv = (TextView) view.findViewById(R.id.personal_data_phone_tv);
		level_tv = (TextView) view.findViewById(R.id.personal_data_level_tv);
		name_et = (ContainsEmojiEditText) view.findViewById(R.id.personal_data_name_et);
		save_tv = (TextView) view.findViewById(R.id.personal_data_save_tv);
		back_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		save_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed first, so input of only spaces counts as empty and gets the toast
				// instead of a request.
				String name = name_et.getText().toString().trim();
				if (TextUtils.isEmpty(name)) {
					Toast.makeText(context, "请输入用户名！", Toast.LENGTH_SHORT).show();
				} else {
					post("updateUserName", name);
				}
			}
		});
		// The profile request starts only after every view above is bound, because showUser writes
		// into them when the response arrives.
		post("getUserByKHId", null);
	}

	/**
	 * 发送 {userid,sid[,username]}；username 不为空时为修改用户名。
	 */
	private void post(final String name, final String username) {
		// Carries only the optional username; ShoppingCartFragment.post adds userid and sid before
		// sending.
		JSONObject object = new JSONObject();
		try {
			if (username != null) {
				object.put("username", username);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ShoppingCartFragment.post(context, name, object,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// optString gives "" when info is absent, so the toast and refused
							// still get a string, while a missing success key throws into the
							// catch.
							String info = response.optString("info");
							if (!response.getBoolean("success")) {
								ShoppingCartFragment.refused(PersonalDataFragment.this, context, info);
							} else if (username != null) {
								Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
								name_tv.setText(username);
								name_et.setText("");
							} else {
								showUser(response.getJSONObject("user"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * All four keys are read before any view is touched, so a missing one throws JSONException to
	 * the caller and leaves every view unchanged.
	 */
	private void showUser(JSONObject userObject) throws JSONException {
		user = new User();
		user.setUserName(userObject.getString("userName"));
		user.setUserPic(userObject.getString("userPic"));
		user.setPhone(userObject.getString("phone"));
		user.setRank(userObject.getInt("rank"));
		name_tv.setText(user.getUserName());
		phone_tv.setText(context.getString(R.string.personal_data_phone, user.getPhone()));
		level_tv.setText(context.getString(R.string.personal_data_level, user.getRank()));
		// Loads the picture named by userPic into the round image view through PicUtil, under the
		// "user" kind with R.drawable.portrait.
		PicUtil.getPic(context, portrait_iv, user.getUserPic(), "user", R.drawable.portrait);
	}
}
