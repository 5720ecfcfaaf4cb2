/*
 * Gives any Observable the widget's threading: subscription, and with it the work of fromCallable,
 * runs on the io pool, and each emission is posted to the main looper through a Handler.
 */
package com.brinedor.weather.com.brinedor.rxkit;

import android.os.Handler;
import android.os.Looper;

import rx.Observable;
import rx.schedulers.Schedulers;

public class RxHelper {
    /**
     * Work on the io threads, results on the main thread.
     */
    public static <T> Observable.Transformer<T, T> applySchedulers() {
        return observable -> observable.subscribeOn(Schedulers.io())
                .observeOn(Schedulers.from(command -> new Handler(Looper.getMainLooper()).post(command)));
    }
}
