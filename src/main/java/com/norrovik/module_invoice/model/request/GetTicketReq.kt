/*
 * Ticket request whose type defaults to wx_card unless the caller passes another value.
 */
package com.norrovik.module_invoice.model.request

data class GetTicketReq(val access_token: String, val type: String = "wx_card")
