/*
 * Screen contract letting a presenter read and fill the tax ID field.
 */
package com.mivilor.module_printer.ui.view

import com.norrovik.module_base.base.IBaseView

interface ISettingPrinterTaxIdView : IBaseView {

    fun getTaxId(): String

    fun setTaxId(taxId: String)
}
