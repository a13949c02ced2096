/*
 * Gives request observers empty defaults for every Rx event, so subclasses override only what they
 * need. It adds two failure hooks of its own: onFailed for error answers and onNetError for
 * transport failures.
 */
package com.web.old.fly.httpPlus.observer;

import com.syvinix.http.okgoclient.exception.ResultException;
import com.web.old.fly.bean.ErrorEntityNew;

import io.reactivex.observers.DisposableObserver;

/**
 * Base observer of the app's requests. Each handler is a plain base for subclasses to extend: none
 * calls another, so a subclass hears each outcome once.
 */
public abstract class RxObserver<T> extends DisposableObserver<T> {
    @Override
    protected void onStart() {
    }

    @Override
    public void onNext(T t) {
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onComplete() {
    }

    public void onFailed(ErrorEntityNew errorEntity) {
    }

    public void onNetError(ResultException e) {
    }
}
