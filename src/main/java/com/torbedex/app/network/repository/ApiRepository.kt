/*
 * Base for repositories that call the API: it lazily builds one Retrofit service per instance and
 * wraps observables so they subscribe and unsubscribe on the IO scheduler and deliver results on
 * the main thread.
 */
package com.torbedex.app.network.repository

import com.google.gson.Gson
import com.torbedex.app.common.utils.Base64Coder
import com.torbedex.app.model.ConfigBean
import com.torbedex.app.network.LibraryApiService
import com.torbedex.app.network.RetrofitFactory
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

abstract class ApiRepository : BaseRepository() {

    protected val libraryApiService by lazy {
        RetrofitFactory.getInstance().create(LibraryApiService::class.java)
    }

    open fun getConfig(): Observable<ConfigBean> {
        val bearerValue =
            "YOUR_API_TOKEN"

        // Unlike the AccountRepository variant, this map sits before observe, so decoding runs off
        // the main thread; an empty decode still yields a null that fails the stream.
        val result = libraryApiService.getConfig(bearerValue).map {
            var resultData = Base64Coder.decodeFromBase64(it.resultValue ?: "")
            if (resultData == null) resultData = ""
            Gson().fromJson(resultData, ConfigBean::class.java)
        }
        return observe(result)
    }


    protected fun <T> observe(observable: Observable<T>): Observable<T> {
        return observable
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }


}
