/*
 * Holds the grant type, app id and secret for an access-token request.
 */
package com.norrovik.module_invoice.model.request

data class GetAccessTokenReq(
    val grant_type: String,
    val appid: String,
    val secret: String
)
