/*
 * Gives each ViewModel a loadState LiveData and a repository built lazily by reflection, and
 * releases the repository's subscriptions when the ViewModel is cleared.
 */
package com.torbedex.app.base

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.torbedex.app.common.state.State
import com.torbedex.app.common.utils.CommonUtil
import com.torbedex.app.network.repository.BaseRepository

abstract class BaseViewModel<T : BaseRepository>(application: Application) :
    AndroidViewModel(application) {


    val loadState: MutableLiveData<State> by lazy {
        return@lazy MutableLiveData<State>()
    }

    /**
     * The resolved class must declare a constructor taking a MutableLiveData; it receives this
     * loadState, the LiveData that fragments observe.
     */
    val mRepository: T by lazy {
        return@lazy CommonUtil.resolveTypeArgumentClass<Any, T>(this)
            .getDeclaredConstructor(MutableLiveData::class.java)
            .newInstance(loadState) as T
    }

    override fun onCleared() {
        super.onCleared()
        mRepository.unSubscribe()
    }


}
