/*
 * Opens MessageFragment in the main_fm container with slide animations and adds the change to the
 * back stack, so back returns to the previous screen; the context must be a LoginActivity.
 */
package com.gardadex.app.jiajianbao.utils;

import android.app.FragmentTransaction;
import android.content.Context;

import com.gardadex.app.jiajianbao.LoginActivity;
import com.gardadex.app.jiajianbao.R;
import com.gardadex.app.jiajianbao.fragment.MessageFragment;

public class EnterMessageUtils {
	public static void enterMessage(Context context) {
		MessageFragment fragment = MessageFragment.newInstance(context);
		FragmentTransaction tran = ((LoginActivity) context)
				.getFragmentManager().beginTransaction();
		tran.setCustomAnimations(R.animator.slide_right_to_left_in,
				R.animator.slide_right_to_left_out,
				R.animator.slide_left_to_right_in,
				R.animator.slide_left_to_right_out);
		// Back pops this named entry.
		tran.replace(R.id.main_fm, fragment).addToBackStack("LoginActivity")
				.commit();
	}
}
