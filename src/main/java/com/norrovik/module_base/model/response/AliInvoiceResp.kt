/*
 * Carries an invoice image URL and a payee tax number as strings.
 */
package com.norrovik.module_base.model.response

data class AliInvoiceResp(val invoiceImgUrl:String,val payeeTaxNo:String)
