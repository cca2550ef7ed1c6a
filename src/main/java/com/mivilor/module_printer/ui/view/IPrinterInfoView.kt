/*
 * Screen contract for printer details: getters give the presenter the BLE address, name, serial
 * and IP, setters push device info back, and the isShow methods take a view visibility value.
 */
package com.mivilor.module_printer.ui.view

import com.norrovik.module_base.base.IBaseView

interface IPrinterInfoView : IBaseView {

    fun getBLEAddress(): String

    fun getBLEName(): String

    fun isAddPrinter(): Boolean

    fun getPrinterSn(): String

    fun setPrinterSn(sn: String)

    fun getIp(): String

    fun setIp(ip: String)
    fun setVersion(version: String)

    fun setSn(sn: String)

    fun setUd(ud: String)

    fun setStatus(status: String)

    fun setUpdateInfo(info: String)

    fun updateProgressReceiver()

    fun isShowAddPrinter(visibility: Int)

    fun isShowTaxIDView(visibility: Int)

    fun isShowUpdateView(visibility: Int)

    fun isShowPaperTypeView(visibility: Int)
}
