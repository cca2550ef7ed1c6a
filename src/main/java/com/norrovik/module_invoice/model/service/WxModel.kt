/*
 * Exposes four HTTP calls as observables. Each one builds a WxApi proxy from the shared Retrofit
 * factory and passes a full endpoint URL together with values taken from its request object.
 * Nothing subscribes here. getInvoiceInfo and getTicket both need an access_token in their
 * request, which is the kind of value that GetAccessTokenResp carries.
 */
package com.norrovik.module_invoice.model.service

import com.norrovik.module_base.utils.RetrofitFactory
import com.norrovik.module_invoice.model.api.WxApi
import com.norrovik.module_invoice.model.request.GetAccessTokenReq
import com.norrovik.module_invoice.model.request.GetTicketReq
import com.norrovik.module_invoice.model.request.GetinvoiceinfoReq
import com.norrovik.module_invoice.model.response.GetAccessTokenResp
import com.norrovik.module_invoice.model.response.GetInvoiceInfoResp
import com.norrovik.module_invoice.model.response.GetTicketResp

import io.reactivex.rxjava3.core.Observable

import okhttp3.ResponseBody

class WxModel {

    fun getInvoiceInfo(request: GetinvoiceinfoReq): Observable<GetInvoiceInfoResp> {
        // The access token goes in both as its own argument and inside the request object.
        return RetrofitFactory.getInstance().create(WxApi::class.java).getInvoiceInfo("https://api.weixin.qq.com/card/invoice/reimburse/getinvoiceinfo", request.access_token, request)
    }

    fun getAccessToken(request: GetAccessTokenReq): Observable<GetAccessTokenResp> {
        return RetrofitFactory.getInstance().create(WxApi::class.java).getAccessToken("https://api.weixin.qq.com/cgi-bin/token",request.grant_type, request.appid,request.secret,)
    }

    fun getPDFStream(url: String): Observable<ResponseBody> {
        // Returns the raw ResponseBody, so the caller has to read and close the stream.
        return RetrofitFactory.getInstance().create(WxApi::class.java).getPDFStream(url)
    }

    fun getTicket(request: GetTicketReq): Observable<GetTicketResp> {
        return RetrofitFactory.getInstance().create(WxApi::class.java).getTicket("https://api.weixin.qq.com/cgi-bin/ticket/getticket",request.access_token,request.type)
    }


}
