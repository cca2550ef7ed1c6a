/*
 * Wraps the printer's HTTP calls. Each method builds a request body or a URL, gets a PrinterApi
 * from RetrofitFactory's shared instance, and returns that call's Observable unchanged, so callers
 * do the subscribing and threading. No state is kept between calls, and no call order is required.
 */
package com.mivilor.module_printer.model.service

import com.mivilor.module_printer.model.api.PrinterApi
import com.mivilor.module_printer.model.entity.Printer
import com.mivilor.module_printer.model.request.PrinterInfoReq
import com.mivilor.module_printer.model.request.SettingPaperTypeReq
import com.mivilor.module_printer.model.request.SettingTaxIdReq
import com.mivilor.module_printer.model.response.CheckForUpdatesResp
import com.mivilor.module_printer.model.response.GetUpdateStatusResp
import com.norrovik.module_base.base.BaseResp
import com.norrovik.module_base.utils.RetrofitFactory
import io.reactivex.rxjava3.core.Observable

class PrinterInfoModel {


    fun printerUpdate(url: String) : Observable<BaseResp<Any>> =
        RetrofitFactory.getInstance().create(PrinterApi::class.java).printerUpdate(url)

    fun printerUpdateInfo(ip : String) : Observable<BaseResp<GetUpdateStatusResp>> =
        RetrofitFactory.getInstance().create(PrinterApi::class.java).getPrinterUpdateInfo("http://${ip}/cgi-bin/getUpdateStatus")


    /**
     *@description：获取打印机信息
     */
    fun getPrinterInfo(sn : String) : Observable<BaseResp<Printer>> {
        // Printer info and the update check send the same PrinterInfoReq, which wraps only the
        // serial number.
        val req = PrinterInfoReq(sn)
        return RetrofitFactory.getInstance().create(PrinterApi::class.java).getPrinterInfo(req)
    }

    /**
     *@description：检查更新固件升级包
     */
    fun checkForUpdates(sn : String) :Observable<BaseResp<CheckForUpdatesResp>> {
        val req = PrinterInfoReq(sn)
        return RetrofitFactory.getInstance().create(PrinterApi::class.java).checkForUpdates(req)
    }

    /**
     *@description：设置税号
     *@param sn : 序列号
     *@param taxId ： 税号
     */
    fun settingTaxId(sn : String,taxId : String) : Observable<BaseResp<Any>> {
        val req = SettingTaxIdReq(sn,taxId)
        return RetrofitFactory.getInstance().create(PrinterApi::class.java).settingTaxId(req)
    }

    /**
     *@description：设置纸张类型
     *@param sn : 序列号
     *@param paperType ： 纸张类型
     */
    fun settingPaperType(sn : String,paperType : Int) : Observable<BaseResp<Any>> {
        // paperType is passed on as given, with no range check here.
        val req = SettingPaperTypeReq(sn,paperType)
        return RetrofitFactory.getInstance().create(PrinterApi::class.java).settingPaperType(req)
    }


}
