package com.mivilor.module_printer.presenter.inter

interface ISettingPrinterPaperTypePresenter {
    /**
     * 设置打印机纸张类型，paperTypeId 为选中的 RadioButton id
     */
    fun settingPaperType(sn: String, paperTypeId: Int)
}
