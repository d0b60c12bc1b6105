/*
 * Stand-in for the OkGo HTTP client, which no registry serves: each request is handed on to OkHttp
 * and its answer is delivered on the main thread.
 */
package com.lzy.okgo;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OkGo {
    private static final OkGo instance = new OkGo();
    private final OkHttpClient client = new OkHttpClient();

    public static OkGo getInstance() {
        return instance;
    }

    /**
     * The application is ignored in this stub, whereas OkGo's init keeps it as its global context.
     */
    public OkGo init(Application application) {
        return this;
    }

    public static <T> GetRequest<T> get(String url) {
        return new GetRequest<>(url);
    }

    public static class GetRequest<T> {
        private final HttpUrl.Builder url;

        GetRequest(String url) {
            this.url = HttpUrl.get(url).newBuilder();
        }

        public GetRequest<T> params(Map<String, String> params) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                url.addQueryParameter(param.getKey(), param.getValue());
            }
            return this;
        }

        /** A network failure is answered with code -1; an HTTP error status with its code. */
        public void execute(final StringCallback callback) {
            final Handler main = new Handler(Looper.getMainLooper());
            instance.client.newCall(new Request.Builder().url(url.build()).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    deliver(false, new Response<String>(null, -1));
                }

                @Override
                public void onResponse(Call call, okhttp3.Response response) throws IOException {
                    try (okhttp3.Response r = response) {
                        deliver(r.isSuccessful(), new Response<>(r.body().string(), r.code()));
                    }
                }

                private void deliver(final boolean success, final Response<String> response) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                callback.onSuccess(response);
                            } else {
                                callback.onError(response);
                            }
                        }
                    });
                }
            });
        }
    }
}
