/*
 * Screen contract through which a presenter shows the printer's paper type.
 */
package com.mivilor.module_printer.ui.view

import com.norrovik.module_base.base.IBaseView

interface ISettingPrinterPaperTypeView : IBaseView {

    fun setPaperType(type: Int)
}
