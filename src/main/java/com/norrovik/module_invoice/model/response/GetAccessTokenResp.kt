/*
 * Carries an access token and its expiry value parsed from a token response.
 */
package com.norrovik.module_invoice.model.response

data class GetAccessTokenResp (
    val access_token: String,
    val expires_in: Int
)
