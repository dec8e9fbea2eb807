/*
 * Shows the settings screen inside a LoginActivity. When its view is created it hides that
 * activity's bottom bar. It wires a back row that pops the fragment back stack and a feedback row
 * that swaps in FeedBackFragment with slide animations. The Context passed to newInstance is kept
 * in a static field that every instance shares, and it must be the LoginActivity, since
 * onViewCreated casts it.
 */
package com.gardadex.app.jiajianbao.fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardadex.app.jiajianbao.LoginActivity;
import com.gardadex.app.jiajianbao.R;

public class SettingFragment extends Fragment {

	/**
	 * Set by newInstance and read by onViewCreated and the feedback listener; being static, it
	 * holds whatever the most recent newInstance call passed.
	 */
	private static Context context;
	private LinearLayout back_ll;
	private TextView feedback_tv, about_tv;

	public SettingFragment() {
		super();
	}

	/**
	 * 此方法初始化传进来context，一定要调用此方法获取实例！
	 */
	public static SettingFragment newInstance(Context ct) {
		context = ct;
		SettingFragment fragment = new SettingFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_setting, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		((LoginActivity) context).setBottomShowOrHide(false);
		initView(view);
	}

	/**
	 * 初始化View
	 */
	private void initView(View view) {
		back_ll = (LinearLayout) view.findViewById(R.id.setting_back_ll);
		back_ll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Returns to the screen that was showing before this fragment's transaction was
				// added to the back stack.
				getFragmentManager().popBackStack();
			}
		});
		feedback_tv = (TextView) view.findViewById(R.id.setting_feedback_tv);
		about_tv = (TextView) view.findViewById(R.id.setting_about_us_tv);
		// Must run after the lookups above, since it sets a listener on feedback_tv.
		bindListener();
	}

	/**
	 * 绑定点击事件
	 */
	private void bindListener() {
		feedback_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				FeedBackFragment fragment = FeedBackFragment
						.newInstance(context);
				FragmentTransaction tran = getFragmentManager()
						.beginTransaction();
				// The first pair plays on this forward replace; the second pair plays when back
				// reverses it.
				tran.setCustomAnimations(R.animator.slide_right_to_left_in,
						R.animator.slide_right_to_left_out,
						R.animator.slide_left_to_right_in,
						R.animator.slide_left_to_right_out);
				// Adding to the back stack lets back or the back row restore this settings screen.
				tran.replace(R.id.main_fm, fragment).addToBackStack(
						"SettingFragment").commit();

			}
		});
	}

}
