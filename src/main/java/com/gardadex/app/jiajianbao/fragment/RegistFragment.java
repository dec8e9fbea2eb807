/*
 * Shows a full-screen registration dialog that collects a phone number, an SMS code and a password
 * typed twice, then signs the user up and logs them in. A tap on the code button runs getAuthCode,
 * which checks the phone, starts a 60-second countdown driven by thread and handler, and posts the
 * number. A tap on the register button runs isNull and then regist. A successful registration
 * chains into login, which saves uid and sid to the "config" preferences, reports RESULT_OK to the
 * target fragment and dismisses the dialog. Every method reads the static context set by
 * newInstance, so newInstance must run before the fragment is shown; closing without success
 * reopens LoginFragment from onDestroy.
 */
package com.gardadex.app.jiajianbao.fragment;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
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
import com.gardadex.app.jiajianbao.R;
import com.gardadex.app.jiajianbao.utils.RegularValidation;
import com.gardadex.app.jiajianbao.view.ContainsEmojiEditText;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 简介：注册
 */
public class RegistFragment extends DialogFragment {
    /**
     * Holds the instance most recently built by newInstance; each new call replaces it.
     */
    private static RegistFragment fragment;
    /**
     * Static, so all instances share the context from the latest newInstance call; every toast,
     * network check, request queue lookup, preference write and animator load goes through it.
     */
    private static Context context;
    private LinearLayout back_ll;
    private ContainsEmojiEditText phone_et, authCode_et, pwd_et, pwdAgain_et;
    private TextView regist_tv, getAuthCode_tv, protocol_tv, policy_tv;
    private CheckBox agree_chk;
    /**
     * Seconds left before the code button is re-enabled; thread decrements it before each display,
     * and handler resets it to 60 when it reaches zero.
     */
    private int second = 60;
    // 注册是否成功
    private boolean success = false;


    /**
     * Stores ctx in the static field before construction, so the fragment depends on this factory;
     * the bare constructor would leave context as set by an earlier call.
     */
    public static RegistFragment newInstance(Context ctx) {
        context = ctx;
        fragment = new RegistFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run here, before the dialog is built, for the app theme to take effect
        // on the dialog.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme);
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Only a non-zero animator resource from the transaction gets the listener; otherwise the
        // default result is returned and enterFinish is not touched here.
        if (nextAnim != 0) {
            Animator setAnim = AnimatorInflater.loadAnimator(context, nextAnim);
            setAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // compareAndSet only flips the shared flag from false to true, so repeated
                    // animation ends leave it true and never reset it.
                    Constants.enterFinish.compareAndSet(false, true);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            return setAnim;
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_regist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    private void initView(View view) {
        back_ll = (LinearLayout) view.findViewById(R.id.regist_back_ll);
        // bindListener later sets a new listener on the same view, replacing this one, so a tap on
        // back ends up calling dismiss.
        back_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });
        phone_et = (ContainsEmojiEditText) view.findViewById(R.id.regist_phone_et);
        authCode_et = (ContainsEmojiEditText) view.findViewById(R.id.regist_auth_code_et);
        getAuthCode_tv = (TextView) view.findViewById(R.id.regist_get_auth_code_tv);
        pwd_et = (ContainsEmojiEditText) view.findViewById(R.id.regist_pwd_et);
        pwdAgain_et = (ContainsEmojiEditText) view.findViewById(R.id.regist_pwd_again_et);
        agree_chk = (CheckBox) view.findViewById(R.id.regist_agree_chk);
        protocol_tv = (TextView) view.findViewById(R.id.regist_protocol_tv);
        policy_tv = (TextView) view.findViewById(R.id.regist_policy_tv);
        regist_tv = (TextView) view.findViewById(R.id.regist_start_regist_tv);

        // Must run after every findViewById above, since it sets listeners on the fields they
        // fill.
        bindListener();
    }

    private void bindListener() {
        back_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        regist_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The network is checked before the form, so an offline user sees only the
                // no-network toast, whatever was typed.
                if (NetWorkUtil.isNetWorkConnected(context)) {
                    if (!isNull()) {
                        regist();
                    }
                } else {
                    Toast.makeText(context, "无网络连接！", Toast.LENGTH_SHORT).show();
                }
            }
        });

        getAuthCode_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getAuthCode();
            }
        });
    }

    /**
     * Despite the name, it validates the whole form. Checks run in order, and the first failure
     * shows its toast and returns true, so only one message appears per tap. Example: with phone
     * and code filled and "abc12" in both password fields, the length toast appears because 5 is
     * below 6, before agreement or phone format is looked at. Only the phone check trims; the
     * emptiness checks use the raw text.
     */
    private boolean isNull() {
        boolean isNull = false;
        if (TextUtils.isEmpty(phone_et.getText().toString())) {
            Toast.makeText(context, "请输入手机号！", Toast.LENGTH_SHORT).show();
            isNull = true;
        } else if (TextUtils.isEmpty(authCode_et.getText().toString())) {
            Toast.makeText(context, "请输入验证码！", Toast.LENGTH_SHORT).show();
            isNull = true;
        } else if (TextUtils.isEmpty(pwd_et.getText().toString())) {
            Toast.makeText(context, "请输入密码！", Toast.LENGTH_SHORT).show();
            isNull = true;
        } else if (TextUtils.isEmpty(pwdAgain_et.getText().toString())) {
            Toast.makeText(context, "请输入确认密码！", Toast.LENGTH_SHORT).show();
            isNull = true;
        } else if (!pwdAgain_et.getText().toString().equals(pwd_et.getText().toString())) {
            Toast.makeText(context, "两次密码输入不一致！", Toast.LENGTH_SHORT).show();
            isNull = true;
        } else if (pwd_et.getText().toString().length() < 6) {
            Toast.makeText(context, "密码长度不得少于6位！", Toast.LENGTH_SHORT).show();
            isNull = true;
        } else if (TextUtils.isEmpty(pwdAgain_et.getText().toString())) {
            Toast.makeText(context, "请输入确定密码！", Toast.LENGTH_SHORT).show();
            isNull = true;
        } else if (!agree_chk.isChecked()) {
            Toast.makeText(context, "请勾选协议！", Toast.LENGTH_SHORT).show();
            isNull = true;
        } else if (!RegularValidation.isMobileNO(phone_et.getText().toString().trim())) {
            Toast.makeText(context, "请输入正确的手机号！", Toast.LENGTH_SHORT).show();
            isNull = true;
        }

        return isNull;
    }
    /**
     * One countdown step. Because second is decremented before the test, the first run posted from
     * getAuthCode shows 59. Each later run shows one less and reschedules itself 1000 ms on, until
     * the run that brings second to 0 sends what 1 and resets the button. Example: 60 becomes 59,
     * then 58, and so on down to 1; the next run reaches 0 and the button reads "重新获取".
     */
    Runnable thread = new Runnable() {
        @Override
        public void run() {
            second--;
            Message msg = handler.obtainMessage();
            if (second > 0) {
                msg.what = 0;
                // handleMessage is called directly instead of sending the message, so the text
                // changes synchronously inside this run, on the thread the handler posts to.
                handler.handleMessage(msg);
                handler.postDelayed(this, 1000);
            } else {
                msg.what = 1;
                handler.handleMessage(msg);
            }
        }
    };
    /**
     * Built with the no-argument constructor during fragment construction, so it posts to the
     * looper of the thread that created the fragment.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    getAuthCode_tv.setText(second + "秒后重新获取");
                    break;
                case 1:
                    // Resetting second here lets the next getAuthCode tap start again from 60;
                    // removeCallbacks drops any pending copy of the runnable.
                    second = 60;
                    getAuthCode_tv.setText("重新获取");
                    getAuthCode_tv.setEnabled(true);
                    removeCallbacks(thread);
                    break;
            }
        }
    };

    private void getAuthCode() {
        if (!NetWorkUtil.isNetWorkConnected(context)) {
            Toast.makeText(context, "无网络连接！", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(phone_et.getText().toString())) {
            Toast.makeText(context, "请输入手机号！", Toast.LENGTH_SHORT).show();
        } else if (!RegularValidation.isMobileNO(phone_et.getText().toString().trim())) {
            Toast.makeText(context, "请输入正确的手机号！", Toast.LENGTH_SHORT).show();
        } else {
            // The button is disabled and the countdown started before the request is queued, and
            // neither is undone by a failed or rejected request, so the user waits out the full
            // minute either way.
            getAuthCode_tv.setEnabled(false);
            handler.postDelayed(thread, 0);
            String url = Constants.getInterface("getCode");
            JSONObject object = new JSONObject();
            try {
                // The code request sends the number under the key "tele", while regist and login
                // use "phone".
                object.put("tele", phone_et.getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONStringRequest request = new JSONStringRequest(Request.Method.POST, url, object.toString(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            try {
                                boolean success = response.getBoolean("success");
                                // Only failures are reported; a successful send shows nothing,
                                // leaving the countdown as the only feedback.
                                if (!success) {
                                    Toast.makeText(context, response.getString("info"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Volley error classes print their class name in toString, so a TimeoutError
                    // matches "Timeout"; any other error class gets the server error message.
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
    }

    private void regist() {
        // Sends phone, password and SMS code to the "khadduser" interface; a JSONException on put
        // is only logged, and the request still goes out with whatever keys were added.
        String url = Constants.getInterface("khadduser");
        JSONObject object = new JSONObject();
        try {
            object.put("phone", phone_et.getText().toString());
            object.put("pwd", pwd_et.getText().toString());
            object.put("code", authCode_et.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONStringRequest request = new JSONStringRequest(Request.Method.POST, url, object.toString(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // Stored in the field, not a local, so onDestroy can tell whether
                            // registration went through.
                            success = response.getBoolean("success");
                            // The server's info text is shown for both outcomes.
                            Toast.makeText(context, response.getString("info"), Toast.LENGTH_SHORT).show();
                            if (success) {
                                // Credentials are read from the inputs again when the reply
                                // arrives, so they are whatever the fields hold at that moment.
                                login(phone_et.getText().toString(), pwd_et.getText().toString());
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
                            if (success){
                                // commit writes synchronously, so uid and sid are stored before
                                // the target is notified and the dialog is dismissed.
                                SharedPreferences preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("uid", response.getString("uid"));
                                editor.putString("sid", response.getString("sid"));
                                editor.commit();

                                if(getTargetFragment() != null && isAdded()){
                                    // The target receives RESULT_OK with the hosting activity's
                                    // own intent and no extra data, unless the user has closed
                                    // this dialog already.
                                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, getActivity().getIntent());
                                }
                                // Reports the sign-in to Umeng analytics under the new uid;
                                // because success is already true, the dismiss that follows does
                                // not make onDestroy reopen LoginFragment.
                                MobclickAgent.onProfileSignIn(response.getString("uid"));
                                dismiss();
                            } else {
                                // A failed login after a successful registration only shows the
                                // info text, and the dialog stays open.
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
        // The window animation comes from the AnimRight style and is applied in onStart, when the
        // dialog window exists.
        dialog.getWindow().setWindowAnimations(R.style.AnimRight);
    }

    /**
     * When this dialog is closed, the login dialog is reopened unless registration itself
     * succeeded. If registration succeeds but the automatic login fails, success stays true and
     * LoginFragment is not shown again. The countdown stops with the dialog.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(thread);
        // isRemoving is true only while the fragment is being removed, as after dismiss, so a
        // destroy caused by a configuration change does not open a second login dialog.
        if (!success && isRemoving()){
            // The login dialog is shown on the same fragment manager, with the tag
            // "RegistFragment", the same string passed to newInstance.
            LoginFragment fragment = LoginFragment.newInstance(context, "RegistFragment");
            fragment.show(getFragmentManager(), "RegistFragment");
        }
    }
}
