/*
 * Finds IPP printers on the local network by mDNS and talks IPP to a chosen one. A background
 * thread multicasts a query for the IPP service and parses each reply packet into PrinterRec
 * entries. It stores them in an http or an https list under the instance lock, and the printers
 * getter reads those lists from other threads. Separately, getIppHeader builds an IPP request
 * body, getPrinterStatus posts it, and getPrinterCapabilitiesInfo turns the parsed response
 * attributes into Android print capabilities. Discovery runs until stop() clears the flag, all
 * passes finish or an error occurs.
 */
package com.mivilor.module_printer.model.service

import android.print.PrintAttributes
import android.print.PrinterCapabilitiesInfo
import android.print.PrinterId

import ch.ethz.vppserver.ippclient.IppTag
import com.mivilor.module_printer.detect.Merger
import com.mivilor.module_printer.detect.PrinterRec
import com.mivilor.module_printer.model.api.PrinterApi
import com.norrovik.module_base.utils.RetrofitFactory

import io.reactivex.rxjava3.core.Observable

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.nio.ByteBuffer

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

import org.cups4j.ipp.attributes.AttributeGroup

import timber.log.Timber

/**
 * Each pass sends one query and then reads replies until a 250 ms receive timeout, so with no stop
 * a full run takes at least 20 × 250 ms = 5 s.
 */
private const val MAX_PASSES = 20
private const val IPP_SERVICE = "_ipp._tcp.local."

internal val HEADER = byteArrayOf(0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0)
internal val FOOTER = byteArrayOf(0, 0, 12.toByte(), 0, 1)

/**
 * Thousandths of an inch per millimetre, used to turn millimetre sizes and margins into the mils
 * that PrintAttributes takes.
 */
private const val MM_IN_MILS = 39.3700787
internal var GROUP_ADDRESS = "224.0.0.251"
internal var GROUP_PORT = 5353
/**
 * Capacity of the direct buffer that getIppHeader writes each request into.
 */
var bufferSize: Short = 8192
/**
 * Shared by all instances and overwritten by every getIppHeader call.
 */
var operationID: Short = -1

/**
 * 通过 mDNS 搜索局域网内的 IPP 打印机（discover 为 false 时不搜索），并用 IPP 查询打印机状态和能力
 */
class PrinterModel(discover: Boolean = true) {
    /**
     * Written by stop() on the caller's thread and read by the discovery thread; volatile makes
     * the loops see the change.
     */
    @Volatile
    private var running = true
    /**
     * Guarded by the instance lock: onAnswer appends on the discovery thread and printers copies
     * on the caller's thread.
     */
    private val httpRecs = mutableListOf<PrinterRec>()
    private val httpsRecs = mutableListOf<PrinterRec>()

    /**
     * 已发现的打印机，https 优先，http 中没有 https 对应的也保留
     */
    val printers: List<PrinterRec>
        get() = synchronized(this) {
            // Builds a new list under the lock, so later replies don't change what callers hold;
            // https records go in first, and the http list is handed to Merger along with it.
            mutableListOf<PrinterRec>().apply { addAll(httpsRecs); Merger().merge(httpRecs, this) }
        }

    init {
        // The network work runs on its own thread so the constructor returns at once; with
        // discover false both lists stay empty.
        if (discover) Thread { discover() }.start()
    }

    fun stop() {
        running = false
    }

    private fun discover() {
        try {
            // use closes the socket on every exit, whether by stop, by running out of passes or by
            // an error.
            DatagramSocket().use { socket ->
                socket.soTimeout = 250
                val query = HEADER + encodeName(IPP_SERVICE) + FOOTER
                val buffer = ByteArray(9000)
                var pass = 0
                // pass++ < MAX_PASSES lets passes 0 to 19 run, so at most 20 queries are sent.
                while (running && pass++ < MAX_PASSES) {
                    socket.send(DatagramPacket(query, query.size, InetAddress.getByName(GROUP_ADDRESS), GROUP_PORT))
                    try {
                        // Reads every reply for this pass until the socket times out, then the
                        // outer loop sends the query again.
                        while (running) {
                            val packet = DatagramPacket(buffer, buffer.size)
                            socket.receive(packet)
                            // The 9000-byte buffer is reused, so only this packet's packet.length
                            // bytes are copied out for parsing.
                            onAnswer(packet.data.copyOf(packet.length))
                        }
                    } catch (e: SocketTimeoutException) {
                        // 本轮没有更多应答
                    }
                }
            }
        } catch (e: Exception) {
            // Any other failure, such as a send error or a reply that makes onAnswer throw, ends
            // discovery; records already found stay.
            Timber.e(e, "mDNS 搜索失败")
        }
    }

    /**
     * Builds the DNS wire form of a name: each dot-separated label prefixed by its byte length,
     * then a zero byte; e.g. "_ipp._tcp.local." becomes 4 "_ipp" 4 "_tcp" 5 "local" 0.
     */
    private fun encodeName(name: String): ByteArray {
        val out = mutableListOf<Byte>()
        name.trimEnd('.').split(".").forEach { label ->
            val bytes = label.toByteArray()
            out += bytes.size.toByte()
            out += bytes.toList()
        }
        out += 0
        return out.toByteArray()
    }

    /**
     * 解析一条 mDNS 应答：PTR 给出服务实例，SRV 给出主机和端口，TXT 中 rp 为队列、ty 为名称，A 为地址
     */
    private fun onAnswer(data: ByteArray) {
        val buf = ByteBuffer.wrap(data)
        // Skips the 2-byte id and 2-byte flags at the start of the DNS header.
        buf.position(4)
        val questions = buf.short.toInt() and 0xffff
        // Answer, authority and additional counts are summed, so records from all three sections
        // are parsed alike.
        val records = (buf.short.toInt() and 0xffff) + (buf.short.toInt() and 0xffff) + (buf.short.toInt() and 0xffff)
        // A question is its name followed by a 2-byte type and a 2-byte class, both skipped.
        repeat(questions) { readName(data, buf); buf.position(buf.position() + 4) }
        val services = mutableListOf<String>()
        val srv = HashMap<String, Pair<String, Int>>()
        val txt = HashMap<String, Map<String, String>>()
        val addresses = HashMap<String, String>()
        repeat(records) {
            val name = readName(data, buf)
            val type = buf.short.toInt() and 0xffff
            // Class and TTL are read only to step past them.
            buf.short
            buf.int
            val length = buf.short.toInt() and 0xffff
            // Every record ends by jumping to end, so unknown types or partly read data never
            // shift the start of the next record.
            val end = buf.position() + length
            when (type) {
                12 -> services += readName(data, buf)
                33 -> {
                    // Skips the SRV priority and weight to reach the port and the target host
                    // name.
                    buf.position(buf.position() + 4)
                    val port = buf.short.toInt() and 0xffff
                    srv[name] = readName(data, buf) to port
                }
                16 -> {
                    val entries = HashMap<String, String>()
                    while (buf.position() < end) {
                        val text = ByteArray(buf.get().toInt() and 0xff).also { buf.get(it) }.decodeToString()
                        // Each TXT string is a length-prefixed "key=value"; a string without "="
                        // is stored as a key with an empty value.
                        entries[text.substringBefore("=")] = text.substringAfter("=", "")
                    }
                    txt[name] = entries
                }
                1 -> addresses[name] = (0 until 4).joinToString(".") { (buf.get().toInt() and 0xff).toString() }
            }
            buf.position(end)
        }
        // Only PTR instances whose SRV record came in this same packet produce a printer; maps
        // from earlier packets are not kept.
        synchronized(this) {
            for (service in services) {
                val (target, port) = srv[service] ?: continue
                val entries = txt[service].orEmpty()
                val https = service.contains("._ipps.")
                // The name falls back to the first label of the instance. The host falls back to
                // the SRV target without its trailing dot when no A record for it is in the
                // packet. The queue is empty without an rp entry.
                val rec = PrinterRec(
                    entries["ty"] ?: service.substringBefore("."), if (https) "https" else "http",
                    addresses[target] ?: target.trimEnd('.'), port, entries["rp"] ?: ""
                )
                val recs = if (https) httpsRecs else httpRecs
                // Replies repeat across passes, so a record is appended only if none in its list
                // matches on toString, port and queue.
                if (recs.none { it.toString() == rec.toString() && it.port == rec.port && it.queue == rec.queue }) recs += rec
            }
        }
    }

    /**
     * Reads a possibly compressed name at buf's position and leaves buf just past that name's
     * bytes in the packet, not past any data a pointer leads to.
     */
    private fun readName(data: ByteArray, buf: ByteBuffer): String {
        val labels = mutableListOf<String>()
        var position = buf.position()
        var jumped = false
        while (true) {
            val length = data[position].toInt() and 0xff
            if (length == 0) {
                position++
                break
            }
            // Both top bits set mark a 2-byte pointer whose offset is the low 6 bits plus the next
            // byte; e.g. C0 0C points to offset 12.
            if (length and 0xc0 == 0xc0) {
                // Only the first pointer moves buf, to just after its 2 bytes; later labels and
                // jumps lie elsewhere in the packet.
                if (!jumped) buf.position(position + 2)
                jumped = true
                position = ((length and 0x3f) shl 8) or (data[position + 1].toInt() and 0xff)
                continue
            }
            labels += String(data, position + 1, length)
            position += length + 1
        }
        if (!jumped) buf.position(position)
        // Names keep a trailing dot, so PTR data, SRV keys and A keys compare as equal strings;
        // the root name yields ".".
        return labels.joinToString(".") + "."
    }

    /**
     * IPP 请求头（cups4j 的编码）：操作号、printer-uri、请求者、要查询的属性
     */
    fun getIppHeader(url: URL, map: Map<String, String>, operation: Int): ByteBuffer {
        operationID = operation.toShort()
        var buf = ByteBuffer.allocateDirect(bufferSize.toInt())
        buf = IppTag.getOperation(buf, operationID)
        buf = IppTag.getUri(buf, "printer-uri", url.toString())
        map["requesting-user-name"]?.let { buf = IppTag.getNameWithoutLanguage(buf, "requesting-user-name", it) }
        // The value is split on spaces to match how callers join it; only the first keyword
        // carries the attribute name and the rest pass null.
        map["requested-attributes"]?.split(" ")?.forEachIndexed { i, attribute ->
            buf = IppTag.getKeyword(buf, if (i == 0) "requested-attributes" else null, attribute)
        }
        buf = IppTag.getEnd(buf)
        // flip sets the limit to the bytes written and the position to 0, so a caller can size an
        // array from limit() and read the request into it.
        buf.flip()
        return buf
    }

    /**
     * 向打印机发送 IPP 请求
     */
    fun getPrinterStatus(url: String, bytes: ByteArray): Observable<ResponseBody> =
        RetrofitFactory.getInstance().create(PrinterApi::class.java)
            .getPrinterStatus(url, bytes.toRequestBody("application/ipp".toMediaType()))

    /**
     * 由打印机属性生成打印能力：纸张、分辨率、颜色模式、页边距
     */
    fun getPrinterCapabilitiesInfo(printerId: PrinterId, groups: List<AttributeGroup>): PrinterCapabilitiesInfo {
        // Flattens all groups into one map by attribute name; if a name repeats, the last one
        // wins.
        val attributes = groups.flatMap { it.attribute.orEmpty() }.associateBy { it.name }
        // Missing attributes give an empty list, so the loops below simply add nothing.
        fun values(name: String) = attributes[name]?.attributeValue.orEmpty().mapNotNull { it.value }
        // Margins arrive in hundredths of a millimetre: "423" is 4.23 mm, and 4.23 × 39.37 gives
        // 166 mils; a missing or non-numeric value gives 0.
        fun mils(hundredthsMm: String?) = ((hundredthsMm?.toIntOrNull() ?: 0) / 100.0 * MM_IN_MILS).toInt()
        val builder = PrinterCapabilitiesInfo.Builder(printerId)
        val defaultMedia = values("media-default").firstOrNull()
        for (media in values("media-supported")) {
            // Only names ending in _WxHmm or _WxHin are used, and the name serves as both id and
            // label. "iso_a4_210x297mm" gives 8267 by 11692 mils, and "na_letter_8.5x11in" gives
            // 8500 by 11000.
            val size = Regex("""_([0-9.]+)x([0-9.]+)(mm|in)$""").find(media) ?: continue
            val perUnit = if (size.groupValues[3] == "mm") MM_IN_MILS else 1000.0
            val width = (size.groupValues[1].toDouble() * perUnit).toInt()
            val height = (size.groupValues[2].toDouble() * perUnit).toInt()
            builder.addMediaSize(PrintAttributes.MediaSize(media, media, width, height), media == defaultMedia)
        }
        val defaultResolution = values("printer-resolution-default").firstOrNull()
        for (resolution in values("printer-resolution-supported")) {
            // The first two integers in the text become x and y dpi; e.g. "600x600dpi" gives 600
            // and 600.
            val (x, y) = Regex("""\d+""").findAll(resolution).map { it.value.toInt() }.toList()
            builder.addResolution(PrintAttributes.Resolution(resolution, "${x}x$y dpi", x, y), resolution == defaultResolution)
        }
        fun colorMode(keyword: String?) = if (keyword == "color") PrintAttributes.COLOR_MODE_COLOR else PrintAttributes.COLOR_MODE_MONOCHROME
        // Any keyword other than "color" counts as monochrome; the modes are OR-ed into one mask.
        val modes = values("print-color-mode-supported").map { colorMode(it) }.fold(0) { all, mode -> all or mode }
        // An empty supported list folds to 0 and falls back to monochrome, and a missing default
        // also means monochrome.
        builder.setColorModes(if (modes == 0) PrintAttributes.COLOR_MODE_MONOCHROME else modes, colorMode(values("print-color-mode-default").firstOrNull()))
        builder.setMinMargins(
            PrintAttributes.Margins(
                mils(values("media-left-margin-supported").firstOrNull()), mils(values("media-top-margin-supported").firstOrNull()),
                mils(values("media-right-margin-supported").firstOrNull()), mils(values("media-bottom-margin-supported").firstOrNull())
            )
        )
        return builder.build()
    }
}
