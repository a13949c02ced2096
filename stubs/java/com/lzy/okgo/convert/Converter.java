// Replacement for OkGo's Converter (OkGo is not served by any registry here): turns an OkHttp
// response into the request's result.
package com.lzy.okgo.convert;

import okhttp3.Response;

public interface Converter<T> {
    T convertResponse(Response response) throws Throwable;
}
