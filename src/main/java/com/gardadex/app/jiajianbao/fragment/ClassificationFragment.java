/*
 * Shows a product browser with a category list on one side and a paged grid of goods on the other,
 * all filled from server requests. Choosing a category, scrolling to the bottom and scrolling to
 * the top each lead to getRecommendGood (index 0) or getAllGood (other indexes). Both of these
 * pass the reply to analysisJSON, which appends goods to goodList and redraws the grid. The fields
 * clickWhick, currentPage, totalPage and isRefresh are shared by these paths: clickWhick picks the
 * request, currentPage and totalPage drive paging, and isRefresh stops a second pull-to-refresh
 * until a goods reply or error arrives. The static context must be set through newInstance before
 * the fragment is built, because the image loader field and every request read it.
 */
package com.gardadex.app.jiajianbao.fragment;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.util.DownloadFileRequest;
import com.android.volley.util.JSONStringRequest;
import com.android.volley.util.MyException;
import com.android.volley.util.NetManager;
import com.android.volley.util.NetWorkUtil;
import com.gardadex.app.jiajianbao.Constant.Classification;
import com.gardadex.app.jiajianbao.Constant.Constants;
import com.gardadex.app.jiajianbao.Constant.Good;
import com.gardadex.app.jiajianbao.LoginActivity;
import com.gardadex.app.jiajianbao.R;
import com.gardadex.app.jiajianbao.utils.BitmapUtils;
import com.gardadex.app.jiajianbao.view.CustomScollView;
import com.gardadex.app.jiajianbao.view.MyGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分类fragment
 *
 */
public class ClassificationFragment extends Fragment {

    /**
     * Static, so every instance shares it. It is assigned in newInstance before the constructor
     * runs, which matters because the mImageLoader initializer reads it during construction.
     */
    private static Context context;
    private ListView classification_lv;
    /**
     * Categories shown in the left list. Index 0 is a local entry with only a name; the rest
     * follow the server's order. getClassification rebuilds it.
     */
    private List<Classification> classify = new ArrayList<>();
    private ClassificationAdapter classificationAdapter;
    /**
     * Goods shown in the grid, accumulated across pages. It is cleared whenever paging restarts at
     * page 1: on view creation, on a category change and on pull-to-refresh.
     */
    private List<Good> goodList = new ArrayList<>();
    private MyGridView content_gv;
    private GoodAdapter goodAdapter;
    private RelativeLayout searchKey_rl;
    /**
     * Index into classify of the selected row. 0 means the recommended list. ClassificationAdapter
     * also reads it to colour the highlighted row.
     */
    private int clickWhick = 0;
    private Classification selectedClassification;
    private CustomScollView content_sv;
    /**
     * 1-based page number sent with each goods request. totalPage holds the server's "page" value
     * from analysisJSON and stays 0 until the first successful reply.
     */
    private int currentPage = 1;
    private int totalPage = 0;
    private TextView refresh_tv;
    private TextView noData_tv;
    private ImageLoader mImageLoader = NetManager.getNetInstance(context).getImageLoader();
    /**
     * True while a pull-to-refresh may start. onScrollTop clears it, and every goods success or
     * error handler sets it back. This stops repeated top events before a reply from clearing the
     * list and sending duplicate requests.
     */
    private boolean isRefresh = true;

    /**
     * Stores c before constructing, since the field initializers need it. onViewCreated later
     * casts this context to LoginActivity, so it must be that activity.
     */
    public static ClassificationFragment newInstance(Context c) {
        context = c;
        ClassificationFragment fragment = new ClassificationFragment();
        return fragment;
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // A non-zero nextAnim means the transaction supplied an animator resource. Only then is
        // the end listener attached; a zero value falls back to the default and never touches
        // Constants.enterFinish.
        if (nextAnim != 0) {
            Animator animator = AnimatorInflater.loadAnimator(context, nextAnim);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                // compareAndSet(false, true) changes the shared flag only when it is false, so
                // later animation ends leave it true.
                @Override
                public void onAnimationEnd(Animator animation) {
                    //判斷動畫播放完畢。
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_classification, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((LoginActivity) context).setBottomShowOrHide(true);
        clickWhick = 0;
        initView(view);
        // With no network only a toast appears. The new adapters still show whatever classify and
        // goodList already held, and nothing is requested.
        if (!NetWorkUtil.isNetWorkConnected(context)) {
            Toast.makeText(context, "无网络连接！", Toast.LENGTH_SHORT).show();
        } else {
            // Clearing first keeps a rebuilt view from appending the fetched page onto old goods.
            // The category and goods requests then run independently of each other.
            goodList.clear();
            goodAdapter.notifyDataSetChanged();
            getClassification();
            getRecommendGood();
        }
    }

    /**
     * goodAdapter must be created here before bindListener runs and before onViewCreated calls
     * notifyDataSetChanged on it.
     */
    private void initView(View view) {
        searchKey_rl = (RelativeLayout) view.findViewById(R.id.classification_search_good_name_rl);
        classification_lv = (ListView) view.findViewById(R.id.classification_menu_lv);
        classificationAdapter = new ClassificationAdapter();
        classification_lv.setAdapter(classificationAdapter);
        classification_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the row that is already selected does nothing, so it never reloads the
                // same list.
                if (clickWhick != position) {
                    clickWhick = position;
                    // selectedClassification supplies the ctid for getAllGood. Entry 0 has no
                    // comTypeId set, which is why position 0 calls getRecommendGood instead.
                    selectedClassification = classify.get(position);
                    ((ClassificationAdapter) classification_lv.getAdapter()).notifyDataSetChanged();
                    goodList.clear();
                    goodAdapter.notifyDataSetChanged();
                    noData_tv.setVisibility(View.GONE);
                    // Paging restarts at 1. totalPage keeps its old value until the new reply
                    // replaces it.
                    currentPage = 1;
                    if (position == 0) {
                        getRecommendGood();
                    } else {
                        getAllGood();
                    }
                }
            }
        });
        // This scroll container raises the top and bottom events that bindListener turns into
        // refresh and paging.
        content_sv = (CustomScollView) view.findViewById(R.id.classification_content_sv);
        refresh_tv = (TextView) view.findViewById(R.id.classification_content_refresh_tv);
        noData_tv = (TextView) view.findViewById(R.id.classification_content_no_data_tv);
        content_gv = (MyGridView) view.findViewById(R.id.classification_content_gv);
        goodAdapter = new GoodAdapter();
        content_gv.setAdapter(goodAdapter);
        bindListener();
    }

    private void bindListener() {
        content_sv.setOnScrollBottomListener(new CustomScollView.OnScrollBottomListener() {
            @Override
            public void onScrollBottom() {
                refresh_tv.setVisibility(View.GONE);
                // Loads the next page only while the server reported more. Example: with totalPage
                // 3 and currentPage 1, a bottom event requests page 2, and the next requests page
                // 3. At page 3 the else branch shows the end message.
                if (currentPage < totalPage) {
                    noData_tv.setText("正在加载...");
                    noData_tv.setVisibility(View.VISIBLE);
                    currentPage++;
                    if (clickWhick == 0) {
                        getRecommendGood();
                    } else {
                        getAllGood();
                    }
                } else {
                    // When the list started and ended on page 1, no end message is shown, so a
                    // single-page list has nothing beneath it.
                    if (currentPage != 1) {
                        noData_tv.setVisibility(View.VISIBLE);
                        noData_tv.setText("已无更多");
                    }
                }
            }
        });
        content_sv.setOnScrollTopListener(new CustomScollView.OnScrollTopListener() {
            @Override
            public void onScrollTop() {
                // Pull-to-refresh reloads page 1 of the current selection and shows refresh_tv.
                // analysisJSON or an error handler hides it again.
                if (isRefresh) {
                    isRefresh = false;
                    noData_tv.setVisibility(View.GONE);
                    currentPage = 1;
                    goodList.clear();
                    goodAdapter.notifyDataSetChanged();
                    refresh_tv.setVisibility(View.VISIBLE);

                    if (clickWhick == 0) {
                        getRecommendGood();
                    } else {
                        getAllGood();
                    }
                }
            }
        });
        // Opens the search screen in main_fm. The back-stack entry makes Back return here, and the
        // four animators are enter, exit, pop-enter and pop-exit.
        searchKey_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchResultFragment fragment = SearchResultFragment.newInstance(context);
                FragmentTransaction tran = getFragmentManager().beginTransaction();
                tran.setCustomAnimations(R.animator.slide_right_to_left_in, R.animator.slide_right_to_left_out,
                        R.animator.slide_left_to_right_in, R.animator.slide_left_to_right_out);
                tran.replace(R.id.main_fm, fragment).addToBackStack("ClassificationFragment").commit();
            }
        });
        // The tapped position indexes goodList directly, which relies on grid rows matching
        // goodList order one to one.
        content_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ProductDetailsFragment fragment = ProductDetailsFragment.newInstance(context, goodList.get(position));
                FragmentTransaction tran = getFragmentManager().beginTransaction();
                tran.setCustomAnimations(R.animator.slide_right_to_left_in, R.animator.slide_right_to_left_out,
                        R.animator.slide_left_to_right_in, R.animator.slide_left_to_right_out);
                tran.replace(R.id.main_fm, fragment).addToBackStack("ClassificationFragment").commit();
            }
        });
    }

    /**
     * 获取分类
     */
    private void getClassification() {
        // Clearing and redrawing before the request removes stale categories at once. On success,
        // one local entry is added first, then one Classification per array element. Example: a
        // list of 3 gives classify size 4, with positions 1 to 3 holding array elements 0 to 2.
        classify.clear();
        classificationAdapter.notifyDataSetChanged();
        String url = Constants.getInterface("selectAllFComtypes");
        JSONStringRequest request = new JSONStringRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getBoolean("success")) {
                        JSONArray array = response.getJSONArray("list");
                        // If success is false or the list is empty, classify stays empty and the
                        // menu shows no rows.
                        if (array != null && array.length() > 0) {
                            Classification c = new Classification();
                            c.setComTypeName("热门推荐");
                            classify.add(c);
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                Classification classification = new Classification();
                                classification.setComTypeId(object.getInt("comTypeId"));
                                classification.setComTypeName(object.getString("comTypeName"));
                                classification.setComTypeCon(object.getString("comTypeCon"));
                                classify.add(classification);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A JSONException partway through the loop leaves the entries already added.
                    // The notify below still runs, so those entries are shown.
                    e.printStackTrace();
                }
                classificationAdapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The message is chosen by looking for "Timeout" in the error's string form. A
                // timeout gets the check-your-network text; anything else gets the server-error
                // text.
                if (volleyError.toString().contains("Timeout")) {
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

    /**
     * 获取推荐商品
     */
    private void getRecommendGood() {
        // The recommended list is requested with an empty city and the current page. Both handlers
        // below reset isRefresh.
        String url = Constants.getInterface("selectTop");
        try {
            url = url + "?city=&page=" + currentPage;
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONStringRequest request = new JSONStringRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                isRefresh = true;
                analysisJSON(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On failure, noData_tv is shown with whatever text it last held, and the refresh
                // indicator is hidden.
                isRefresh = true;
                noData_tv.setVisibility(View.VISIBLE);
                refresh_tv.setVisibility(View.GONE);
            }
        });
        try {
            NetManager.getNetInstance(context).addToRequestQueue(request);
        } catch (MyException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取所有商品
     */
    private void getAllGood() {
        // The category list is filtered by the selected category's id. Price bounds are 0 and the
        // other filters are empty.
        String url = Constants.getInterface("selectBy");
        try {
            // selectedClassification is set by the category click handler, the only path that
            // makes clickWhick non-zero.
            url = url + "?city=&ctid=" + selectedClassification.getComTypeId() + "&topprice=0&downprice=0&brand=&comname=&isdesc=&countclick=&page=" + currentPage;
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONStringRequest request = new JSONStringRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                isRefresh = true;
                analysisJSON(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                isRefresh = true;
                noData_tv.setVisibility(View.VISIBLE);
                refresh_tv.setVisibility(View.GONE);
            }
        });
        try {
            NetManager.getNetInstance(context).addToRequestQueue(request);
        } catch (MyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared parser for both goods endpoints. Each field is read with a strict getter, so a
     * missing or mistyped field throws JSONException and ends the loop. Goods parsed before that
     * point stay in goodList, and the final notify still shows them.
     */
    private void analysisJSON(JSONObject response) {
        refresh_tv.setVisibility(View.GONE);
        try {
            if (response.getBoolean("success")) {
                // The server's "page" value is taken as the total page count that bindListener
                // compares against.
                totalPage = response.getInt("page");
                JSONArray array = response.getJSONArray("list");
                if (array != null) {
                    if (array.length() > 0) {
                        noData_tv.setVisibility(View.GONE);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            Good good = new Good();
                            good.setComId(object.getInt("comId"));
                            good.setStock(object.getInt("stock"));
                            good.setCountclick(object.getInt("countclick"));
                            good.setComName(object.getString("comName"));
                            good.setComDescribe(object.getString("comDescribe"));
                            // comPic arrives as a string that itself holds a JSON array, so it is
                            // read as text and parsed again. Each element becomes a String; for
                            // example, a two-element array gives a picList of size 2.
                            JSONArray jsonArray = new JSONArray(object.getString("comPic"));
                            List<String> picList = new ArrayList<>();
                            if (jsonArray != null && jsonArray.length() > 0) {
                                for (int j = 0; j < jsonArray.length(); j++) {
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
                            goodList.add(good);
                        }
                    } else {
                        // The empty message appears only for page 1. An empty later page leaves
                        // the existing goods and message as they are.
                        if (currentPage == 1) {
                            noData_tv.setVisibility(View.VISIBLE);
                            noData_tv.setText("暂无此商品");
                        }
                    }
                } else {
                    if (currentPage == 1) {
                        noData_tv.setVisibility(View.VISIBLE);
                        noData_tv.setText("暂无此商品");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        goodAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Constants.isMainPage is true exactly while this fragment is resumed and false once it
        // pauses.
        Constants.isMainPage = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        Constants.isMainPage = false;
    }

    /**
     * 下载图片
     */
    private void downloadPic(final ImageView imageView, final String picName) {
        if (!NetWorkUtil.isNetWorkConnected(context)) {
            Toast.makeText(context, "无网络连接！", Toast.LENGTH_SHORT).show();
        } else {
            String url = Constants.getInterface("getloadPic") + "?picid=" + picName + "&type=com";
            DownloadFileRequest request = new DownloadFileRequest(context, url, new Response.Listener<File>() {
                @Override
                public void onResponse(File response) {
                    Log.i("AAAA", "缩略图 response     " + response);
                    if (response != null) {
                        Bitmap bitmap = BitmapFactory.decodeFile(response.getAbsolutePath());
                        ViewGroup.LayoutParams params = imageView.getLayoutParams();
                        int height = params.height;
                        // Bitmap.createScaledBitmap requires both sizes to be positive, so the
                        // view must already be measured and have a positive layout height.
                        int width = imageView.getMeasuredWidth();
                        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                        Constants.lruBitmapCache.putBitmap(picName, bitmap);
                        imageView.setImageBitmap(bitmap);
                    } else {
                        Bitmap bitmap = BitmapUtils.ReadNotScaleMap(context, R.drawable.good);
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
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

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the requests in the shared queue whose tag equals this context once the view is
        // gone.
        NetManager.getNetInstance(context).getRequestQueue().cancelAll(context);
    }

    /**
     * Binds classify to the left list. getItem returns the position rather than the entry, so
     * callers read classify themselves.
     */
    private class ClassificationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return classify.size();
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
            TextView content;
            // A new row stores its TextView as the tag, so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.adapter_classification, null);
                content = (TextView) convertView.findViewById(R.id.adapter_classification_name_tv);
                convertView.setTag(content);
            } else {
                content = (TextView) convertView.getTag();
            }
            // Only the row at clickWhick gets the highlight colour. Every other row is reset,
            // because recycled views may still carry the old colour.
            if (position == clickWhick) {
                content.setTextColor(Color.parseColor("#64c8ff"));
            } else {
                content.setTextColor(Color.parseColor("#646464"));
            }
            content.setText(classify.get(position).getComTypeName());
            return convertView;
        }
    }

    /**
     * Binds goodList to the grid. Each row shows a thumbnail and the good's name, and getItem
     * again returns only the position.
     */
    private class GoodAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return goodList.size();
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
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(context, R.layout.adapter_classification_good_list, null);
                holder.thumbnail_iv = (NetworkImageView) convertView.findViewById(R.id.adapter_classification_good_list_good_iv);
                holder.goodName_tv = (TextView) convertView.findViewById(R.id.adapter_classification_good_list_good_name_tv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The thumbnail uses the first picture of the good, from the same endpoint and type as
            // downloadPic. A good without pictures asks for none and shows no earlier picture.
            String url = goodList.get(position).getComPic().isEmpty() ? null : Constants.getInterface("getloadPic") + "?picid=" + goodList.get(position).getComPic().get(0) + "&type=com";
            // ImageLoader.getImageListener uses white both while loading and on error for this
            // view.
            if (url != null) mImageLoader.get(url, ImageLoader.getImageListener(holder.thumbnail_iv, android.R.color.white, android.R.color.white));
            holder.thumbnail_iv.setImageUrl(url, mImageLoader);
            holder.goodName_tv.setText(goodList.get(position).getComName());
            return convertView;
        }

        /**
         * Stored as the row's tag so recycled rows reuse the found views.
         */
        class ViewHolder {
            NetworkImageView thumbnail_iv;
            TextView goodName_tv;
        }
    }
}
