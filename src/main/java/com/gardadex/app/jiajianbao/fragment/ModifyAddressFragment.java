/*
 * Shows a form for editing one saved delivery address, prefilled from the Address passed to
 * newInstance, and sends either an update or a delete for it to the server as a JSON POST.
 * newInstance stores the context, address and back stack name in static fields that the later
 * lifecycle callbacks and click handlers read, so it must run before the view is created. Tapping
 * the city label opens the host LoginActivity's city picker, and the static setCity later copies
 * the chosen city into the label. A successful reply pops this fragment. A failed save whose
 * message mentions login clears the stored session and unwinds the back stack.
 */
package com.gardadex.app.jiajianbao.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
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
import com.gardadex.app.jiajianbao.Constant.Address;
import com.gardadex.app.jiajianbao.Constant.Constants;
import com.gardadex.app.jiajianbao.LoginActivity;
import com.gardadex.app.jiajianbao.R;
import com.gardadex.app.jiajianbao.utils.RegularValidation;
import com.gardadex.app.jiajianbao.view.ContainsEmojiEditText;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyAddressFragment extends Fragment {

    /**
     * Static, so every instance shares these values and the last newInstance call wins. The
     * context is cast to LoginActivity in the click and response handlers, so it has to be that
     * activity.
     */
    private static Context context;
    private static Address address;
    private LinearLayout back_ll;
    private ContainsEmojiEditText name_et;
    private ContainsEmojiEditText phone_et;
    private ContainsEmojiEditText postcode_et;//邮政编码
    /**
     * Static so that the static setCity can reach the label without holding a reference to the
     * fragment.
     */
    private static TextView city_tv;
    private ContainsEmojiEditText details_et;
    private TextView delete_tv;
    private TextView save_tv;

    /**
     * Back stack entry name that a save popped with POP_BACK_STACK_INCLUSIVE removes together with
     * everything above it when the server's reply calls for a new login.
     */
    private static String fragmentName;

    /**
     * Nothing goes into the fragment's arguments Bundle. All inputs live in the static fields, and
     * a bare instance is returned.
     */
    public static ModifyAddressFragment newInstance(Context ctx, Address addr,String name) {
        context = ctx;
        address = addr;
        fragmentName = name;
        ModifyAddressFragment fragment = new ModifyAddressFragment();
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_modify_address, container, false);


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView must come first, because initData writes into the widgets that initView looks
        // up.
        initView(view);
        initData();
    }

    private void initView(View view) {
        back_ll = (LinearLayout) view.findViewById(R.id.modify_address_back_ll);
        name_et = (ContainsEmojiEditText) view.findViewById(R.id.modify_address_name_et);
        phone_et = (ContainsEmojiEditText) view.findViewById(R.id.modify_address_phone_et);
        postcode_et = (ContainsEmojiEditText) view.findViewById(R.id.modify_address_postcode_et);
        city_tv = (TextView) view.findViewById(R.id.modify_address_area_tv);
        details_et = (ContainsEmojiEditText) view.findViewById(R.id.modify_address_details_address_et);
        delete_tv = (TextView) view.findViewById(R.id.modify_address_delete_address_tv);
        save_tv = (TextView) view.findViewById(R.id.modify_address_save_tv);

        // This value is only temporary, because initData runs next and replaces it with the
        // address's own city.
        city_tv.setText(Constants.city);
        bindListener();
    }

    private void bindListener() {
        back_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        delete_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteAddress();
            }
        });
        save_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked before validation, so with no network the user gets only
                // the no-connection toast and no field messages.
                if (NetWorkUtil.isNetWorkConnected(context)){
                    if (!isNull()){
                        saveAddress();
                    }
                }else {
                    Toast.makeText(context,"无网络连接！",Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Asks LoginActivity to load its picker with the current selected city, clear its modify
        // flag and show the picker. The chosen city reaches this label through setCity.
        city_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginActivity)context).initCity(Constants.addressSelectCity);
                ((LoginActivity)context).setModifyCitySelect(false);
                ((LoginActivity)context).shouOrHideSelectCity(true);
            }
        });
    }

    /**
     * Does nothing when no view has been created yet, because city_tv is still null then.
     */
    public static void setCity(){
        if (city_tv != null) {
            city_tv.setText(Constants.addressSelectCity);
        }
    }

    /**
     * Returns true when the form is invalid. The checks run in order and stop at the first
     * failure, so only one toast appears. For example, with name, postcode and details filled and
     * phone "123", the four empty checks pass and the mobile-number check shows its toast.
     */
    private boolean isNull(){
        boolean isTrue = false;
        if (TextUtils.isEmpty(name_et.getText().toString().trim())) {
            Toast.makeText(context,"请输入收货人！",Toast.LENGTH_SHORT).show();
            isTrue = true;
        }else if (TextUtils.isEmpty(phone_et.getText().toString().trim())) {
            Toast.makeText(context,"请输入手机号码！",Toast.LENGTH_SHORT).show();
            isTrue = true;
        }else if (TextUtils.isEmpty(postcode_et.getText().toString().trim())) {
            Toast.makeText(context,"请输入邮政编码！",Toast.LENGTH_SHORT).show();
            isTrue = true;
        }else if (TextUtils.isEmpty(details_et.getText().toString().trim())) {
            Toast.makeText(context,"请输入详细地址！",Toast.LENGTH_SHORT).show();
            isTrue = true;
        }else if(!RegularValidation.isMobileNO(phone_et.getText().toString().trim())){
            Toast.makeText(context,"请输入正确的手机号！",Toast.LENGTH_SHORT).show();
            isTrue = true;

        }else if (postcode_et.getText().toString().trim().length()<6) {
            Toast.makeText(context,"请输入正确的邮政编码！",Toast.LENGTH_SHORT).show();
            isTrue = true;
        }
        return isTrue;
    }
    /**
     * address must already be set by newInstance, because its getters are called here directly.
     */
    private void initData() {
        name_et.setText(address.getName());
        phone_et.setText(address.getPhone());
        postcode_et.setText(address.getPostcode());
        city_tv.setText(address.getCityAddress());
        details_et.setText(address.getDetailAddress());
    }

    private void saveAddress(){

        // The user id and session id are read from the "config" preferences and default to empty
        // strings when absent.
        SharedPreferences pref = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        String url =Constants.getInterface("updatereaddress");//获取更新地址接口
        JSONObject object=new JSONObject();
        try {
            object.put("userid", pref.getString("uid", ""));
            object.put("sid", pref.getString("sid", ""));
            // Every occurrence of the character 市 is removed from the label before sending, so a
            // label ending in 市 is sent without it. The other fields are sent as typed, without
            // the trimming that isNull applies.
            object.put("cityaddress",city_tv.getText().toString().replace("市",""));
            object.put("detailaddress",details_et.getText().toString());
            object.put("phone",phone_et.getText().toString());
            object.put("postcode",postcode_et.getText().toString());
            object.put("rname",name_et.getText().toString());
            // readdressId identifies which stored address the server should overwrite.
            object.put("readdressId",address.getReaddressId());
        } catch (JSONException e) {
            // If any put fails, the request is still sent with whatever fields were added before
            // the failure.
            e.printStackTrace();
        }

        JSONStringRequest jsonObjectRequest = new JSONStringRequest(
                Request.Method.POST,
                url,
                object.toString(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // success is read before anything is shown, so a reply without it goes
                            // straight to the catch and no toast appears.
                            boolean success = response.getBoolean("success");
                            String info = response.getString("info");
                            Toast.makeText(context,response.getString("info"),Toast.LENGTH_SHORT).show();
                            if (success) {
                                // On success the fragment closes and control goes back to the
                                // previous back stack entry, unless the user has left it already.
                                if (isAdded()) getFragmentManager().popBackStack();
                            }else {
                                // When a failed reply's info text contains the login keyword, the
                                // session is treated as expired. Other failures only show the
                                // toast.
                                if (info.contains("登录")) {
                                    SharedPreferences pref = context.getSharedPreferences("config", Context.MODE_PRIVATE);
                                    // The uid and sid are blanked, so later requests send empty
                                    // ids until the user logs in again.
                                    SharedPreferences.Editor edit = pref.edit();
                                    edit.putString("uid","");
                                    edit.putString("sid","");
                                    edit.commit();
                                    // The Umeng analytics profile is signed off, then the back
                                    // stack is popped at once, inclusive of the entry named
                                    // fragmentName.
                                    MobclickAgent.onProfileSignOff();
                                    ((LoginActivity)context).getFragmentManager().popBackStackImmediate(fragmentName,FragmentManager.POP_BACK_STACK_INCLUSIVE);

                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The error is classified only by its string form. Any error whose text
                        // contains "Timeout" gets the network-check toast, and every other error
                        // gets the server-error toast.
                        if (error.toString().contains("Timeout")) {
                            Toast.makeText(context,"请求失败，请检查您的网络连接！",Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(context,"服务器异常，请与管理员联系！",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // If getNetInstance throws MyException, the exception is only printed and the
                // request is never queued, so the user sees no feedback.
                try {
                    NetManager. getNetInstance(context).addToRequestQueue(jsonObjectRequest);
                } catch (MyException e) {
                    e.printStackTrace();
                }
    }

    /**
     * This runs straight from the delete click, without the connectivity check or validation that
     * save goes through. Only the session ids and the address id are sent.
     */
    private void deleteAddress(){
        String  url = Constants.getInterface("deleteReaddress");
        SharedPreferences pref = context.getSharedPreferences("config", Context.MODE_PRIVATE);

        JSONObject object=new JSONObject();
        try {
            object.put("userid", pref.getString("uid", ""));
            object.put("sid", pref.getString("sid", ""));
            object.put("readdressId",address.getReaddressId() );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONStringRequest jsonObjectRequest = new JSONStringRequest(
                Request.Method.POST,
                url,
                object.toString(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            boolean success = response.getBoolean("success");
                            // The server's info text is shown whether the delete succeeded or
                            // failed. Unlike save, a failure here never clears the session.
                            Toast.makeText(context,response.getString("info"),Toast.LENGTH_SHORT).show();
                            if (success) {
                                // This fragment is closed only after the server confirms the
                                // delete, unless the user has left it already.
                                if (isAdded()) getFragmentManager().popBackStack();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error.toString().contains("Timeout")) {
                            Toast.makeText(context,"请求失败，请检查您的网络连接！",Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(context,"服务器异常，请与管理员联系！",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        try {
            NetManager. getNetInstance(context).addToRequestQueue(jsonObjectRequest);
        } catch (MyException e) {
            e.printStackTrace();
        }
    }
}
