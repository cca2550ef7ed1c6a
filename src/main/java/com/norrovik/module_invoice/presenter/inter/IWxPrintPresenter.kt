/*
 * Presenter contract: getTicket takes an access token string, and getInvoiceInfo accepts a
 * nullable card id and encrypt code.
 */
package com.norrovik.module_invoice.presenter.inter

interface IWxPrintPresenter {
    fun getAccessToken()
    fun getTicket(accessToken : String)
    fun getInvoiceInfo(card_id : String?,encrypt_code : String? )
}
