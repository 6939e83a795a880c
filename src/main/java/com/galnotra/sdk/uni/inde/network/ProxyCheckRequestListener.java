/*
 * Wraps another HTTP request listener, storing a port, file and request body alongside it, and
 * passes success results on to the wrapped listener after running a private hook. A static helper
 * turns a string map into a form-style query string such as "a=1&b=2", optionally URL-encoding and
 * double-quoting each part.
 */
package com.galnotra.sdk.uni.inde.network;

import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

public class ProxyCheckRequestListener implements HttpsEngine.HttpRequestListener {

    private HttpsEngine.HttpRequestListener mProxy;
    private String mFile;
    private String mBody;
    private int mPort;
    private boolean mIsHttps;

    private static String TAG;

    /**
     * The map becomes the body through the URL-encoded, unquoted form of buildRequestParams, so a
     * null map leaves the body null.
     */
    public ProxyCheckRequestListener(HttpsEngine.HttpRequestListener proxy, int port, String file, Map<String, String> params) {
        this(proxy, port, file, buildRequestParams(params));
    }

    public ProxyCheckRequestListener(HttpsEngine.HttpRequestListener proxy, int port, String file, String body) {
        mProxy = proxy;
        mFile = file;
        mBody = body;
        mPort = port;
        // Set to true whichever constructor is used.
        mIsHttps = true;
    }

    @Override
    public void onSuccess(int statusCode, String receive, Bundle headerField) {
        callProxyOnSuccess();
        // mProxy must be non-null here, and callProxyOnSuccess runs before the result is passed on.
        mProxy.onSuccess(statusCode, receive, headerField);
    }

    @Override
    public void onFail(int statusCode, Exception e, Bundle headerField) {
    }

    /**
     * 拼接最终请求的参数字符串
     */
    public static String buildRequestParams(Map<String, String> postParam){
        // Uses no quotes and UTF-8 URL encoding.
        return  buildRequestParams(postParam, false, true);
    }
    /**
     * 拼接最终请求的参数字符串
     * @return 按照url格式(key=value,...)，分隔符是&
     */
    public static String buildRequestParams(Map<String, String> postParam, boolean needDoubleQuote, boolean needEncode){
        // A null map yields null rather than an empty string, while an empty map yields "".
        if(postParam == null || postParam.keySet() == null){
            return null;
        }
        Set<String> keys = postParam.keySet();
        StringBuilder buffer = new StringBuilder();
        boolean firstTime = true;
        // Pairs appear in the map's key-set iteration order, and null keys are skipped without
        // adding a separator.
        for(String key : keys){
            if(key == null){
                continue;
            }
            // The flag puts "&" only between pairs, so {a=1, b=null} gives "a=1&b".
            if(firstTime){
                firstTime = false;
            }else{
                buffer.append("&");
            }

            if(needEncode){
                try {
                    buffer.append(URLEncoder.encode(key, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    Log.w(TAG, "warning:", e);
                }
            }else{
                buffer.append(key);
            }
            String value = postParam.get(key);
            // A null value emits the bare key with no "=".
            if(value != null){
                buffer.append("=");
                // Quotes wrap the already encoded value, so key k with value "a b", quoted and
                // encoded, gives k="a+b".
                if(needDoubleQuote){
                    buffer.append("\"");
                }

                if(needEncode){
                    try {
                        buffer.append(URLEncoder.encode(value, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        Log.w(TAG, "warning:", e);
                    }
                }else{
                    buffer.append(value);
                }
                if(needDoubleQuote){
                    buffer.append("\"");
                }
            }
        }
        return buffer.toString();
    }

    private void callProxyOnSuccess(){
    }
}
