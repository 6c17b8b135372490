// Stand-in for the obfuscated HTTP helper (not served): d() a GET builder, e() a POST form builder,
// a(url), a(key, value), a() builds, b(callback) runs it on okhttp3 and calls back on the main thread.
package com.b.a.a;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class a_2
{
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler main = new Handler(Looper.getMainLooper());

    private final boolean post;
    private String url;
    private final Map<String, String> params = new LinkedHashMap<>();

    private a_2(boolean post)
    {
        this.post = post;
    }

    public static a_2 d()
    {
        return new a_2(false);
    }

    public static a_2 e()
    {
        return new a_2(true);
    }

    public a_2 a(String url)
    {
        this.url = url;
        return this;
    }

    public a_2 a(String key, String value)
    {
        params.put(key, value == null ? "" : value);
        return this;
    }

    public a_2 a()
    {
        return this;
    }

    public <T> void b(final Callback<T> callback)
    {
        Request request;
        try
        {
            request = build();
        } catch (Exception e)
        {
            deliverError(callback, null, e);
            return;
        }
        client.newCall(request).enqueue(new okhttp3.Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                deliverError(callback, call, e);
            }

            @Override
            public void onResponse(Call call, Response response)
            {
                try
                {
                    if (!response.isSuccessful())
                    {
                        throw new IOException("HTTP " + response.code());
                    }
                    final T result = callback.parseNetworkResponse(response, 0);
                    main.post(() -> callback.onSuccess(result, 0));
                } catch (Exception e)
                {
                    deliverError(callback, call, e);
                } finally
                {
                    response.close();
                }
            }
        });
    }

    private Request build()
    {
        if (post)
        {
            FormBody.Builder body = new FormBody.Builder();
            for (Map.Entry<String, String> p : params.entrySet())
            {
                body.add(p.getKey(), p.getValue());
            }
            return new Request.Builder().url(url).post(body.build()).build();
        }
        HttpUrl.Builder get = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> p : params.entrySet())
        {
            get.addQueryParameter(p.getKey(), p.getValue());
        }
        return new Request.Builder().url(get.build()).build();
    }

    private static <T> void deliverError(final Callback<T> callback, final Call call, final Exception e)
    {
        main.post(() -> callback.onError(call, e, 0));
    }
}
