/*
 * Adapts an RxJava stream to LiveData: a success value is posted to liveData, followed by a
 * SUCCESS state, while an error posts null to liveData and maps the throwable to an ERROR, LOGOUT
 * or NETWORK_ERROR state on loadState. HTTP errors have their body parsed as ErrorResultBean to
 * choose the state and carry the server's error. Errors end in the overridable onFailed hook,
 * which by default logs and calls onComplete. Because postValue keeps only the latest pending
 * value, two states posted in quick succession may reach observers as just the last one.
 */
package com.torbedex.app.observer

import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.JsonSyntaxException
import com.torbedex.app.common.state.State
import com.torbedex.app.common.state.StateType
import com.torbedex.app.model.ErrorBean
import com.torbedex.app.model.ErrorResultBean
import com.torbedex.app.network.repository.BaseRepository
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import java.io.IOException
import java.net.ConnectException
import java.net.UnknownHostException
import retrofit2.HttpException
import timber.log.Timber

/**
 * logica su Observable_MAIN
 * Subscribed su LiveData del VM
 */

open class BaseObserver<T>(
    val liveData: MutableLiveData<T>?,
    val loadState: MutableLiveData<State>?,
    val repository: BaseRepository? = null,
    val isLoading: Boolean? = true,
    val isIgnoreError: Boolean? = false
) : Observer<T> {

    /**
     * Subscribe
     */
    override fun onSubscribe(disposable: Disposable) {
        isLoading!!
        // Registering the disposable lets the repository's unSubscribe cancel this request.
        repository?.addSubscribe(disposable)

    }

    /**
     * OnNext Success
     */
    override fun onNext(response: T) {
        // lancio il dato sul LiveData
        liveData?.postValue(response)
        loadState?.postValue(State(StateType.SUCCESS))
    }

    /**
     * OnError
     */
    override fun onError(e: Throwable) {
        liveData?.postValue(null)

        // Ignored errors post no state and skip onFailed, and with it onComplete, so observers
        // only see the null value.
        if (isIgnoreError!!) {
            Timber.tag("ERROR").d("❌[Ignore Error] error:${e.message} ")
            return
        }

        // ErrorBean iniziale
        var error = ErrorBean()

        // verifico l'errore
        if (e is HttpException) {
            // A generic ERROR is posted first so a state is set even if the body cannot be parsed;
            // an empty body makes Gson return null, leaving only this state and the default
            // ErrorBean.
            loadState?.postValue(State(StateType.ERROR))
            try {
                val responseBody = e.response()!!.errorBody()
                val errorJson = responseBody!!.string()
                Timber.tag("WEBAPI").d("❌onError [errorBody]:$errorJson")

                val result = Gson().fromJson(errorJson, ErrorResultBean::class.java)

                // imposto l'errore prendendo l'errore dalla response json
                if (result != null) {
                    if (result.isBackLogin()) {
                        loadState?.postValue(State(StateType.LOGOUT, "error", result.error))
                    } else {
                        loadState?.postValue(State(StateType.ERROR, "error", result.error))
                    }
                    error = result.error
                }
            } catch (exception: Exception) {
                // onFailed runs once, at the end of onError.
                if (exception is IllegalStateException || exception is IOException || exception is JsonSyntaxException) {
                    Timber.tag("httpException").d("❌onError [code]: $exception")
                }
                // error is still the initial ErrorBean here, because it is only replaced as the
                // last step of the try.
                loadState?.postValue(State(StateType.ERROR, "error", error))
            }
        } else if (e is HttpException) {
            loadState?.postValue(State(StateType.NETWORK_ERROR, "HttpException", error))
        } else if (e is ConnectException) {
            // Non-HTTP failures carry the default ErrorBean; only the label and the state type
            // differ.
            loadState?.postValue(State(StateType.NETWORK_ERROR, "ConnectException", error))
        } else if (e is UnknownHostException) {
            loadState?.postValue(State(StateType.NETWORK_ERROR, "UnknownHostException", error))
        } else if (e is JsonParseException) {
            loadState?.postValue(State(StateType.ERROR, "JsonParseException", error))
        } else {
            loadState?.postValue(State(StateType.ERROR, "Exception", error))
        }

        // CALLBACK ERROR API: gestisco l'errore
        onFailed(errorBean = error)
    }

    /**
     * Error
     */
    open fun onFailed(errorBean: ErrorBean?) {
        // error Api
        errorBean?.let { Timber.tag("WEBAPI").d("❌onFailed [code]: ${errorBean.code}  [message]: ${errorBean.message} [errorMessage]:") }

        // complete
        onComplete()
    }

    /**
     * Complete
     */
    override fun onComplete() {
        Timber.tag("Observer").d("onComplete")
    }
}
