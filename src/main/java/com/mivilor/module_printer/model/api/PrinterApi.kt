/*
 * Retrofit service exposing the printer calls as RxJava Observables; the first three take a full
 * URL at call time, while the rest post a request object to paths relative to the configured base
 * URL and get a BaseResp wrapper back.
 */
package com.mivilor.module_printer.model.api

import com.mivilor.module_printer.model.entity.Printer
import com.mivilor.module_printer.model.request.PrinterInfoReq
import com.mivilor.module_printer.model.request.SettingPaperTypeReq
import com.mivilor.module_printer.model.request.SettingTaxIdReq
import com.mivilor.module_printer.model.response.CheckForUpdatesResp
import com.mivilor.module_printer.model.response.GetUpdateStatusResp
import com.norrovik.module_base.base.BaseResp

import io.reactivex.rxjava3.core.Observable

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url

interface PrinterApi {

    @GET
    fun printerUpdate(@Url url:String) : Observable<BaseResp<Any>>


    @GET
    fun getPrinterUpdateInfo(@Url url:String) : Observable<BaseResp<GetUpdateStatusResp>>


    /**
     * Returns the raw response body unparsed, with the caller supplying both the URL and the
     * already built request body.
     */
    @POST
    fun getPrinterStatus(@Url url:String, @Body requestBody: RequestBody): Observable<ResponseBody>

    @POST("printer/getComment")
    fun getPrinterInfo(@Body printerInfoReq : PrinterInfoReq) : Observable<BaseResp<Printer>>

    @POST("printer/savePrintMethod")
    fun settingPaperType(@Body settingPaperTypeReq: SettingPaperTypeReq) : Observable<BaseResp<Any>>

    @POST("printer/saveSellerNumber")
    fun settingTaxId(@Body settingTaxIdReq: SettingTaxIdReq) : Observable<BaseResp<Any>>

    /**
     * Reuses PrinterInfoReq, so checking for updates needs only the sn value.
     */
    @POST("sys/checkZY1900NWUpdate")
    fun checkForUpdates(@Body printerInfoReq : PrinterInfoReq) : Observable<BaseResp<CheckForUpdatesResp>>

}
