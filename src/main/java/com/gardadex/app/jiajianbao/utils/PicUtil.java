package com.gardadex.app.jiajianbao.utils;

import android.content.Context;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.util.NetManager;
import com.gardadex.app.jiajianbao.Constant.Constants;

public class PicUtil {
	
	public static void getPic(Context context, ImageView iv, String picName, String type, int defaultPic) {
		// picName and type are added to the URL unencoded.
		String url = Constants.getInterface("getloadPic") + "?picid=" + picName + "&type=" + type;
		ImageLoader mImageLoader = NetManager.getNetInstance(context).getImageLoader();
		// defaultPic is shown both while loading and on error.
		mImageLoader.get(url, ImageLoader.getImageListener(iv, defaultPic, defaultPic));
	}
	
}
