// Replacement for OkGo's GetRequest over OkHttp: a GET with query parameters whose answer the
// converter reads.
package com.lzy.okgo.request;

import com.lzy.okgo.adapter.CallAdapter;
import com.lzy.okgo.convert.Converter;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GetRequest<T> {
    private final OkHttpClient client;
    private final HttpUrl url;
    private final Converter<T> converter;

    public GetRequest(OkHttpClient client, HttpUrl url, Map<String, String> params, Converter<T> converter) {
        HttpUrl.Builder builder = url.newBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.addQueryParameter(param.getKey(), param.getValue());
        }
        this.client = client;
        this.url = builder.build();
        this.converter = converter;
    }

    public <R> R adapt(CallAdapter<T, R> adapter) {
        return adapter.adapt(this);
    }

    /** Runs the request on the calling thread and converts its answer. */
    public T execute() throws Throwable {
        // This gives the converted body; OkGo's Request.execute() gives the raw OkHttp Response
        // instead.
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            return converter.convertResponse(response);
        }
    }
}
