// Stand-in for a printer's web interface (a device) at its own loopback address: firmware update start
// (cgi-bin/update?url=<firmware>) and cgi-bin/getUpdateStatus (10 idle, 20 updating, 30 done, 90 failed),
// whose progress advances by one step on each poll while updating.
package com.norrovik.stubs

import java.net.URLDecoder

class PrinterWeb(private val printer: PrinterData, port: Int = 80, private val step: Int = 25) : JsonServer(printer.ip, port) {
    var status = 10
    var progress = 0
    private var version = ""

    init {
        route("/cgi-bin/update") { exchange, _ ->
            val url = exchange.requestURI.rawQuery.orEmpty().split("&")
                .firstOrNull { it.startsWith("url=") }?.let { URLDecoder.decode(it.substring(4), "UTF-8") }
            val found = url?.let { Regex("""-(V[0-9.]+)\.bin$""").find(it) }
            if (found == null) {
                status = 90
                return@route resp(3001, "固件地址错误")
            }
            version = found.groupValues[1]
            status = 20
            progress = 0
            resp(1000, "开始升级")
        }
        route("/cgi-bin/getUpdateStatus") { _, _ ->
            if (status == 20) {
                progress = minOf(100, progress + step)
                if (progress == 100) {
                    status = 30
                    printer.printerVersion = version
                }
            }
            resp(1000, "成功", mapOf("status" to status, "progress" to progress))
        }
    }
}
