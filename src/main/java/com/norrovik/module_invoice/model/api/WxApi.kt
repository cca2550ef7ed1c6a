/*
 * Retrofit calls for an access-token flow: get a token, request a ticket or invoice details with
 * it, and download a PDF stream. Every method takes its full target through @Url, so the caller
 * picks the endpoint on each call.
 */
package com.norrovik.module_invoice.model.api

import com.norrovik.module_invoice.model.request.GetinvoiceinfoReq
import com.norrovik.module_invoice.model.response.GetAccessTokenResp
import com.norrovik.module_invoice.model.response.GetInvoiceInfoResp
import com.norrovik.module_invoice.model.response.GetTicketResp

import io.reactivex.rxjava3.core.Observable

import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

interface WxApi {
    @GET
    fun getAccessToken(
        @Url url: String?,
        @Query("grant_type") grant_type: String?,
        @Query("appid") appid: String?,
        @Query("secret") secret: String?
    ): Observable<GetAccessTokenResp>

    @GET
    fun getTicket(
        @Url url: String?,
        @Query("access_token") access_token: String?,
        @Query("type") type: String?
    ): Observable<GetTicketResp>

    /**
     * The access_token goes out as a query parameter, while the converter serializes the body; the
     * body object also carries its own access_token field.
     */
    @POST
    fun getInvoiceInfo(
        @Url url: String?,
        @Query("access_token") access_token: String?,
        @Body getinvoiceinfoReq: GetinvoiceinfoReq?
    ): Observable<GetInvoiceInfoResp>

    /**
     * Returns the raw ResponseBody, so the caller must read and close the stream itself.
     */
    @GET
    fun getPDFStream(@Url url: String?): Observable<ResponseBody>
}
