/*
 * Invoice-info request body holding an access token, a card id and an encrypt code.
 */
package com.norrovik.module_invoice.model.request

data class GetinvoiceinfoReq(val access_token: String, val card_id: String, val encrypt_code: String)
