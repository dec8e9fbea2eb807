/*
 * Loads pictures into an ImageView through Volley's ImageLoader from the getloadPic endpoint.
 * getPic builds the request URL from a picture id and type, and getFirstPic picks the first id
 * from a list.
 */
package com.gardadex.app.jiajianbao.utils;

import android.content.Context;
import android.widget.ImageView;

import java.util.List;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.util.NetManager;
import com.gardadex.app.jiajianbao.Constant.Constants;

public class PicUtil {
	
	public static void getPic(Context context, ImageView iv, String picName, String type, int defaultPic) {
		// For example, picName "a1" and type "t" give the base URL plus "?picid=a1&type=t"; values
		// are appended without URL encoding.
		String url = Constants.getInterface("getloadPic") + "?picid=" + picName + "&type=" + type;
		ImageLoader mImageLoader = NetManager.getNetInstance(context).getImageLoader();
		// defaultPic is shown both while loading and on error.
		mImageLoader.get(url, ImageLoader.getImageListener(iv, defaultPic, defaultPic));
	}

	/** Loads the first of pics; a good without pictures shows defaultPic and asks for none. */
	public static void getFirstPic(Context context, ImageView iv, List<String> pics, String type, int defaultPic) {
		// pics must be non-null; only emptiness is checked.
		if (pics.isEmpty()) {
			iv.setImageResource(defaultPic);
		} else {
			getPic(context, iv, pics.get(0), type, defaultPic);
		}
	}
	
}
