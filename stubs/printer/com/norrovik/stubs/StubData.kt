// Stand-in data: the printers and Wi-Fi networks the stand-ins play, read from stubs/data/printers.json.
package com.norrovik.stubs

import com.google.gson.Gson
import java.io.File

class PrinterData(
    val sn: String, val bleName: String, val bleAddress: String, val model: String, val ip: String,
    val ud: String, var printerVersion: String, var statusOnline: Int, var operation: Int,
    var sellerNumber: String, val firmware: String, val cable: Boolean
)

class WifiData(val ssid: String, val password: String)

class StubData(val wifi: List<WifiData>, val printers: List<PrinterData>) {
    companion object {
        fun load(): StubData = Gson().fromJson(File("stubs/data/printers.json").readText(), StubData::class.java)
    }
}
