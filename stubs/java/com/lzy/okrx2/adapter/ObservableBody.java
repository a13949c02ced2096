// Replacement for okrx2's ObservableBody (not served by any registry here): an RxJava 2 Observable
// that runs the request when subscribed and emits its converted body.
package com.lzy.okrx2.adapter;

import com.lzy.okgo.adapter.CallAdapter;
import com.lzy.okgo.request.GetRequest;

import io.reactivex.Observable;
import io.reactivex.exceptions.Exceptions;

public class ObservableBody<T> implements CallAdapter<T, Observable<T>> {
    @Override
    public Observable<T> adapt(GetRequest<T> request) {
        return Observable.fromCallable(() -> {
            try {
                return request.execute();
            } catch (Throwable t) {
                throw Exceptions.propagate(t);
            }
        });
    }
}
