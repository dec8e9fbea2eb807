/*
 * A WebView with a default WebViewClient installed, so links followed from the page load inside
 * this view.
 */
package com.gardadex.app.jiajianbao.view.productdetails;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 商品图文详情页的WebView，页面内的链接也在本视图中打开
 */
public class YsnowWebView extends WebView {

    public YsnowWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebViewClient(new WebViewClient());
    }
}
