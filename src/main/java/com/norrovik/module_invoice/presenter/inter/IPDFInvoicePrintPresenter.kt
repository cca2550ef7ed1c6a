/*
 * Presenter contract that takes an Intent and shows an invoice with its QR code.
 */
package com.norrovik.module_invoice.presenter.inter

import android.content.Intent

interface IPDFInvoicePrintPresenter {
    fun showInvoiceAndQRCode(intent: Intent)
}
