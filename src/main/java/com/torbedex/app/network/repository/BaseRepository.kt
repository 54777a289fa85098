/*
 * Collects every subscription passed to addSubscribe in one lazily created CompositeDisposable, so
 * unSubscribe cancels them all; anything added after that is disposed at once.
 */
package com.torbedex.app.network.repository

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * 所有repository的父类
 */
abstract class BaseRepository {

    private val mCompositeDisposable by lazy {
        CompositeDisposable()
    }

    fun addSubscribe(disposable: Disposable): Boolean {
        return mCompositeDisposable.add(disposable)
    }

    fun unSubscribe() {
        mCompositeDisposable.dispose()
    }
}
