package com.mivilor.module_printer.model.service

private const val MAX_PASSES = 20
/**
 * Multicast DNS service type used to look up IPP printers.
 */
private const val IPP_SERVICE = "_ipp._tcp.local."

internal val HEADER = byteArrayOf(0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0)
internal val FOOTER = byteArrayOf(0, 0, 12.toByte(), 0, 1)

private const val MM_IN_MILS = 39.3700787
internal var GROUP_ADDRESS = "224.0.0.251"
internal var GROUP_PORT = 5353
var bufferSize: Short = 8192
var operationID: Short = -1
