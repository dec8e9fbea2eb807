/*
 * Shows a full-screen city picker built as nested lists: a top block with the current city and six
 * fixed hot cities, then every city in Constants.cities grouped under pinyin first-letter headers.
 * Typing in the search box swaps that list for a filtered result list. Choosing a city in any list
 * stores it in Constants.city, or in Constants.addressSelectCity when isModifyAdd is set. It then
 * calls onActivityResult on the target fragment with RESULT_OK and dismisses. newInstance writes
 * its arguments into static fields and hands back one shared instance, which the adapters read, so
 * it must be called before showing, and a target fragment must be set.
 */
package com.gardadex.app.jiajianbao.fragment;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardadex.app.jiajianbao.Constant.Constants;
import com.gardadex.app.jiajianbao.LoginActivity;
import com.gardadex.app.jiajianbao.R;
import com.gardadex.app.jiajianbao.utils.ListViewUtils;
import com.gardadex.app.jiajianbao.utils.SpellUtils;
import com.gardadex.app.jiajianbao.view.ContainsEmojiEditText;
import com.gardadex.app.jiajianbao.view.MyGridView;

import java.util.ArrayList;
import java.util.List;

public class LocationFragment extends DialogFragment {

    /*************************************** 变量  **************************************/

    private static Context context;
    /**
     * City shown as the current city and used as the only entry of the "已选择城市" row; overwritten by
     * each newInstance call.
     */
    private static String city;

    private List<String> cityResultList = new ArrayList<>();        //搜索结果城市源数据
    private List<String> hotCityList = new ArrayList<>();       //热门城市源数据
    /**
     * Each entry makes one row of the outer list: "0" selects the current-and-hot-city block, any
     * other value selects the full alphabetical city list.
     */
    private List<String> parentTypeList = new ArrayList<>();    //父控件类型列表
    /**
     * Row titles of the top block; HotAlreadyLocationAdapter compares each title against "已选择城市"
     * to decide which cities the row shows.
     */
    private List<String> typeList = new ArrayList<>();      //类型列表

    private ListView city_lv;       //城市列表控件
    private ListAdapter adapter;        //列表适配器
    /**
     * When true, onDestroy casts context to LoginActivity and calls enterMainPage(false), so
     * context must then be a LoginActivity.
     */
    private static boolean isEnterMain = false;
    /**
     * Single shared fragment returned by newInstance; CityAdapter is a static nested class with no
     * outer reference, so it reaches the fragment through this field.
     */
    private static LocationFragment instance;   //实例
    private TextView city_tv;       //当前城市控件
    private ListView cityResult_lv;     //搜索结果列表控件
    private TextView noResult_tv;       //无搜索结果控件
    private RelativeLayout back_rl;     //关闭控件
    private ContainsEmojiEditText search_et;     //搜索框
    /**
     * Decides which global a chosen city is written to; all four selection paths check it.
     */
    private static boolean isModifyAdd = false;     //是否用来修改地址的地区选择



    /*************************************** 方法  **************************************/
    /**
     * 监听器
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.fragment_location_back_rl:        //关闭
                    dismiss();
                    break;
            }
        }
    };

    /**
     * 搜索框文本变化
     */
    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // An empty query restores the full list and hides both the result list and the
            // no-result text.
            if (TextUtils.isEmpty(s.toString())) {      //无搜索内容

                city_lv.setVisibility(View.VISIBLE);
                cityResult_lv.setVisibility(View.GONE);
                noResult_tv.setVisibility(View.GONE);

            } else {        //有搜索内容

                // search only appends, so the previous results must be cleared first or they would
                // pile up across keystrokes.
                cityResultList.clear();
                city_lv.setVisibility(View.GONE);
                //根据关键词查询城市
                String searchCity_str = SpellUtils.cn2FirstSpell(s.toString().toLowerCase());
                search(searchCity_str);

                if (cityResultList.size() > 0) {
                    noResult_tv.setVisibility(View.GONE);
                    cityResult_lv.setVisibility(View.VISIBLE);
                    // A new SearchAdapter is set on every non-empty change, wrapping the same
                    // cityResultList object that was just refilled.
                    cityResult_lv.setAdapter(new SearchAdapter(context, cityResultList));       //搜索结果适配器
                } else {
                    cityResult_lv.setVisibility(View.GONE);
                    noResult_tv.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //第一参数 dialog的样式
        //第二参数 Theme的样式
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme);
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // nextAnim of 0 means no custom animator was requested, so the default from the superclass
        // is returned.
        if (nextAnim != 0) {
            Animator animator = AnimatorInflater.loadAnimator(context, nextAnim);

            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Flips the shared flag from false to true when the animation ends; it runs
                    // for enter and exit animations alike, and does nothing if the flag is already
                    // true.
                    Constants.enterFinish.compareAndSet(false, true);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            return animator;
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    /**
     * Every call overwrites the static fields, even when an existing instance is reused; for
     * example, a second call with a different city returns the same object, now showing the new
     * city when its view is next built.
     */
    public static LocationFragment newInstance(Context context1, String city1, boolean isEnterMain1, boolean isModifyAdd1) {
        city = city1;
        context = context1;
        isEnterMain = isEnterMain1;
        isModifyAdd = isModifyAdd1;
        if (instance == null) {
            instance = new LocationFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_location, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initData must run before initView, because the ListAdapter created there reads
        // parentTypeList and typeList.
        initData();
        initView(view);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Both lists are cleared before refilling, so rebuilding the view on the reused instance
        // does not duplicate rows.
        parentTypeList.clear();
        parentTypeList.add("0");
        parentTypeList.add("1");
        typeList.clear();
        typeList.add("已选择城市");
        typeList.add("热门定位城市");
    }

    /**
     * 初始化热门城市数据
     */
    private void initHotCityData() {
        // hotCityList is also rewritten by initLocationCity; whichever ran last decides its
        // contents.
        hotCityList.clear();
        String beijing = "北京市", shaghai = "上海市", chengdu = "成都市";
        String xian = "西安市", wuhan = "武汉市", chongqing = "重庆市";
        hotCityList.add(beijing);
        hotCityList.add(shaghai);
        hotCityList.add(chengdu);
        hotCityList.add(xian);
        hotCityList.add(wuhan);
        hotCityList.add(chongqing);
    }

    /**
     * 初始化定位城市数据
     */
    private void initLocationCity() {
        // Replaces the list with the single current city, the content of the "已选择城市" row.
        hotCityList.clear();
        hotCityList.add(city);
    }

    /**
     * 初始化控件
     *
     * @param view
     */
    private void initView(View view) {
        city_tv = (TextView) view.findViewById(R.id.fragment_location_current_city_tv);
        city_tv.setText(city);
        back_rl = (RelativeLayout) view.findViewById(R.id.fragment_location_back_rl);
        search_et = (ContainsEmojiEditText) view.findViewById(R.id.fragment_location_search_et);
        city_lv = (ListView) view.findViewById(R.id.fragment_location_city_list_lv);
        cityResult_lv = (ListView) view.findViewById(R.id.fragment_location_search_city_list_lv);
        noResult_tv = (TextView) view.findViewById(R.id.fragment_location_no_result_tv);

        //设置热门定位和城市列表适配器
        adapter = new ListAdapter(context, parentTypeList, typeList, hotCityList, Constants.cities);
        city_lv.setAdapter(adapter);

        bindListener();
    }

    private void bindListener() {
        //关闭dialog
        back_rl.setOnClickListener(clickListener);
        //搜索框文本改变监听
        search_et.addTextChangedListener(watcher);
        //搜索结果item点击事件
        cityResult_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen city is passed back through Constants; the intent sent below is the
                // activity's own intent and carries no city.
                if (!isModifyAdd) {
                    Constants.city = cityResultList.get(position);
                } else {
                    Constants.addressSelectCity = cityResultList.get(position);
                }
                /**
                 * 回传选择的城市
                 */
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, getActivity().getIntent());
                dismiss();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Window animations are set in onStart, when getDialog() has a window.
        getDialog().getWindow().setWindowAnimations(R.style.AnimBottom);
    }

    /**
     * 搜索结果
     *
     * @param cityPartial 模糊条件
     */
    private void search(String cityPartial) {
        // Linear scan that keeps the order of Constants.cities; a city whose first-spell form
        // contains the query anywhere, not only at the start, is added.
        for (int i = 0; i < Constants.cities.size(); i++) {
            if (SpellUtils.cn2FirstSpell(Constants.cities.get(i)).contains(cityPartial)) {
                cityResultList.add(Constants.cities.get(i));
            }
        }
    }

    /**
     * 城市列表适配器
     */
    private static class CityAdapter extends BaseAdapter {

        private Context context;
        private List<String> cityList;

        /**
         * TYPE_1 marks the first row of a letter group and shows the letter header; TYPE_2 rows
         * hide it.
         */
        static final int TYPE_1 = 1;
        static final int TYPE_2 = 2;

        private CityAdapter(Context context, List<String> cityList) {
            this.context = context;
            this.cityList = cityList;
        }

        @Override
        public int getCount() {
            return cityList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the city name; callers needing the name read
            // cityList directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Position 0 is always type 1; any later row is type 1 only when its pinyin first letter
         * differs from the row above, e.g. for cities starting A, A, B the types are 1, 2, 1.
         */
        @Override
        public int getItemViewType(int position) {
            int type = 2;
            if (position > 0) {
                if (!SpellUtils.getPingYingFirstLetter(cityList.get(position)).equals(SpellUtils.getPingYingFirstLetter(cityList.get(position - 1)))) {
                    type = 1;
                }
            } else {
                type = 1;
            }
            return type;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // The type is recomputed here, so a recycled view always gets the header state of its
            // new position.
            final int type = getItemViewType(position);

            if (convertView == null) {
                convertView = ViewGroup.inflate(context, R.layout.list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.alpha_tv = (TextView) convertView.findViewById(R.id.alpha_tv);
                viewHolder.name_tv = (TextView) convertView.findViewById(R.id.name_tv);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            switch (type) {
                case TYPE_1:
                    viewHolder.alpha_tv.setVisibility(View.VISIBLE);
                    viewHolder.alpha_tv.setText(SpellUtils.getPingYingFirstLetter(cityList.get(position)));
                    break;
                case TYPE_2:
                    viewHolder.alpha_tv.setVisibility(View.GONE);
                    break;
            }

            // Only rows before the last compare with their successor: the divider is hidden on the
            // last row of a letter group, e.g. for A, A, B it is visible after the first A and
            // hidden after the second.
            if (position < cityList.size() - 1) {
                if (!SpellUtils.getPingYingFirstLetter(cityList.get(position)).equals(SpellUtils.getPingYingFirstLetter(cityList.get(position + 1)))) {
                    convertView.findViewById(R.id.view).setVisibility(View.GONE);
                } else {
                    convertView.findViewById(R.id.view).setVisibility(View.VISIBLE);
                }
            }

            viewHolder.name_tv.setText(cityList.get(position));
            // The listener is set again on each bind, so it captures the current position and not
            // the one a recycled view was first created for.
            viewHolder.name_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isModifyAdd) {
                        Constants.city = cityList.get(position);
                    } else {
                        Constants.addressSelectCity = cityList.get(position);
                    }
                    /**
                     * 回传选择的城市
                     */
                    instance.getTargetFragment().onActivityResult(instance.getTargetRequestCode(), Activity.RESULT_OK, instance.getActivity().getIntent());
                    instance.dismiss();
                }
            });

            return convertView;
        }

        static class ViewHolder {
            TextView alpha_tv;
            TextView name_tv;
        }
    }

    /**
     * 热门城市
     */
    private class HotAlreadyLocationCityAdapter extends BaseAdapter {

        private Context context;
        private List<String> hotCityList;

        public HotAlreadyLocationCityAdapter(Context context, List<String> hotCityList) {
            this.context = context;
            this.hotCityList = hotCityList;
        }

        @Override
        public int getCount() {
            return hotCityList.size();
        }

        @Override
        public Object getItem(int position) {
            // Unlike CityAdapter, this returns the city name.
            return hotCityList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextView city_tv;
            if (convertView == null) {
                convertView = ViewGroup.inflate(context, R.layout.adapter_hot_already_location, null);
                city_tv = (TextView) convertView.findViewById(R.id.hot_already_location_city_name_tv);
                convertView.setTag(city_tv);
            } else {
                city_tv = (TextView) convertView.getTag();
            }

            city_tv.setText(hotCityList.get(position));

            // This adapter is an inner class, so the click goes straight to the enclosing
            // fragment's getTargetFragment and dismiss.
            city_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isModifyAdd) {
                        Constants.city = hotCityList.get(position);
                    } else {
                        Constants.addressSelectCity = hotCityList.get(position);
                    }
                    /**
                     * 回传选择的城市
                     */
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, getActivity().getIntent());
                    dismiss();
                }
            });

            return convertView;
        }
    }

    /**
     * 热门城市适配器
     */
    private class HotAlreadyLocationAdapter extends BaseAdapter {

        private Context context;
        private List<String> typeList;
        private List<String> hotCityList;

        private HotAlreadyLocationAdapter(Context context, List<String> typeList, List<String> hotCityList) {
            this.context = context;
            this.typeList = typeList;
            this.hotCityList = hotCityList;
        }

        @Override
        public int getCount() {
            // One row per title in typeList, two as filled by initData.
            return typeList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = ViewGroup.inflate(context, R.layout.adapter_location_hot_already_location, null);
                viewHolder = new ViewHolder();
                viewHolder.locationName_tv = (TextView) convertView.findViewById(R.id.adapter_hot_already_location_name_tv);
                viewHolder.recentCity_gv = (MyGridView) convertView.findViewById(R.id.recent_city_gv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.locationName_tv.setText(typeList.get(position));

            // Refills the shared hotCityList for this row right before building the grid: the
            // "已选择城市" row gets the current city, and any other title gets the six hot cities.
            if (typeList.get(position).equals("已选择城市")) {
                initLocationCity();
            } else {
                initHotCityData();
            }

            // Both rows refill the same hotCityList just before this, so each grid gets its own
            // copy of the row's cities.
            viewHolder.recentCity_gv.setAdapter(new HotAlreadyLocationCityAdapter(context, new ArrayList<>(hotCityList)));

            return convertView;
        }

        /**
         * Non-static because the enclosing adapter is an inner class; holds the row's views for
         * reuse.
         */
        class ViewHolder {
            /**
             * 值是已选择城市或者热门定位城市
             */
            TextView locationName_tv;

            /**
             * 城市
             */
            MyGridView recentCity_gv;
        }
    }

    /**
     * 列表适配器
     */
    private class ListAdapter extends BaseAdapter {

        private Context context;
        private List<String> parentTypeList;        //父控件类型数据源
        private List<String> typeList;      //类型数据源
        private List<String> hotCityList;       //热门城市集合
        private List<String> cityList;

        public ListAdapter(Context context, List<String> parentTypeList, List<String> typeList, List<String> hotAlreadyList, List<String> cityList) {
            this.context = context;
            this.parentTypeList = parentTypeList;
            this.typeList = typeList;
            this.hotCityList = hotAlreadyList;
            this.cityList = cityList;
        }

        @Override
        public int getCount() {
            return parentTypeList.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are built from parentTypeList inside getView, so no item object is exposed.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ListView location_lv;
            if (convertView == null) {
                convertView = ViewGroup.inflate(context, R.layout.adapter_location, null);
                location_lv = (ListView) convertView.findViewById(R.id.adapter_location_lv);
                convertView.setTag(location_lv);
            } else {
                location_lv = (ListView) convertView.getTag();
            }

            // The separator view is set visible on every bind, recycled or not.
            convertView.findViewById(R.id.adapter_location_view).setVisibility(View.VISIBLE);

            // Row "0" nests the two-row current/hot-city block, and any other value nests the full
            // city list from Constants.cities.
            if (parentTypeList.get(position).equals("0")) {
                location_lv.setAdapter(new HotAlreadyLocationAdapter(context, typeList, hotCityList));
            } else {
                location_lv.setAdapter(new CityAdapter(context, cityList));
            }

            //调整ListView高度
            ListViewUtils.setListViewHeightBasedOnChildren(location_lv);

            return convertView;
        }
    }

    /**
     * 搜索结果适配器
     */
    private class SearchAdapter extends BaseAdapter {

        private Context context;
        private List<String> resultList;

        private SearchAdapter(Context context, List<String> resultList) {
            this.context = context;
            this.resultList = resultList;
        }

        @Override
        public int getCount() {
            return resultList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the result string.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView name_tv;
            if (convertView == null) {
                // Shares list_item with CityAdapter but only fills the name; no letter header or
                // divider is set here, and clicks are handled by the list's item listener.
                convertView = ViewGroup.inflate(context, R.layout.list_item, null);
                name_tv = (TextView) convertView.findViewById(R.id.name_tv);
                convertView.setTag(name_tv);
            } else {
                name_tv = (TextView) convertView.getTag();
            }

            name_tv.setText(resultList.get(position));

            return convertView;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs only when the fragment was opened with isEnterMain true; the cast fails if context
        // is not a LoginActivity.
        if (isEnterMain) {
            ((LoginActivity) context).enterMainPage(false);
        }
    }
}
