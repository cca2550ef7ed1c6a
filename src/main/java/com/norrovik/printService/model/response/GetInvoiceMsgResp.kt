/*
 * Holds the card_id, encrypt_code and app_id strings of an invoice message response.
 */
package com.norrovik.printService.model.response

data class GetInvoiceMsgResp(
    val card_id: String,
    val encrypt_code: String,
    val app_id: String
)
