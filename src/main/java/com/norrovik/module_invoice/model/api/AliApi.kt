/*
 * Retrofit endpoint that posts a token request and emits the invoice list as an RxJava Observable.
 */
package com.norrovik.module_invoice.model.api

import com.norrovik.module_base.base.BaseResp
import com.norrovik.module_base.model.response.AliInvoiceResp
import com.norrovik.module_invoice.model.request.AliInvoiceReq

import io.reactivex.rxjava3.core.Observable

import retrofit2.http.Body
import retrofit2.http.POST

interface AliApi {

    /**
     * A relative path, so it resolves against the base URL of the Retrofit instance that creates
     * this interface.
     */
    @POST("billZhiFuBao/getPdfs")
    fun getInvoiceInfo(@Body aliInvoiceReq: AliInvoiceReq): Observable<BaseResp<MutableList<AliInvoiceResp>>>

}
