/*
 * Singleton entry point for GET requests on one shared OkHttpClient. get parses the URL and, when
 * baseUrlOverride is set, swaps its scheme, host and port. It returns a GetBuilder, which collects
 * query parameters until converter builds the OkGo GetRequest.
 */
package com.syvinix.http.okgoclient.rx;

import com.lzy.okgo.convert.Converter;
import com.lzy.okgo.request.GetRequest;

import java.util.LinkedHashMap;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * The app's HTTP entry point over OkHttp.
 */
public class RxHttp {
    /**
     * When set (scheme://host:port), requests go to this address with their path and query kept.
     */
    public static String baseUrlOverride;
    private static final RxHttp INSTANCE = new RxHttp();
    private final OkHttpClient mClient = new OkHttpClient();

    public static RxHttp getInstance() {
        return INSTANCE;
    }

    public GetBuilder get(String url) {
        // HttpUrl.get throws IllegalArgumentException on a malformed URL, so a bad url or a bad
        // override fails here.
        HttpUrl httpUrl = HttpUrl.get(url);
        if (baseUrlOverride != null) {
            HttpUrl base = HttpUrl.get(baseUrlOverride);
            // Only the origin is replaced; the path and the query of the original URL stay as they
            // were.
            httpUrl = httpUrl.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
        }
        return new GetBuilder(httpUrl);
    }

    /**
     * A GET being put together: its query parameters, then the converter of its answer.
     */
    public class GetBuilder {
        private final HttpUrl mUrl;
        /**
         * LinkedHashMap keeps the parameters in insertion order. A repeated key keeps its first
         * position but takes the last value.
         */
        private final LinkedHashMap<String, String> mParams = new LinkedHashMap<>();

        GetBuilder(HttpUrl url) {
            mUrl = url;
        }

        public GetBuilder params(String key, String value) {
            mParams.put(key, value);
            return this;
        }

        public <T> GetRequest<T> converter(Converter<T> converter) {
            return new GetRequest<>(mClient, mUrl, mParams, converter);
        }
    }
}
