package com.mivilor.module_printer.ui.view

import com.norrovik.module_base.base.IBaseView

/**
 * View contract for the printer detail screen. Each isShow* method takes a visibility value for
 * its matching section.
 */
interface IPrinterInfoView : IBaseView {

    val bLEAddress: String

    val bLEName: String

    val isAddPrinter: Boolean

    var printerSn: String

    var ip: String
    fun setVersion(version: String)

    fun setSn(sn: String)

    fun setUd(ud: String)

    fun setStatus(status: String)

    fun setUpdateInfo(context: String)

    fun updateProgressReceiver()

    fun isShowAddPrinter(visibility: Int)

    fun isShowTaxIDView(visibility: Int)

    fun isShowUpdateView(visibility: Int)

    fun isShowPaperTypeView(visibility: Int)
}
