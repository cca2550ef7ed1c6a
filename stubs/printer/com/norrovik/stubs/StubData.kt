// Stand-in data: the printers, Wi-Fi networks and invoices the stand-ins play, read from stubs/data.
package com.norrovik.stubs

import com.google.gson.Gson
import java.io.File

class PrinterData(
    val sn: String, val bleName: String, val bleAddress: String, val model: String, val ip: String,
    val ud: String, var printerVersion: String, var statusOnline: Int, var operation: Int,
    var sellerNumber: String, val firmware: String, val cable: Boolean, val ipp: IppData
)

/** What the printer's IPP endpoint reports: media names, resolutions (dpi), colour modes, margins (1/100 mm: left, top, right, bottom). */
class IppData(
    val queue: String, val port: Int, val media: List<String>, val mediaDefault: String, val resolutions: List<Int>,
    val resolutionDefault: Int, val colors: List<String>, val colorDefault: String, val margins: List<Int>
)

class WifiData(val ssid: String, val password: String)

class StubData(val wifi: List<WifiData>, val printers: List<PrinterData>) {
    companion object {
        fun load(): StubData = Gson().fromJson(File("stubs/data/printers.json").readText(), StubData::class.java)
    }
}

class WeChatCard(val card_id: String, val encrypt_code: String, val seller_number: String, val pdf: String)

class WeChatData(val appid: String, val secret: String, val cards: List<WeChatCard>)

/** Invoices the stand-ins hold, read from stubs/data/invoices.json: WeChat cards, Alipay invoices per auth token. */
class InvoiceData(val wechat: WeChatData, val alipay: Map<String, List<Map<String, String>>>) {
    companion object {
        fun load(): InvoiceData = Gson().fromJson(File("stubs/data/invoices.json").readText(), InvoiceData::class.java)
    }
}
