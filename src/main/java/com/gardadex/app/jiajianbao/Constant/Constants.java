package com.gardadex.app.jiajianbao.Constant;

import com.android.volley.util.LruBitmapCache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 全局常量与全局状态
 */
public class Constants {

    /**
     * Base address of the shop server; every interface name is appended to it. It is a setting,
     * not a constant, so a test or the start command can point the app at another server.
     */
    public static String baseUrl = "http://127.0.0.1:8080/shop/";

    /**
     * Bitmap cache shared by all screens, keyed by picture id. LoginActivity replaces it in
     * onCreate.
     */
    public static LruBitmapCache lruBitmapCache = new LruBitmapCache(8 * 1024 * 1024);

    /** 城市列表（res/raw/city.xml） */
    public static List<String> cities = new ArrayList<String>();

    /** 首页当前城市，"——" 表示尚未定位 */
    public static String city = "——";

    /** 新增/修改地址时选择的城市 */
    public static String addressSelectCity = "";

    /** 当前是否处于一级页面（返回键退出程序而不是弹栈） */
    public static boolean isMainPage = true;

    /** 页面切换动画是否已播放完毕 */
    public static AtomicBoolean enterFinish = new AtomicBoolean(false);

    /** 确认订单时是否为修改地址 */
    public static boolean isModifyAddress = false;

    /**
     * 获取接口地址
     * @param name 接口名
     * @return 服务器地址 + 接口名
     */
    public static String getInterface(String name) {
        return baseUrl + name;
    }
}
