/*
 * Rx helpers: one runs a stream's subscription on the io scheduler and delivers its results on the
 * Android main thread. The other resubscribes a failing stream after a fixed delay.
 */
package com.alvavex.svenbenny.applib.util;

import android.util.Pair;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public class RxUtils {

    public static Observable applySchedulersTo(Observable observable) {
        return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public static <T> Observable.Transformer<T, T> applySchedulers() {
        // Wraps applySchedulersTo as a Transformer, so it can be passed to compose and keep the
        // stream's type.
        return observable -> applySchedulersTo(observable);
    }

    public static <T> Observable.Transformer<T, T> retryWithLinearDelay(final int retryCount, final int delaySeconds) {
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<T> observable) {
                // Each error is zipped with a count starting at 1. When the count equals
                // retryCount, the error is passed on; otherwise a timer of delaySeconds triggers a
                // resubscribe. With retryCount 3, the first and second failures are retried and
                // the third is rethrown.
                return observable
                        .retryWhen(attempts -> attempts
                                .zipWith(Observable.range(1, retryCount + 2), (Func2<Throwable, Integer, Pair<Throwable, Integer>>) Pair::new)
                                .flatMap(errorIntegerPair -> {
                                    if (errorIntegerPair.second == retryCount)
                                        return Observable.error(errorIntegerPair.first);
                                    return Observable.timer(delaySeconds, TimeUnit.SECONDS);
                                }));
            }
        };
    }
}
