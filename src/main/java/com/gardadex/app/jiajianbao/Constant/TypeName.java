/*
 * Reads the channel name from the application's manifest meta-data and falls back to an empty
 * string when the data is missing.
 */
package com.gardadex.app.jiajianbao.Constant;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 渠道名
 */
public class TypeName {

    /**
     * 读取 AndroidManifest.xml 中 application 的 meta-data "UMENG_CHANNEL"
     * @param context 上下文
     * @return 渠道名，读取不到时返回 ""
     */
    public static String getChannelName(Context context) {
        String channelName = "";
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                // get() reads the value whatever its type. This matters because a numeric
                // meta-data value is stored as an Integer, and toString then turns it into text.
                Object value = info.metaData.get("UMENG_CHANNEL");
                if (value != null) {
                    channelName = value.toString();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // When the package is not found, only the trace is logged and the empty default is
            // still returned.
            e.printStackTrace();
        }
        return channelName;
    }
}
