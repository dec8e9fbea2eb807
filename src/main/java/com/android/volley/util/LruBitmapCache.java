/*
 * Adapts Android's LruCache to Volley's ImageLoader.ImageCache, so the image loader stores and
 * reads decoded bitmaps by URL key in one size-bounded map.
 */
package com.android.volley.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * 内存图片缓存，按图片占用的字节数淘汰最久未用的图片
 */
public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    /**
     * @param maxBytes 缓存可占用的最大字节数
     */
    public LruBitmapCache(int maxBytes) {
        super(maxBytes);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // With this override the constructor limit is a byte budget. Without it, each entry would
        // count as one unit.
        return value.getByteCount();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
