package com.android.volley.util;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 网络请求管理：整个应用共用一个请求队列和一个图片加载器。
 * <p>
 * 用法：NetManager.getNetInstance(context).addToRequestQueue(request);
 * 请求以传入的context为tag，界面销毁时（onDestroyView）用
 * NetManager.getNetInstance(context).getRequestQueue().cancelAll(context) 取消。
 * <p>
 * All screens pass the same activity as context, and a replacing fragment sends its first
 * requests before the replaced one reaches onDestroyView. So cancelAll(context) cancels only the
 * requests with that tag that were added before the newest fragment of the activity was created:
 * the screen going away loses its pending replies, the screen coming in keeps its own.
 */
public class NetManager {

    private static NetManager netManager;

    private final Context appContext;
    /** The context of the latest getNetInstance call; requests added through it carry it as tag. */
    private Context context;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    /** How many fragments have been created in the activities seen so far. */
    private int fragmentCount = 0;
    /** The fragmentCount at the time each pending request was added. */
    private final Map<Request<?>, Integer> addedAt = new WeakHashMap<Request<?>, Integer>();
    private final Map<Activity, Boolean> watched = new WeakHashMap<Activity, Boolean>();

    private NetManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * 获取实例。队列属于应用：应用（Application）变了才重新建队列。
     * @param context 上下文，同时作为之后加入的请求的tag
     */
    public static synchronized NetManager getNetInstance(Context context) {
        if (netManager == null || netManager.appContext != context.getApplicationContext()) {
            if (netManager != null && netManager.requestQueue != null) {
                netManager.requestQueue.stop();
            }
            netManager = new NetManager(context);
        }
        netManager.context = context;
        netManager.watch(context);
        return netManager;
    }

    /**
     * Counts the fragments this activity creates (once per activity).
     */
    private void watch(Context context) {
        if (context instanceof Activity && !watched.containsKey(context)) {
            watched.put((Activity) context, Boolean.TRUE);
            ((Activity) context).getFragmentManager().registerFragmentLifecycleCallbacks(
                    new FragmentManager.FragmentLifecycleCallbacks() {
                        @Override
                        public void onFragmentPreCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                            fragmentCount++;
                        }
                    }, true);
        }
    }

    /**
     * 获取请求队列（第一次调用时创建并启动；磁盘缓存在应用缓存目录的volley下）
     */
    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = new RequestQueue(new DiskBasedCache(new File(appContext.getCacheDir(), "volley")),
                    new BasicNetwork(new HurlStack())) {
                @Override
                public void cancelAll(final Object tag) {
                    final int current = fragmentCount;
                    cancelAll(new RequestFilter() {
                        @Override
                        public boolean apply(Request<?> request) {
                            Integer count = addedAt.get(request);
                            return request.getTag() == tag && (count == null || count < current);
                        }
                    });
                }
            };
            requestQueue.start();
        }
        return requestQueue;
    }

    /**
     * 加入请求队列，tag为取得本实例时传入的context
     * @throws MyException 请求队列无法创建时
     */
    public <T> void addToRequestQueue(Request<T> request) throws MyException {
        RequestQueue queue;
        try {
            queue = getRequestQueue();
        } catch (RuntimeException e) {
            throw new MyException("请求队列不可用", e);
        }
        request.setTag(context);
        addedAt.put(request, fragmentCount);
        queue.add(request);
    }

    /**
     * 获取图片加载器（内存缓存为应用可用内存的1/8）
     */
    public synchronized ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(getRequestQueue(),
                    new LruBitmapCache((int) (Runtime.getRuntime().maxMemory() / 8)));
        }
        return imageLoader;
    }
}
