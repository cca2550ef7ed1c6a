/*
 * Parsed ticket response holding an error code, a message and the ticket string.
 */
package com.norrovik.module_invoice.model.response

data class GetTicketResp (
    val errcode: Int,
    val errmsg: String,
    val ticket: String
)
