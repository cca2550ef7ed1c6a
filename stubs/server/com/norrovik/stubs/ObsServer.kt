// Stand-in for Huawei Cloud OBS object storage (https://<bucket>.obs.myhuaweicloud.com, reached through the hosts
// file): stores each PUT object in memory under bucket/key and answers 200 with its ETag; GET returns it.
package com.norrovik.stubs

import java.security.MessageDigest

class ObsServer(host: String = "127.0.0.10", port: Int = 443) : JsonServer(host, port, tls = true) {
    val objects = mutableMapOf<String, ByteArray>()

    init {
        server.createContext("/") { exchange ->
            val bucket = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(".obs.")
            val key = "$bucket${exchange.requestURI.path}"
            when (exchange.requestMethod) {
                "PUT" -> {
                    val bytes = exchange.requestBody.readBytes()
                    objects[key] = bytes
                    val md5 = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
                    exchange.responseHeaders.add("ETag", "\"$md5\"")
                    send(exchange, 200, ByteArray(0), "application/xml")
                }
                "GET" -> objects[key]?.let { send(exchange, 200, it, "application/pdf") } ?: send(exchange, 404, ByteArray(0), "application/xml")
                else -> send(exchange, 405, ByteArray(0), "application/xml")
            }
        }
    }
}
