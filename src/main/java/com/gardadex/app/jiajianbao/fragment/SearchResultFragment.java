/*
 * Runs a paged keyword search for goods against a server interface and lists the results inside a
 * custom scroll view. Submitting text in key_et, picking a sort row or confirming a price range
 * each resets to page 1, clears the list and calls search(). search() builds a GET URL from the
 * shared fields key, priceSort, countSort, uBound, lBound and currentPage, and queues the request
 * through NetManager. A successful reply goes to analysisJSON, which appends parsed goods, stores
 * totalPage and refreshes the list. Scrolling to the top reloads page 1, scrolling to the bottom
 * requests the next page, and isSearch keeps those two scroll triggers from overlapping.
 */
package com.gardadex.app.jiajianbao.fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.util.DownloadFileRequest;
import com.android.volley.util.JSONStringRequest;
import com.android.volley.util.MyException;
import com.android.volley.util.NetManager;
import com.android.volley.util.NetWorkUtil;
import com.gardadex.app.jiajianbao.Constant.Constants;
import com.gardadex.app.jiajianbao.Constant.Good;
import com.gardadex.app.jiajianbao.LoginActivity;
import com.gardadex.app.jiajianbao.R;
import com.gardadex.app.jiajianbao.utils.BitmapUtils;
import com.gardadex.app.jiajianbao.utils.ListViewUtils;
import com.gardadex.app.jiajianbao.view.ContainsEmojiEditText;
import com.gardadex.app.jiajianbao.view.CustomScollView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultFragment extends Fragment{

    /**
     * Static, so it is shared by every instance and set by the latest newInstance call; the
     * adapters, toasts and network calls use it, and onViewCreated casts it to LoginActivity.
     */
    private static Context context;

    private LinearLayout back_ll;  // 返回按钮的线性布局
    private ContainsEmojiEditText key_et;       // 用于输入关键字的EditText
    private ListView sortCondition_lv;    // 用于选择排序条件的ListView

    private LinearLayout sort_ll;  // 综合排序
    private LinearLayout price_ll;  // 价格区间选择项布局
    private TextView refresh_tv;
    private TextView noData_tv;            // 没有更多数据提示

    private RelativeLayout priceSection_rl;       // 价格区间布局
    private TextView sectionSure_tv;              // 价格区间的确定按钮
    private ContainsEmojiEditText uBound_et;                  // 价格区间的上界
    private ContainsEmojiEditText lBound_et;                  // 价格区间的下界

    private View mask;

    private ListView result_lv;
    private SearchResultGoodListAdapter resultAdapter;
    private SortConditionAdapter sortConditionAdapter;
    private List<Good> searchResultList = new ArrayList<Good>();
    private CustomScollView mScrollView;

    /**
     * Row of SortConditionAdapter that is highlighted; it starts at 0, so tapping the first row
     * before choosing another sends no request.
     */
    private int conditionIndex = 0;   // 所选择的条件下标
    /**
     * currentPage is the page number sent to the server, starting at 1; totalPage comes from the
     * reply's "page" field and stays 0 until a successful reply, so a bottom scroll before that
     * shows the no-more text.
     */
    private int currentPage = 1, totalPage = 0;
    private String key = "";

    /**
     * priceSort is sent as isdesc and countSort as countclick ("asc", "desc" or empty); uBound and
     * lBound are sent as topprice and downprice, "0" by default.
     */
    private String priceSort = "";
    private String countSort = "";
    private String uBound = "0";
    private String lBound = "0";
    /**
     * True while no scroll-triggered request is pending. The scroll handlers clear it, and both
     * response callbacks in search() set it back to true, as search() does when it sends nothing.
     */
    private boolean isSearch = true;
    /**
     * Rebuilt on each search() that finds a network connection.
     */
    private String url;

    /**
     * @param contextSer
     * @return A new instance of fragment SearchResultFragment.
     */
    public static SearchResultFragment newInstance(Context contextSer) {
        // Stores the context before construction, since the framework needs the empty constructor
        // and the fragment reads the context only from this static field.
        context = contextSer;
        SearchResultFragment fragment = new SearchResultFragment();

        return fragment;
    }

    public SearchResultFragment() {
        // Required empty public constructor
    }


    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_result, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The host's bottom bar is hidden before any view is bound; context must be a
        // LoginActivity, otherwise the cast throws ClassCastException.
        super.onViewCreated(view, savedInstanceState);

        ((LoginActivity) context).setBottomShowOrHide(false);

        initView(view);

    }

    /**
     * Looks up every view from the inflated layout, attaches both adapters, then gives the keyword
     * field focus and binds the listeners, which rely on all of these views being found first.
     */
    private void initView(View view) {
        
        back_ll = (LinearLayout) view.findViewById(R.id.search_result_back_ll);
        sort_ll = (LinearLayout) view.findViewById(R.id.search_result_comprehensive_sort_ll);
        price_ll = (LinearLayout) view.findViewById(R.id.search_result_price_section_ll);
        mScrollView = (CustomScollView) view.findViewById(R.id.search_result_scrollview_tv);
        result_lv = (ListView) view.findViewById(R.id.search_result_lv);
        resultAdapter = new SearchResultGoodListAdapter();
        result_lv.setAdapter(resultAdapter);
        // The list sits inside a scroll view, so its height is set from its rows here and again
        // after each data load in analysisJSON; without that, only part of the list would be
        // visible.
        ListViewUtils.setListViewHeightBasedOnChildren(result_lv);
        key_et = (ContainsEmojiEditText) view.findViewById(R.id.search_result_key_et);
        
        mask = view.findViewById(R.id.search_result_mask);
        sortCondition_lv = (ListView)view.findViewById(R.id.search_result_sort_condition_lv);
        sortConditionAdapter = new SortConditionAdapter();
        sortCondition_lv.setAdapter(sortConditionAdapter);

        priceSection_rl = (RelativeLayout) view.findViewById(R.id.search_result_price_section_rl);
        sectionSure_tv = (TextView) view.findViewById(R.id.search_result_price_section_sure_tv);
        uBound_et = (ContainsEmojiEditText) view.findViewById(R.id.search_result_ubound_et);
        lBound_et = (ContainsEmojiEditText) view.findViewById(R.id.search_result_lbound_et);
        refresh_tv = (TextView) view.findViewById(R.id.search_result_refresh_tv);
        noData_tv = (TextView) view.findViewById(R.id.search_result_no_data_tv);

        // Focus goes to the keyword field so the soft keyboard opened in onResume types into it.
        key_et.requestFocus();
        bindListener();
    }

    /**
     * Wires the back button, the shared click listener, the sort-row picker, the keyboard search
     * action, both scroll-edge callbacks and result taps; each of them that loads data ends in
     * search() or sort().
     */
    private void bindListener() {

        back_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();   // 返回上一个界面
            }
        });
        // These four views share one listener, which tells them apart by view id.
        sort_ll.setOnClickListener(listener);
        price_ll.setOnClickListener(listener);
        mask.setOnClickListener(listener);
        sectionSure_tv.setOnClickListener(listener);

        /**
         * 条件选择ListView的点击事件
         */
        sortCondition_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Choosing the row that is already selected leaves the overlay open and sends
                // nothing.
                if (conditionIndex != position) {     // 如果所选择的条件和当前条件不同的话，进行调整
                    mask.setVisibility(View.GONE);
                    sortCondition_lv.setVisibility(View.GONE);
                    priceSection_rl.setVisibility(View.GONE);
                    conditionIndex = position;

                    // SortConditionAdapter inflates a fresh row on each getView, so redrawing
                    // removes the old highlight and colours only the row at the new
                    // conditionIndex.
                    sortConditionAdapter.notifyDataSetChanged();   // 调整界面显示，更改选中的按钮所对应的字体颜色

                    // sort() also resets the price bounds to "0", so a chosen sort drops any price
                    // range.
                    sort(position);
                }
            }
        });
        key_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL is the action sent when Enter is pressed rather than the keyboard's
                // search key, so both start a search.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                    if (!TextUtils.isEmpty(key_et.getText().toString())) {
                        // A new keyword starts a fresh query: page 1, an empty list, and default
                        // sort and price fields.
                        currentPage = 1;
                        searchResultList.clear();
                        resultAdapter.notifyDataSetChanged();
                        key = key_et.getText().toString().trim();
                        priceSort = "";
                        countSort = "";
                        uBound = "0";
                        lBound = "0";
                        search();
                    }
                }
                // Returning true consumes every editor action, including ones that start no
                // search.
                return true;
            }
        });
        mScrollView.setOnScrollTopListener(new CustomScollView.OnScrollTopListener() {
            @Override
            public void onScrollTop() {
                // A pull to the top is ignored while an earlier scroll-triggered request is still
                // pending.
                if(isSearch){
                    isSearch = false;
                    noData_tv.setVisibility(View.GONE);
                    currentPage = 1;
                    searchResultList.clear();
                    resultAdapter.notifyDataSetChanged();
                    // The refresh hint stays visible until analysisJSON hides it when the reply
                    // arrives.
                    refresh_tv.setVisibility(View.VISIBLE);
                    search();
                }
            }
        });

        mScrollView.setOnScrollBottomListener(new CustomScollView.OnScrollBottomListener() {
            @Override
            public void onScrollBottom() {
                refresh_tv.setVisibility(View.GONE);
                // With currentPage 2 and totalPage 3, page 3 is requested; once currentPage
                // reaches 3, the no-more text is shown instead.
                if(currentPage < totalPage){

                    // The next page is requested only when no request is pending.
                    if( isSearch ){
                        isSearch = false;
                        noData_tv.setText("正在加载...");
                        noData_tv.setVisibility(View.VISIBLE);
                        // The page is advanced before search() so the URL carries it; search() and
                        // its error listener step it back if the request is not sent or fails.
                        currentPage++;
                        search();
                    }
                }else{
                    noData_tv.setVisibility(View.VISIBLE);
                    noData_tv.setText("已无更多");
                }
            }
        });

        result_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 打开商品详细信息界面
                ProductDetailsFragment fragment = ProductDetailsFragment.newInstance(context, searchResultList.get(position));
                FragmentTransaction tran = getFragmentManager().beginTransaction();
                tran.setCustomAnimations(R.animator.slide_right_to_left_in, R.animator.slide_right_to_left_out,
                        R.animator.slide_left_to_right_in, R.animator.slide_left_to_right_out);
                // The detail screen replaces the content of main_fm and is added to the back
                // stack, so Back returns to these results.
                tran.replace(R.id.main_fm, fragment).addToBackStack("HomePageFragment").commit();
            }

        });
    }

    private View.OnClickListener listener = new View.OnClickListener(){

        @Override
        public void onClick(View v){

            // Each click re-reads the keyword, so confirming a price range searches whatever text
            // is currently typed, even if it was never submitted.
            key = key_et.getText().toString().trim();
            // The keyboard is hidden on any click so it does not cover the overlay or the results.
            InputMethodManager imm = (InputMethodManager)key_et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(key_et.getApplicationWindowToken(), 0);
            }
            switch (v.getId())
            {
                // Opens the sort list over the mask and closes the price panel, so only one panel
                // is visible at a time.
                case R.id.search_result_comprehensive_sort_ll:

                    mask.setVisibility(View.VISIBLE);
                    sortCondition_lv.setVisibility(View.VISIBLE);
                    priceSection_rl.setVisibility(View.GONE);
                    break;
                case R.id.search_result_price_section_ll:

                    mask.setVisibility(View.VISIBLE);
                    sortCondition_lv.setVisibility(View.GONE);
                    priceSection_rl.setVisibility(View.VISIBLE);
                    break;
                // Tapping the mask outside the panels closes both panels and the mask, without
                // searching.
                case R.id.search_result_mask:

                    mask.setVisibility(View.GONE);
                    sortCondition_lv.setVisibility(View.GONE);
                    priceSection_rl.setVisibility(View.GONE);
                    break;
                case R.id.search_result_price_section_sure_tv:

                    // The bounds are read into the fields before the empty check, so an empty box
                    // also leaves an empty field behind.
                    uBound = uBound_et.getText().toString().trim();
                    lBound = lBound_et.getText().toString().trim();
                    if(!TextUtils.isEmpty(uBound) && !TextUtils.isEmpty(lBound)){    // 上下界都不为空时
                        // parseInt accepts whole numbers only; input such as "9.9" throws
                        // NumberFormatException out of this handler. The search runs only when the
                        // upper bound is not less than the lower one: 100 and 50 searches, 50 and
                        // 100 shows the toast.
                        if(Integer.parseInt(uBound) >= Integer.parseInt(lBound)){    // 如果下界不大于上界
                            mask.setVisibility(View.GONE);
                            sortCondition_lv.setVisibility(View.GONE);
                            priceSection_rl.setVisibility(View.GONE);

                            searchResultList.clear();
                            resultAdapter.notifyDataSetChanged();
                            // A price search clears the sort fields but keeps the bounds just
                            // read.
                            priceSort = "";
                            countSort = "";
                            currentPage = 1;
                            search();
                        }else{
                            Toast.makeText(context, "下边界不得大于上边界！", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Shows five fixed labels whose positions match the cases of sort(int): overall, by sales, by
     * comment count, price high to low and price low to high.
     */
    private class SortConditionAdapter extends BaseAdapter{

        private String[] conditions = {"综合排序", "按销量", "按评论数", "价格由高到低", "价格由低到高"};

        @Override
        public int getCount() {
            return conditions.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the label; nothing in this class reads the item.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on each call, with convertView ignored, so each row starts
            // with the layout's default text colour.
            View view = View.inflate(context, R.layout.adapter_search_result_sort_condition, null);

            TextView name_tv = (TextView) view.findViewById(R.id.adapter_search_result_sort_condition_tv);
            name_tv.setText(conditions[position]);
            // The divider is hidden under the last row only.
            if(position == conditions.length - 1){
                view.findViewById(R.id.line_view).setVisibility(View.GONE);
            }else{
                view.findViewById(R.id.line_view).setVisibility(View.VISIBLE);
            }
            if(position == conditionIndex){
                name_tv.setTextColor(context.getResources().getColor(R.color.title_background_color));
            }

            return view;
        }
    }

    /**
     * Reads searchResultList directly, so every change to that list is followed by
     * notifyDataSetChanged.
     */
    private class SearchResultGoodListAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return searchResultList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            // Child views are looked up once per new row and kept in a ViewHolder tag, so recycled
            // rows skip the lookups.
            if(convertView == null){
                viewHolder = new ViewHolder();
                convertView = View.inflate(context, R.layout.adapter_search_result, null);
                viewHolder.thumbnail_iv = (ImageView)convertView.findViewById(R.id.adapter_search_result_good_thumbnail_iv);
                viewHolder.name_tv = (TextView)convertView.findViewById(R.id.adapter_search_result_good_name_tv);
                viewHolder.payNum_tv = (TextView)convertView.findViewById(R.id.adapter_search_result_pay_number_tv);
                viewHolder.price_tv = (TextView)convertView.findViewById(R.id.adapter_search_result_good_price_tv);
                viewHolder.lineView = convertView.findViewById(R.id.adapter_search_result_line_view);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder)convertView.getTag();
            }
            // The last row hides its divider by making it INVISIBLE, which keeps its space in the
            // row.
            if(position == searchResultList.size() - 1){
                viewHolder.lineView.setVisibility(View.INVISIBLE);
            }else{
                viewHolder.lineView.setVisibility(View.VISIBLE);
            }
            // The placeholder is set on every bind, so a recycled row does not keep the previous
            // good's picture while the cache is checked or a download runs.
            Bitmap bitmap = BitmapUtils.ReadNotScaleMap(context, R.drawable.good);
            viewHolder.thumbnail_iv.setImageBitmap(bitmap);
            // Only the first picture name is used; it is also the cache key that downloadPic
            // stores under.
            if(searchResultList.get(position).getComPic().isEmpty()){
                // analysisJSON can store an empty picture list; such a good keeps the placeholder.
            }else if(Constants.lruBitmapCache.getBitmap(searchResultList.get(position).getComPic().get(0)) != null){
                viewHolder.thumbnail_iv.setImageBitmap(Constants.lruBitmapCache.getBitmap(searchResultList.get(position).getComPic().get(0)));
            }else if(NetWorkUtil.isNetWorkConnected(context)){
                // With no network and no cached copy, the row keeps the placeholder.
                downloadPic(viewHolder.thumbnail_iv, searchResultList.get(position).getComPic().get(0));
            }
            viewHolder.name_tv.setText(searchResultList.get(position).getComName());
            viewHolder.payNum_tv.setText(String.valueOf(searchResultList.get(position).getCountclick()));
            // The price is shown after a yuan sign and a tab.
            viewHolder.price_tv.setText("￥\t" + searchResultList.get(position).getTruePrice());

            return convertView;
        }

        /**
         * Holds a row's child views, so getView can reuse a row without looking them up again.
         */
        class ViewHolder{
            ImageView thumbnail_iv;   // 商品缩略图
            TextView name_tv;         // 商品名称
            TextView payNum_tv;      // 商品成交单数
            TextView price_tv;
            View lineView;           // 分隔线
        }
    }

    /**
     * 数据进行排序
     * @param order   排序条件
     */
    private void sort(int order){

        // The keyword is re-read so a sort applies to the current text; every case below also puts
        // both bounds back to "0".
        key = key_et.getText().toString().trim();

        switch(order){
            case 0:     // 综合排序

                priceSort = "";
                countSort = "";
                uBound = "0";
                lBound = "0";
                break;
            case 1:     // 按销量

                priceSort = "";
                countSort = "asc";
                uBound = "0";
                lBound = "0";
                break;
            case 2:     // 按评论数

                priceSort = "";
                countSort = "";
                uBound = "0";
                lBound = "0";
                break;
            case 3:     // 价格由高到低

                priceSort = "desc";
                countSort = "";
                uBound = "0";
                lBound = "0";
                break;
            case 4:     // 价格由低到高

                priceSort = "asc";
                countSort = "";
                uBound = "0";
                lBound = "0";
                break;

        }
        // Any sort change restarts from page 1 with an empty list before the request is sent.
        currentPage = 1;
        searchResultList.clear();
        resultAdapter.notifyDataSetChanged();
        search();
    }

    /**
     * 搜索
     */
    private void search(){

        // With no connection nothing is sent, and isSearch is released so a later scroll can try
        // again.
        if( !NetWorkUtil.isNetWorkConnected(context) ){
            Toast.makeText(context, "无网络连接！", Toast.LENGTH_SHORT).show();
            // Only a bottom scroll asks for a page past 1; unsent, it is asked for again next time.
            isSearch = true;
            // A bottom scroll that had moved from page 2 to 3 is put back to 2, so the next bottom
            // scroll asks for page 3 again.
            if(currentPage > 1){
                currentPage--;
            }
        }else {
            // The base address comes from Constants; city, ctid and brand are sent as fixed
            // values.
            url = Constants.getInterface("selectBy");

            try {
                // Only the keyword is URL-encoded. For example, key "tea", priceSort "asc" and
                // page 2 give
                // ...?city=&ctid=0&topprice=0&downprice=0&brand=&comname=tea&isdesc=asc&countclick=&page=2.
                url = url +
                        "?city=&ctid=0&topprice="+uBound+"&downprice="+lBound+"&brand=&comname="+ URLEncoder.encode(key,"UTF-8")+"&isdesc="+priceSort+
                        "&countclick="+countSort+
                        "&page="+currentPage;
            } catch (UnsupportedEncodingException e) {
                // Java platforms are required to support UTF-8, so in practice this branch is not
                // reached.
                e.printStackTrace();
            }

            // GET with no body; both callbacks below set isSearch back to true.
            JSONStringRequest request = new JSONStringRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    // The reply is parsed before isSearch is released, so a scroll cannot start
                    // another load in the middle of the append.
                    analysisJSON(response);
                    isSearch = true;
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    isSearch = true;
                    // A page past 1 that failed is asked for again by the next bottom scroll.
                    if(currentPage > 1){
                        currentPage--;
                    }
                    // VolleyError.toString starts with the class name, so a TimeoutError contains
                    // "Timeout" and gets the connection message; any other error gets the server
                    // message.
                    if(error.toString().contains("Timeout")){
                        Toast.makeText(context, "请求失败，请检查您的网络连接！", Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(context, "服务器异常，请与管理员联系！", Toast.LENGTH_SHORT).show();
                    }

                }
            });
            try {
                // If NetManager throws, the exception is only printed and nothing is queued.
                NetManager.getNetInstance(context).addToRequestQueue(request);
            } catch (MyException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 解析返回的JSON数据
     * @param response
     */
    private void analysisJSON(JSONObject response){

        // The refresh hint from a top scroll is hidden as soon as any reply arrives.
        refresh_tv.setVisibility(View.GONE);
        try {
            // When success is false nothing is appended, but the adapter refresh at the end still
            // runs.
            boolean success = response.getBoolean("success");
            if(success){
                // Stores the server's page count, which the bottom-scroll check compares against.
                totalPage = response.getInt("page");

                Good good;
                JSONArray array = response.getJSONArray("list");
                if(array != null){
                    // An empty list on page 1 shows the no-such-goods text; an empty later page
                    // changes nothing on screen.
                    if(array.length() > 0){
                        noData_tv.setVisibility(View.GONE);
                        for(int i = 0; i < array.length(); i++){
                            JSONObject object = array.getJSONObject(i);
                            good = new Good();
                            good.setComId(object.getInt("comId"));
                            good.setStock(object.getInt("stock"));
                            good.setCountclick(object.getInt("countclick"));
                            good.setComName(object.getString("comName"));
                            good.setComDescribe(object.getString("comDescribe"));
                            // comPic holds JSON array text inside a string, so it is parsed a
                            // second time here.
                            JSONArray jsonArray = new JSONArray(object.getString("comPic"));
                            List<String> picList = new ArrayList<String>();
                            if(jsonArray != null && jsonArray.length() > 0){
                                for(int j = 0; j < jsonArray.length(); j++){
                                    picList.add(jsonArray.get(j).toString());
                                }
                            }
                            good.setComPic(picList);
                            good.setCity(object.getString("city"));
                            good.setIsHot(object.getBoolean("isHot"));
                            good.setIsTop(object.getBoolean("isTop"));
                            good.setIsGift(object.getBoolean("isGift"));
                            good.setBatch(object.getString("batch"));
                            good.setBrand(object.getString("brand"));
                            good.setComallname(object.getString("comallname"));
                            good.setPrompt(object.getBoolean("prompt"));
                            good.setInTime(object.getString("inTime"));
                            good.setInPrice(object.getDouble("inPrice"));
                            good.setOutPrice(object.getDouble("outPrice"));
                            good.setTruePrice(object.getDouble("truePrice"));
                            good.setDiscount(object.getDouble("discount"));
                            good.setComTypeId(object.getInt("comTypeId"));
                            good.setIsNew(object.getBoolean("isNew"));
                            // Results are appended, so pages build up until a new query clears the
                            // list; a missing key throws JSONException and stops the loop, and
                            // goods added before that point stay in the list.
                            searchResultList.add(good);
                        }

                    }else if(currentPage == 1){
                        noData_tv.setVisibility(View.VISIBLE);
                        noData_tv.setText("暂无此商品");
                    }
                }else{
                    if(currentPage == 1){
                        noData_tv.setVisibility(View.VISIBLE);
                        noData_tv.setText("暂无此商品");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs after success, failure and parse exceptions alike, so the list and its height
        // always match searchResultList.
        resultAdapter.notifyDataSetChanged();
        ListViewUtils.setListViewHeightBasedOnChildren(result_lv);
    }

    /**
     * 根据图片名下载商品图片
     * @param imageView      显示图片的ImageView
     * @param picName        图片名
     */
    private void downloadPic(final ImageView imageView, final String picName){

        // With no network a toast is shown and the ImageView keeps whatever picture it already
        // has.
        if(!NetWorkUtil.isNetWorkConnected(context)){
            Toast.makeText(context, "无网络连接！", Toast.LENGTH_SHORT).show();
        }else{
            String url = Constants.getInterface("getloadPic");
            // The picture name is appended to the query without encoding.
            url += "?picid="+ picName + "&type=com";
            // DownloadFileRequest passes the downloaded File to the listener, which decodes it
            // from disk.
            DownloadFileRequest request = new DownloadFileRequest(context,url, new Response.Listener<File>() {
                @Override
                public void onResponse(File response) {

                    Bitmap bitmap;
                    if(response != null){

                        bitmap = BitmapFactory.decodeFile(response.getAbsolutePath());
                        ViewGroup.LayoutParams params = imageView.getLayoutParams();
                        // Height comes from the layout params and width from the measured size, so
                        // the view's layout must give a fixed height and be measured before the
                        // reply arrives.
                        int height = params.height;
                        int width = imageView.getMeasuredWidth();
                        Matrix matrix = new Matrix();
                        float scale;
                        // A portrait bitmap is scaled to the view's height and any other to its
                        // width; for example a 400x800 bitmap with height 200 gets scale 0.25 and
                        // becomes 100x200.
                        if (bitmap.getHeight() > bitmap.getWidth()) {
                            scale = (float) height   / bitmap.getHeight();
                        } else {
                            scale = (float) width   / bitmap.getWidth();
                        }
                        matrix.postScale(scale, scale);
                        int pWidth = bitmap.getWidth();
                        int pHeight = bitmap.getHeight();
                        Bitmap resultBit = Bitmap.createBitmap(bitmap, 0, 0, pWidth,
                                pHeight, matrix, true);
                        // The scaled bitmap is cached under picName, the key getView checks before
                        // downloading again.
                        Constants.lruBitmapCache.putBitmap(picName, resultBit);
                        imageView.setImageBitmap(resultBit);
                    }else{
                        // A null file or a request error falls back to the placeholder image.
                        bitmap = BitmapUtils.ReadNotScaleMap(context, R.drawable.good);
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    Bitmap bitmap = BitmapUtils.ReadNotScaleMap(context, R.drawable.good);
                    imageView.setImageBitmap(bitmap);
                }
            });

            try {
                NetManager.getNetInstance(context).addToRequestQueue(request);
            } catch (MyException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Opens the keyboard for the keyword field each time the fragment resumes, including on return
     * from the detail screen.
     */
    @Override
    public void onResume(){
        super.onResume();

        /**
         *  自动弹出输入法
         */
        InputMethodManager imm = (InputMethodManager)key_et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.showSoftInput(key_et, 0);
        }
    }

    /**
     * Hides the keyboard when the fragment pauses, so it does not stay open over the next screen.
     */
    @Override
    public void onPause(){
        super.onPause();

        InputMethodManager imm = (InputMethodManager)key_et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(key_et.getApplicationWindowToken() , 0);
        }
    }

}
