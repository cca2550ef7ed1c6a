/*
 * Subscribes on the io scheduler and delivers to the observer on the main thread.
 */
package com.norrovik.module_base.base

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * 在 io 线程请求，结果回到主线程
 */
@JvmName("executeOn")
fun <T : Any> Observable<T>.execute(observer: Observer<T>) {
    subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(observer)
}

fun <T : Any> execute(observable: Observable<T>, observer: Observer<T>) = observable.execute(observer)
