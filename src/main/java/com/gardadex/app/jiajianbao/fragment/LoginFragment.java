package com.gardadex.app.jiajianbao.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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
import com.gardadex.app.jiajianbao.LoginActivity;
import com.gardadex.app.jiajianbao.R;
import com.gardadex.app.jiajianbao.view.ContainsEmojiEditText;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 简介：登录
 * <p>
 * 手机号 + 密码登录，成功后把uid、sid存入"config"；
 * 从个人中心进入时，登录成功后直接进入个人中心界面。
 */
public class LoginFragment extends DialogFragment {
    private static LoginFragment fragment;
    private static Context context;
    /**
     * Where the dialog was opened: "PersonalCenter", "Details", or "RegistFragment" when the
     * register dialog reopens it. The register dialog is only opened from here, so a reopen keeps
     * the origin of the login dialog that opened it.
     */
    private static String from = "";
    private LinearLayout back_ll;
    private ContainsEmojiEditText phone_et, pwd_et;
    private TextView login_tv, regist_tv;

    /**
     * ctx is kept in a static field shared by every instance, so the last call decides the context
     * used for toasts and preferences. It must be a LoginActivity when from is "PersonalCenter".
     */
    public static LoginFragment newInstance(Context ctx, String from1) {
        context = ctx;
        if (!"RegistFragment".equals(from1)) {
            from = from1;
        }
        fragment = new LoginFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog uses the app theme instead of the default dialog style.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    private void initView(View view) {
        back_ll = (LinearLayout) view.findViewById(R.id.login_back_ll);
        phone_et = (ContainsEmojiEditText) view.findViewById(R.id.login_phone_et);
        pwd_et = (ContainsEmojiEditText) view.findViewById(R.id.login_pwd_et);
        login_tv = (TextView) view.findViewById(R.id.login_start_login_tv);
        regist_tv = (TextView) view.findViewById(R.id.login_regist_tv);

        bindListener();
    }

    private void bindListener() {
        back_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        login_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Connectivity is checked before the fields, as in the register dialog.
                if (NetWorkUtil.isNetWorkConnected(context)) {
                    if (!isNull()) {
                        login(phone_et.getText().toString(), pwd_et.getText().toString());
                    }
                } else {
                    Toast.makeText(context, "无网络连接！", Toast.LENGTH_SHORT).show();
                }
            }
        });

        regist_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The register dialog reopens the login dialog when it closes without a
                // registration, so this one is closed rather than kept below it.
                RegistFragment registFragment = RegistFragment.newInstance(context);
                if (getTargetFragment() != null) {
                    registFragment.setTargetFragment(getTargetFragment(), getTargetRequestCode());
                }
                registFragment.show(getFragmentManager(), "LoginFragment");
                dismiss();
            }
        });
    }

    /**
     * Returns true when a field is empty, and shows only the first message.
     */
    private boolean isNull() {
        boolean isNull = false;
        if (TextUtils.isEmpty(phone_et.getText().toString())) {
            Toast.makeText(context, "请输入手机号！", Toast.LENGTH_SHORT).show();
            isNull = true;
        } else if (TextUtils.isEmpty(pwd_et.getText().toString())) {
            Toast.makeText(context, "请输入密码！", Toast.LENGTH_SHORT).show();
            isNull = true;
        }
        return isNull;
    }

    private void login(String phone, String pwd) {
        String url = Constants.getInterface("getLogin");
        JSONObject object = new JSONObject();
        try {
            object.put("phone", phone);
            object.put("pwd", pwd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONStringRequest request = new JSONStringRequest(Request.Method.POST, url, object.toString(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            boolean success = response.getBoolean("success");
                            if (success) {
                                // uid and sid are written with commit, so they are stored before
                                // the target fragment is told and the personal center reads them.
                                SharedPreferences preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("uid", response.getString("uid"));
                                editor.putString("sid", response.getString("sid"));
                                editor.commit();

                                MobclickAgent.onProfileSignIn(response.getString("uid"));
                                // A reply that arrives after the dialog was closed only keeps the
                                // stored ids.
                                if (!isAdded()) {
                                    return;
                                }
                                if (getTargetFragment() != null) {
                                    // The target receives RESULT_OK with the hosting activity's
                                    // own intent and no extra data.
                                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, getActivity().getIntent());
                                }
                                if ("PersonalCenter".equals(from)) {
                                    // A new personal center reads the stored ids and shows the user.
                                    ((LoginActivity) context).enterPersonalCenterFragment();
                                }
                                dismiss();
                            } else {
                                Toast.makeText(context, response.getString("info"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.toString().contains("Timeout")) {
                    Toast.makeText(context, "请求失败，请检查您的网络连接！", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "服务器异常，请与管理员联系！", Toast.LENGTH_SHORT).show();
                }
            }
        });
        try {
            NetManager.getNetInstance(context).addToRequestQueue(request);
        } catch (MyException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        dialog.getWindow().setWindowAnimations(R.style.AnimBottom);
    }
}
