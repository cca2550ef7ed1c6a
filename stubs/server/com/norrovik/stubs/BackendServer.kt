// Stand-in for the app's backend (RetrofitFactory.BASE_URL, reached through the hosts file): printer info,
// paper type, tax id and firmware check over the printers of stubs/data kept in memory, and the Alipay
// invoices of an auth token (billZhiFuBao/getPdfs) with their images.
package com.norrovik.stubs

import com.google.gson.JsonObject

class BackendServer(
    private val data: StubData, private val invoices: InvoiceData = InvoiceData.load(), host: String = "127.0.0.1", port: Int = 80
) : JsonServer(host, port) {

    private fun printer(body: JsonObject) = data.printers.firstOrNull { it.sn == body.get("sn")?.asString }

    init {
        route("/printer/getComment") { _, body ->
            printer(body)?.let { resp(1000, "成功", info(it)) } ?: resp(2001, "打印机不存在")
        }
        route("/printer/savePrintMethod") { _, body ->
            val printer = printer(body) ?: return@route resp(2001, "打印机不存在")
            val operation = body.get("operation")?.asInt
            if (operation !in listOf(10, 20, 30, 40)) return@route resp(2002, "纸张类型错误")
            printer.operation = operation!!
            resp(1000, "成功")
        }
        route("/printer/saveSellerNumber") { _, body ->
            val printer = printer(body) ?: return@route resp(2001, "打印机不存在")
            val number = body.get("sellerNumber")?.asString ?: ""
            if (number.isNotEmpty() && !Regex("[0-9A-Z]{10,32}").matches(number)) return@route resp(2003, "税号格式错误")
            printer.sellerNumber = number
            resp(1000, "成功")
        }
        route("/sys/checkZY1900NWUpdate") { _, body ->
            val printer = printer(body) ?: return@route resp(2001, "打印机不存在")
            if (printer.printerVersion == printer.firmware) return@route resp(2004, "已是最新版本")
            resp(1000, "成功", mapOf("sn" to "http://api.norrovik.com/firmware/${printer.model}-${printer.firmware}.bin"))
        }

        route("/billZhiFuBao/getPdfs") { _, body ->
            invoices.alipay[body.get("token")?.asString]?.let { resp(1000, "成功", it) } ?: resp(2005, "授权已失效")
        }
        files("/invoice/img/", "image/png")
    }

    private fun info(p: PrinterData) = mapOf(
        "statusOnline" to p.statusOnline, "model" to p.model, "ip" to p.ip, "ud" to p.ud, "printerVersion" to p.printerVersion,
        "sn" to p.sn, "operation" to p.operation, "sellerNumber" to p.sellerNumber
    )
}
