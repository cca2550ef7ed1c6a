/*
 * Presenter contract for the Alipay screen: load invoice details from a token string.
 */
package com.norrovik.module_invoice.presenter.inter

interface IAliPrintPresenter {
    fun getInvoiceInfo(invoiceToken : String)
}
