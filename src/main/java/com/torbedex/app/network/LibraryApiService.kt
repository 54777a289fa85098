/*
 * Retrofit interface with two endpoints, each returned as an RxJava Observable: a config fetch
 * keyed by a secret query parameter, and a login posting JSON.
 */
package com.torbedex.app.network

import com.google.gson.JsonObject
import com.torbedex.app.model.BaseResultBean
import com.torbedex.app.model.LoginResponse
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface LibraryApiService {
    @GET("get-config")
    fun getConfig(@Query("appSecret") appSecret: String): Observable<BaseResultBean>

    @POST("app-login")
    fun appLogin(@Body objectRequest: JsonObject?): Observable<LoginResponse>


}
