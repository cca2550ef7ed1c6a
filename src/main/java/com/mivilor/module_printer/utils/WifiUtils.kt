/*
 * Returns the SSID of the connected Wi-Fi network, with the quotes WifiManager adds removed and
 * its unknown placeholder turned into an empty string.
 */
package com.mivilor.module_printer.utils

import android.content.Context
import android.net.wifi.WifiManager

class WifiUtils {

    companion object {
        fun getConnectWifiSSID(context: Context): String {
            val manager =
                context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            var ssid: String = manager.connectionInfo.ssid
            // A reported value of "Office", quotes included, becomes Office; a name reported
            // without quotes is kept as is.
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length - 1)
            }
            if (ssid == "<unknown ssid>") {
                ssid = ""
            }
            return ssid
        }
    }
}
