// Stand-in for the printers' mDNS responders (devices): on a UDP port of this machine, answers each query for
// _ipp._tcp.local. with a PTR, SRV, TXT (rp queue, ty name) and A record per printer.
package com.norrovik.stubs

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException

/**
 * Unlike a device's mDNS responder on multicast port 5353, this stub listens on an ephemeral
 * loopback UDP port. To each query whose first question is exactly _ipp._tcp.local. (compression
 * pointers are not followed), it sends one unicast reply holding every printer's records.
 */
class MdnsResponder(private val printers: List<PrinterData>) {
    private val socket = DatagramSocket(InetSocketAddress("127.0.0.1", 0))
    val port: Int get() = socket.localPort
    @Volatile
    var queries = 0

    fun start() {
        Thread {
            val buffer = ByteArray(1500)
            try {
                while (true) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    socket.receive(packet)
                    if (question(packet.data) != "_ipp._tcp.local.") continue
                    queries++
                    val answer = answer()
                    socket.send(DatagramPacket(answer, answer.size, packet.socketAddress))
                }
            } catch (e: SocketException) {
                // stopped
            }
        }.start()
    }

    fun stop() = socket.close()

    private fun question(data: ByteArray): String {
        var at = 12
        val labels = mutableListOf<String>()
        while (data[at].toInt() != 0) {
            val length = data[at].toInt() and 0xff
            labels += String(data, at + 1, length)
            at += length + 1
        }
        return labels.joinToString(".") + "."
    }

    private fun answer(): ByteArray {
        val bytes = ByteArrayOutputStream()
        val out = DataOutputStream(bytes)
        out.writeShort(0)
        out.writeShort(0x8400)
        out.writeShort(0)
        out.writeShort(printers.size * 4)
        out.writeShort(0)
        out.writeShort(0)
        for (p in printers) {
            val instance = "${p.bleName}._ipp._tcp.local."
            val host = "${p.model}-${p.sn}.local."
            out.record("_ipp._tcp.local.", 12, name(instance))
            out.record(instance, 33, byteArrayOf(0, 0, 0, 0, (p.ipp.port shr 8).toByte(), p.ipp.port.toByte()) + name(host))
            out.record(instance, 16, listOf("rp=${p.ipp.queue}", "ty=${p.bleName}").flatMap { listOf(it.toByteArray().size.toByte()) + it.toByteArray().toList() }.toByteArray())
            out.record(host, 1, InetAddress.getByName(p.ip).address)
        }
        return bytes.toByteArray()
    }

    private fun name(text: String): ByteArray =
        text.trimEnd('.').split(".").flatMap { listOf(it.toByteArray().size.toByte()) + it.toByteArray().toList() }.toByteArray() + 0

    private fun DataOutputStream.record(owner: String, type: Int, data: ByteArray) {
        write(name(owner))
        writeShort(type)
        writeShort(1)
        writeInt(120)
        writeShort(data.size)
        write(data)
    }
}
