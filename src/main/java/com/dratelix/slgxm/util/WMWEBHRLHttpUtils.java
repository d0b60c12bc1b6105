package com.dratelix.slgxm.util;

import android.util.Log;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WMWEBHRLHttpUtils {
    private static final String TAG = "WMWEBHRLHttpUtils";
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Blocking GET with the params URL-encoded in the query. Returns the body, or null when the
     * request fails or the server answers with an error status.
     */
    public static String httpGet(String url, Map<String, String> params) {
        try {
            HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                builder.addQueryParameter(param.getKey(), param.getValue());
            }
            try (Response response = client.newCall(new Request.Builder().url(builder.build()).build()).execute()) {
                return response.isSuccessful() ? response.body().string() : null;
            }
        } catch (Exception e) {
            Log.e(TAG, "httpGet " + url + " failed: " + e.getMessage());
            return null;
        }
    }
}
