/*
 * Sends the given method, URL and optional JSON string body, and turns the reply bytes into a
 * JSONObject for the success listener. Both a decoding failure and text that is not a JSON object
 * come back as a ParseError through the error listener.
 */
package com.android.volley.util;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * 请求体为JSON字符串（可为null）、响应为JSONObject的请求。
 * 响应一律按UTF-8解码，与响应头中的字符集无关。
 */
public class JSONStringRequest extends JsonRequest<JSONObject> {

    /**
     * @param method        请求方式，Request.Method.GET / POST
     * @param url           请求地址
     * @param requestBody   JSON字符串请求体，GET时传null
     * @param listener      成功回调
     * @param errorListener 失败回调
     */
    public JSONStringRequest(int method, String url, String requestBody,
                             Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // JsonRequest stores the body string and the success listener. The body is passed on
        // unchanged, including null for GET.
        super(method, url, requestBody, listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // UTF-8 is a charset every Java platform must support, so the next catch exists only
            // because this String constructor declares the exception.
            String json = new String(response.data, "UTF-8");
            // The cache entry is built from the reply headers so Volley can cache the reply. A
            // JSON array or plain text fails here with JSONException.
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            // Malformed JSON reaches the error listener instead of the success listener.
            return Response.error(new ParseError(e));
        }
    }
}
