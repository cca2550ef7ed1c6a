// Shared plumbing of the HTTP stand-ins: a JDK HttpServer on this machine answering JSON.
package com.norrovik.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** [tls]: HTTPS with the certificate the build made (-Dstubs.keystore) for the code's fixed host names. */
open class JsonServer(host: String, port: Int, tls: Boolean = false) {
    protected val gson = Gson()
    /** Paths of the files served, in order. */
    val served = mutableListOf<String>()
    val server: HttpServer = if (!tls) HttpServer.create(InetSocketAddress(host, port), 0) else
        HttpsServer.create(InetSocketAddress(host, port), 0).apply { httpsConfigurator = HttpsConfigurator(sslContext()) }

    private fun sslContext(): SSLContext {
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("stubs.keystore")).inputStream().use { keys.load(it, "changeit".toCharArray()) }
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        factory.init(keys, "changeit".toCharArray())
        return SSLContext.getInstance("TLS").apply { init(factory.keyManagers, null, null) }
    }

    fun start() {
        server.start()
    }

    fun stop() = server.stop(0)

    /** Answers [path] with the JSON of what [handler] returns for the request body (an empty object when none). */
    protected fun route(path: String, handler: (HttpExchange, JsonObject) -> Any) {
        server.createContext(path) { exchange ->
            val text = exchange.requestBody.readBytes().decodeToString()
            val body = if (text.isBlank()) JsonObject() else gson.fromJson(text, JsonObject::class.java)
            send(exchange, 200, gson.toJson(handler(exchange, body)).toByteArray(), "application/json; charset=utf-8")
        }
    }

    /** Serves the files of stubs/data under [path]. */
    protected fun files(path: String, type: String) {
        server.createContext(path) { exchange ->
            served += exchange.requestURI.path
            val file = File("stubs/data", exchange.requestURI.path.substringAfterLast('/'))
            if (file.isFile) send(exchange, 200, file.readBytes(), type) else send(exchange, 404, ByteArray(0), type)
        }
    }

    protected fun send(exchange: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** The server's answer format: code 1000 is success. */
    protected fun resp(code: Int, message: String, data: Any? = null) = mapOf("code" to code, "message" to message, "data" to data)
}
