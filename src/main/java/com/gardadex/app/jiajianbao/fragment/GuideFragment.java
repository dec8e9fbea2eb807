/*
 * Shows a full-screen dialog with a swipeable pager of guide images, one page per entry in
 * guideImages, where the button on the last page closes the dialog. newInstance stores the context
 * in a static field, onCreate sets the theme, and onViewCreated uses that context to build every
 * page before it hands them to the inner adapter. The adapter does not create pages: it adds and
 * removes the prebuilt views by position. newInstance must therefore run before the view is
 * created.
 */
package com.gardadex.app.jiajianbao.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.gardadex.app.jiajianbao.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 简介：引导页
 * <p>
 * 全屏显示几张引导图片，最后一张上的“立即体验”按钮关闭引导页。
 */
public class GuideFragment extends DialogFragment {
    private static GuideFragment fragment;
    /**
     * Set only by newInstance, and initView inflates each page with it.
     */
    private static Context context;
    private ViewPager guide_vp;
    /**
     * 引导图片，顺序即页面顺序
     */
    private int[] guideImages = {R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3};
    /**
     * Holds the prebuilt pages in the same order as guideImages, and the adapter reads them by
     * position.
     */
    private List<View> guideViews = new ArrayList<View>();

    /**
     * ctx is kept in a static field shared by every instance, so the last call decides the context
     * used to build the pages.
     */
    public static GuideFragment newInstance(Context ctx) {
        context = ctx;
        fragment = new GuideFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 全屏、无标题的样式，引导页盖住整个界面
        setStyle(DialogFragment.STYLE_NORMAL, R.style.GuideTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_guide, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    private void initView(View view) {
        guide_vp = (ViewPager) view.findViewById(R.id.guide_vp);

        // Cleared first so that a second onViewCreated does not append another set of pages, which
        // would double getCount from 3 to 6.
        guideViews.clear();
        for (int i = 0; i < guideImages.length; i++) {
            // Inflated with no parent because the page is only attached when instantiateItem adds
            // it to the pager.
            View page = ViewGroup.inflate(context, R.layout.adapter_guide, null);
            ImageView guide_iv = (ImageView) page.findViewById(R.id.adapter_guide_iv);
            guide_iv.setImageResource(guideImages[i]);
            // Only the last page shows the button that closes the guide.
            if (i == guideImages.length - 1) {
                Button start_btn = (Button) page.findViewById(R.id.adapter_guide_start_btn);
                start_btn.setVisibility(View.VISIBLE);
                start_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }
            guideViews.add(page);
        }

        // Set after the list is filled, so the pager sees all three pages on its first count.
        guide_vp.setAdapter(new GuidePagerAdapter());
    }

    /**
     * ViewPager适配器，每页就是guideViews里的一个View
     */
    private class GuidePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return guideViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The key returned by instantiateItem is the page view itself, so identity comparison
            // matches a page to its key.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view and keeps it in guideViews, so swiping back re-adds the same
            // page without rebuilding it.
            container.removeView(guideViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same view object is both added and returned as the key, which isViewFromObject
            // relies on.
            container.addView(guideViews.get(position));
            return guideViews.get(position);
        }
    }
}
