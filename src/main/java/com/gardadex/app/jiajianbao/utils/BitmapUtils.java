/*
 * Decodes a resource image at the pixel size of its file, with no density scaling, as a 16-bit
 * bitmap.
 */
package com.gardadex.app.jiajianbao.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * 图片工具
 */
public class BitmapUtils {

    /**
     * 读取资源图片，不按屏幕密度缩放（按文件原尺寸解码）
     * @param context 上下文
     * @param resId   图片资源ID
     * @return 图片；资源不是位图时返回null
     */
    public static Bitmap ReadNotScaleMap(Context context, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 takes 2 bytes per pixel, half of ARGB_8888, and keeps no alpha, so transparent
        // areas are lost.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // Without scaling, a 100×100 image from any density folder decodes at 100×100.
        options.inScaled = false;
        InputStream is = context.getResources().openRawResource(resId);
        try {
            return BitmapFactory.decodeStream(is, null, options);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
