/*
 * Wraps the AliApi invoice-info call by turning a token into an AliInvoiceReq and returning the
 * Retrofit observable unsubscribed, so the caller chooses threads and subscribes.
 */
package com.norrovik.module_invoice.model.service

import com.norrovik.module_base.base.BaseResp
import com.norrovik.module_base.model.response.AliInvoiceResp
import com.norrovik.module_base.utils.RetrofitFactory
import com.norrovik.module_invoice.model.api.AliApi
import com.norrovik.module_invoice.model.request.AliInvoiceReq

import io.reactivex.rxjava3.core.Observable

class AliModel {
    fun getInvoiceInfo(token: String): Observable<BaseResp<MutableList<AliInvoiceResp>>> {
        // A new AliApi proxy is created on every call, and nothing is cached here.
        return RetrofitFactory.getInstance().create(AliApi::class.java).getInvoiceInfo(AliInvoiceReq(token))
    }
}
