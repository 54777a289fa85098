/*
 * Sends login and config requests through the shared Retrofit service and hands the results to a
 * BaseObserver, which posts them to the caller's LiveData and reports progress through loadState.
 * Passing this as the repository registers each subscription with the inherited disposable
 * container, so unSubscribe cancels any pending call.
 */
package com.torbedex.app.network.repository

import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.torbedex.app.common.state.State
import com.torbedex.app.common.utils.Base64Coder
import com.torbedex.app.model.AccountBean
import com.torbedex.app.model.AppLoginDataBean
import com.torbedex.app.model.ConfigBean
import com.torbedex.app.model.LoginResponse
import com.torbedex.app.observer.BaseObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

class AccountRepository(val loadState: MutableLiveData<State>) : ApiRepository() {

    fun accountLogin(user: AccountBean, liveData: MutableLiveData<LoginResponse>) {
        val bean = AppLoginDataBean()
        bean.data = user
        bean.provider = user.provider
        // The bean is serialised with Gson and parsed back, because appLogin takes a JsonObject
        // body.
        val jsonObject = JsonParser().parse(Gson().toJson(bean)).getAsJsonObject()
        Timber.tag("jsondata").d("💚jsonObject $jsonObject")

        libraryApiService.appLogin(jsonObject)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(BaseObserver(liveData, loadState, this))
    }

    fun getConfig(liveData: MutableLiveData<ConfigBean>) {
        val bearerValue =
            "YOUR_API_TOKEN"
        libraryApiService.getConfig(bearerValue)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                var resultData = Base64Coder.decodeFromBase64(it.resultValue ?: "")
                // An undecodable value falls back to an empty string, for which Gson returns null;
                // RxJava 2 rejects a null from map, so the observer's onError runs instead of
                // onNext.
                if (resultData == null) resultData = ""
                Gson().fromJson(resultData, ConfigBean::class.java)
            }
            .subscribe(BaseObserver(liveData, loadState, this))
    }

}
