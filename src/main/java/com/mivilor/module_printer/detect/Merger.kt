/*
 * Merges two printer-record lists in place: each HTTP record with no HTTPS record sharing its
 * queue, host and port is appended to the HTTPS list, which is then sorted.
 */
package com.mivilor.module_printer.detect

import timber.log.Timber

class Merger {
    fun merge(httpRecs: List<PrinterRec>, httpsRecs: MutableList<PrinterRec>) {
        val inHttpNotInHttps = mutableListOf<PrinterRec>()
        for (http in httpRecs) {
            var found = false
            for (https in httpsRecs) {
                try {
                    if (http.queue == https.queue && http.host == https.host) {
                        if (http.port == https.port) {
                            found = true
                            break
                        }
                    }
                } catch (e: Exception) {
                    Timber.e(e,"Invalid record in merge")
                }
            }
            if (!found)
                inHttpNotInHttps.add(http)
        }
        // Appending only after the scan keeps the newly added records out of the inner matching
        // loop.
        for (rec in inHttpNotInHttps)
            httpsRecs.add(rec)
        httpsRecs.sort()
    }
}
