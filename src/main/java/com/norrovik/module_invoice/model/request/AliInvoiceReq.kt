/*
 * Request body that wraps a single token string for the invoice lookup.
 */
package com.norrovik.module_invoice.model.request

data class AliInvoiceReq(val token: String)
