/*
 * Supplies a reusable Rx transformer that sets the usual threading for requests.
 */
package com.syvinix.http.okgoclient.utils;

import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class RxUtils {
    /**
     * Runs the request on the io scheduler and delivers on Android's main thread.
     */
    public static <T> ObservableTransformer<T, T> apply() {
        // subscribeOn decides where the request runs and observeOn decides where results arrive,
        // so observers can safely touch views.
        return upstream -> upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
