// Stand-in for a printer's IPP endpoint (a device) at http://<its ip>:<port>/printers/<queue>:
// Get-Printer-Attributes answers its media, resolutions, colour modes and margins (the requested ones);
// Print-Job keeps the document it is sent.
package com.norrovik.stubs

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer

/**
 * Unlike a real IPP printer, this stub answers every request as version 1.1 with successful-ok,
 * whatever version the request names. It supports only Get-Printer-Attributes and Print-Job. When
 * no attributes are requested, it returns just its own media, resolution, colour and margin
 * attributes.
 */
class IppPrinter(private val printer: PrinterData) : JsonServer(printer.ip, printer.ipp.port) {
    /** Documents received by Print-Job, oldest first. */
    val jobs = mutableListOf<ByteArray>()

    init {
        server.createContext("/printers/${printer.ipp.queue}") { exchange ->
            val request = ByteBuffer.wrap(exchange.requestBody.readBytes())
            request.short
            val operation = request.short.toInt()
            val requestId = request.int
            val requested = mutableListOf<String>()
            var name = ""
            while (true) {
                val tag = request.get().toInt() and 0xff
                if (tag == 0x03) break
                if (tag < 0x10) continue
                val nameBytes = ByteArray(request.short.toInt()).also { request.get(it) }
                if (nameBytes.isNotEmpty()) name = String(nameBytes)
                val value = ByteArray(request.short.toInt()).also { request.get(it) }
                if (name == "requested-attributes") requested += String(value)
            }
            val reply = when (operation) {
                0x000B -> response(0x0000, requestId) { attributes(it, requested) }
                0x0002 -> {
                    jobs += ByteArray(request.remaining()).also { request.get(it) }
                    // A real printer returns job-uri and job-state-reasons in a job attributes
                    // group. This stub puts only job-id and job-state 9 (completed) in the printer
                    // attributes group, before any printing.
                    response(0x0000, requestId) { it.integer("job-id", jobs.size); it.enum("job-state", 9) }
                }
                else -> response(0x0501, requestId) {}
            }
            send(exchange, 200, reply, "application/ipp")
        }
    }

    private fun attributes(out: DataOutputStream, requested: List<String>) {
        val ipp = printer.ipp
        fun wanted(name: String) = requested.isEmpty() || name in requested
        if (wanted("media-default")) out.keywords("media-default", listOf(ipp.mediaDefault))
        if (wanted("media-supported")) out.keywords("media-supported", ipp.media)
        if (wanted("printer-resolution-default")) out.resolutions("printer-resolution-default", listOf(ipp.resolutionDefault))
        if (wanted("printer-resolution-supported")) out.resolutions("printer-resolution-supported", ipp.resolutions)
        if (wanted("print-color-mode-default")) out.keywords("print-color-mode-default", listOf(ipp.colorDefault))
        if (wanted("print-color-mode-supported")) out.keywords("print-color-mode-supported", ipp.colors)
        listOf("left", "top", "right", "bottom").forEachIndexed { i, side ->
            val margin = "media-$side-margin-supported"
            if (wanted(margin)) out.integer(margin, ipp.margins[i])
        }
    }

    private fun response(status: Int, requestId: Int, printerAttributes: (DataOutputStream) -> Unit): ByteArray {
        val bytes = ByteArrayOutputStream()
        val out = DataOutputStream(bytes)
        out.writeShort(0x0101)
        out.writeShort(status)
        out.writeInt(requestId)
        out.writeByte(0x01)
        out.value(0x47, "attributes-charset", "utf-8".toByteArray())
        out.value(0x48, "attributes-natural-language", "en".toByteArray())
        out.writeByte(0x04)
        printerAttributes(out)
        out.writeByte(0x03)
        return bytes.toByteArray()
    }

    private fun DataOutputStream.value(tag: Int, name: String, value: ByteArray) {
        writeByte(tag)
        writeShort(name.length)
        writeBytes(name)
        writeShort(value.size)
        write(value)
    }

    private fun DataOutputStream.keywords(name: String, values: List<String>) =
        values.forEachIndexed { i, v -> value(0x44, if (i == 0) name else "", v.toByteArray()) }

    private fun DataOutputStream.resolutions(name: String, dpis: List<Int>) = dpis.forEachIndexed { i, dpi ->
        value(0x32, if (i == 0) name else "", ByteBuffer.allocate(9).putInt(dpi).putInt(dpi).put(3).array())
    }

    private fun DataOutputStream.integer(name: String, v: Int) = value(0x21, name, ByteBuffer.allocate(4).putInt(v).array())

    private fun DataOutputStream.enum(name: String, v: Int) = value(0x23, name, ByteBuffer.allocate(4).putInt(v).array())
}
