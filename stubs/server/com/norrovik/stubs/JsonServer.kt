// Shared plumbing of the HTTP stand-ins: a JDK HttpServer on this machine answering JSON.
package com.norrovik.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

open class JsonServer(host: String, port: Int) {
    protected val gson = Gson()
    val server: HttpServer = HttpServer.create(InetSocketAddress(host, port), 0)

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

    protected fun send(exchange: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** The server's answer format: code 1000 is success. */
    protected fun resp(code: Int, message: String, data: Any? = null) = mapOf("code" to code, "message" to message, "data" to data)
}
