package com.android.volley.util;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * GET下载文件：响应内容保存到应用缓存目录下的文件中，成功回调得到该文件；
 * 响应内容为空时回调得到null。
 */
public class DownloadFileRequest extends Request<File> {

    private final Response.Listener<File> listener;
    private final File dir;

    /**
     * @param context       上下文，用于取得缓存目录
     * @param url           下载地址
     * @param listener      成功回调，参数为保存好的文件
     * @param errorListener 失败回调
     */
    public DownloadFileRequest(Context context, String url,
                               Response.Listener<File> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
        this.dir = new File(context.getCacheDir(), "download");
    }

    @Override
    protected Response<File> parseNetworkResponse(NetworkResponse response) {
        if (response.data == null || response.data.length == 0) {
            return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
        }
        // The file name comes from the URL, so each picture has its own file. The bytes go to a
        // temporary file first and are renamed at the end, so no reader sees a half-written file.
        File file = new File(dir, fileName(getUrl()));
        File temp = new File(dir, file.getName() + "." + Thread.currentThread().getId() + ".tmp");
        try {
            if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
                throw new IOException("cannot create " + dir);
            }
            FileOutputStream out = new FileOutputStream(temp);
            try {
                out.write(response.data);
            } finally {
                out.close();
            }
            if (!temp.renameTo(file)) {
                throw new IOException("cannot rename " + temp + " to " + file);
            }
            return Response.success(file, HttpHeaderParser.parseCacheHeaders(response));
        } catch (IOException e) {
            temp.delete();
            return Response.error(new VolleyError(e));
        }
    }

    @Override
    protected void deliverResponse(File response) {
        listener.onResponse(response);
    }

    /**
     * The part of the URL after the last '/', with every character other than letters, digits,
     * '.', '-' and '_' replaced by '_'. Long names are replaced by a hash.
     */
    private static String fileName(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0 || name.length() > 120) {
            name = "file_" + Integer.toHexString(url.hashCode());
        }
        return name;
    }
}
