/*
 * Screen for entering a new delivery address. The activity and a back-stack name reach it through
 * static fields set by newInstance. The city text starts from Constants and is changed through the
 * activity's city panel. Saving first checks the network, then validates the fields, then posts
 * them to addreaddress. A successful reply pops this screen; when signOff accepts the reply's
 * info, the back stack is popped through the named entry.
 */
package com.gardadex.app.jiajianbao.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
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
import com.android.volley.util.NetWorkUtil;
import com.gardadex.app.jiajianbao.Constant.Constants;
import com.gardadex.app.jiajianbao.LoginActivity;
import com.gardadex.app.jiajianbao.R;
import com.gardadex.app.jiajianbao.utils.RegularValidation;
import com.gardadex.app.jiajianbao.view.ContainsEmojiEditText;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新增收货地址：字段、检查和城市选择与 ModifyAddressFragment 相同，保存调用 addreaddress，成功后返回。
 */
public class AddAddressFragment extends Fragment {

    /**
     * Static, so it is shared by all instances and set only by newInstance. Every cast below
     * treats it as LoginActivity, so it must be that activity.
     */
    private static Context context;
    private LinearLayout back_ll;
    private ContainsEmojiEditText name_et;
    private ContainsEmojiEditText phone_et;
    private ContainsEmojiEditText postcode_et;//邮政编码
    /**
     * Static so that the static setCity can update the text without holding an instance reference.
     */
    private static TextView city_tv;
    private ContainsEmojiEditText details_et;
    private TextView save_tv;

    /**
     * Back-stack entry name given to newInstance. It is popped inclusively when signOff accepts a
     * failed reply's info.
     */
    private static String fragmentName;

    /**
     * @param name back stack entry popped (inclusive) when the server asks for a login
     */
    public static AddAddressFragment newInstance(Context ctx, String name) {
        // Both statics are overwritten on every call, so the latest newInstance call decides the
        // values for any instance still on screen.
        context = ctx;
        fragmentName = name;
        return new AddAddressFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_address, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        back_ll = (LinearLayout) view.findViewById(R.id.add_address_back_ll);
        name_et = (ContainsEmojiEditText) view.findViewById(R.id.add_address_name_et);
        phone_et = (ContainsEmojiEditText) view.findViewById(R.id.add_address_phone_et);
        postcode_et = (ContainsEmojiEditText) view.findViewById(R.id.add_address_postcode_et);
        city_tv = (TextView) view.findViewById(R.id.add_address_area_tv);
        details_et = (ContainsEmojiEditText) view.findViewById(R.id.add_address_details_address_et);
        save_tv = (TextView) view.findViewById(R.id.add_address_save_tv);

        // Starts with the home page city, not addressSelectCity. After a pick, setCity shows
        // addressSelectCity instead.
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
        save_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network is checked before validation. With no connection, the user sees only
                // the network toast, even when every field is empty.
                if (NetWorkUtil.isNetWorkConnected(context)){
                    if (!isNull()){
                        saveAddress();
                    }
                }else {
                    Toast.makeText(context,"无网络连接！",Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Makes three activity calls in this order: preset the panel with the last chosen address
        // city, pass false to setModifyCitySelect, then show the panel.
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
     * LoginActivity calls this after a city is picked in the city panel.
     */
    public static void setCity(){
        // The view is null until an instance has created it, so a call before that point does
        // nothing.
        if (city_tv != null) {
            city_tv.setText(Constants.addressSelectCity);
        }
    }

    /**
     * True when input is missing or invalid; only the first failing check shows a toast.
     */
    private boolean isNull(){
        // Checks run in a fixed order: emptiness of name, phone, postcode and details, then the
        // phone format, then the postcode length. For example, an empty name together with a bad
        // phone reports only the name.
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

    private void saveAddress(){
        JSONObject object=new JSONObject();
        try {
            // Every 市 character is removed from the city, so 北京市 is sent as 北京.
            object.put("cityaddress",city_tv.getText().toString().replace("市",""));
            object.put("detailaddress",details_et.getText().toString());
            object.put("phone",phone_et.getText().toString());
            object.put("postcode",postcode_et.getText().toString());
            object.put("rname",name_et.getText().toString());
        } catch (JSONException e) {
            // put throws only for a null name or a non-finite number, so with these string values
            // this branch is not reached.
            e.printStackTrace();
        }
        // The listener expects both success and info keys. A missing key lands in the
        // JSONException catch, which skips any navigation.
        ShoppingCartFragment.post(context, "addreaddress", object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String info = response.getString("info");
                    // The server's info is shown before the code decides where to navigate,
                    // whatever the outcome.
                    Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
                    // On success, one entry is popped. If success is false and signOff accepts the
                    // info, the stack is popped immediately through fragmentName, including that
                    // entry.
                    if (response.getBoolean("success")) {
                        ((LoginActivity) context).getFragmentManager().popBackStack();
                    } else if (ShoppingCartFragment.signOff(context, info)) {
                        ((LoginActivity) context).getFragmentManager().popBackStackImmediate(fragmentName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
