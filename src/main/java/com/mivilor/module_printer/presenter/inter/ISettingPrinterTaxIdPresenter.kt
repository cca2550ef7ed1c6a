/*
 * Contract for presenters that set a printer's tax ID by serial.
 */
package com.mivilor.module_printer.presenter.inter

interface ISettingPrinterTaxIdPresenter {
    /**
     * 设置打印机税号
     */
    fun settingTaxId(sn: String, taxId: String)
}
