/*
 * Builds one Retrofit lazily on the first getInstance call, with the fixed base URL, Gson
 * conversion and an RxJava 3 call adapter, so service methods can return Observables.
 */
package com.norrovik.module_base.utils

import com.google.gson.Gson

import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 全局 Retrofit，BASE_URL 为服务器地址
 */
object RetrofitFactory {
    const val BASE_URL = "http://api.norrovik.com/"

    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create(Gson()))
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .build()
    }

    fun getInstance(): Retrofit = retrofit
}
