/*
 * Printer record ordered by its display text of nickname, protocol and host, so port and queue
 * play no part in sorting.
 */
package com.mivilor.module_printer.detect

class PrinterRec(val nickname: String, val protocol: String, val host: String, val port: Int, val queue: String) : Comparable<PrinterRec> {
    override fun toString(): String {
        return "$nickname ($protocol on $host)"
    }

    override fun compareTo(other: PrinterRec): Int {
        return this.toString().compareTo(other.toString())
    }
}
