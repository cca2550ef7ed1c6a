// Stand-in for WeChat's HTTP API at https://api.weixin.qq.com (reached through the hosts file and the build's
// trust store): access tokens for the app's id and secret, card tickets, the invoice info of known
// card_id/encrypt_code pairs, and the invoice PDFs.
package com.norrovik.stubs

import java.util.UUID

/**
 * Unlike WeChat, tokens and tickets never expire here despite expires_in 7200, and
 * getinvoiceinfo's user_info carries only seller_number and pdf_url.
 */
class WeChatServer(private val data: WeChatData = InvoiceData.load().wechat, host: String = "127.0.0.1", port: Int = 443) :
    JsonServer(host, port, tls = true) {
    val tokens = mutableSetOf<String>()
    val tickets = mutableSetOf<String>()

    private fun query(raw: String?) = raw.orEmpty().split("&").filter { "=" in it }.associate { it.substringBefore("=") to it.substringAfter("=") }

    private fun fail(code: Int, message: String) = mapOf("errcode" to code, "errmsg" to message)

    init {
        route("/cgi-bin/token") { exchange, _ ->
            val q = query(exchange.requestURI.rawQuery)
            if (q["grant_type"] != "client_credential" || q["appid"] != data.appid || q["secret"] != data.secret) {
                return@route fail(40013, "invalid appid or secret")
            }
            val token = UUID.randomUUID().toString().replace("-", "")
            tokens += token
            mapOf("access_token" to token, "expires_in" to 7200)
        }
        route("/cgi-bin/ticket/getticket") { exchange, _ ->
            val q = query(exchange.requestURI.rawQuery)
            if (q["access_token"] !in tokens) return@route fail(40001, "invalid credential")
            if (q["type"] != "wx_card") return@route fail(40097, "invalid args")
            val ticket = UUID.randomUUID().toString().replace("-", "")
            tickets += ticket
            mapOf("errcode" to 0, "errmsg" to "ok", "ticket" to ticket, "expires_in" to 7200)
        }
        route("/card/invoice/reimburse/getinvoiceinfo") { exchange, body ->
            if (query(exchange.requestURI.rawQuery)["access_token"] !in tokens) return@route fail(40001, "invalid credential")
            val card = data.cards.firstOrNull {
                it.card_id == body.get("card_id")?.asString && it.encrypt_code == body.get("encrypt_code")?.asString
            } ?: return@route fail(72017, "invalid card")
            fail(0, "ok") + ("user_info" to mapOf("seller_number" to card.seller_number, "pdf_url" to "https://api.weixin.qq.com/invoice/pdf/${card.pdf}"))
        }
        files("/invoice/pdf/", "application/pdf")
    }
}
