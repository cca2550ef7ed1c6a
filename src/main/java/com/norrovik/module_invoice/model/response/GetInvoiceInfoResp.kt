/*
 * Parsed invoice-info response with error code, message and the user info entity.
 */
package com.norrovik.module_invoice.model.response

import com.norrovik.module_invoice.model.entity.WxUserInfo

data class GetInvoiceInfoResp (
    val errcode: Int,
    val errmsg: String,
    val user_info: WxUserInfo
)
