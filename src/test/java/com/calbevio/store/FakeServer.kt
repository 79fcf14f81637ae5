package com.calbevio.store

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/** A test's own server on STORE_SERVER's port, answering each request with [reply] (status, body; a redirect's body is its Location). */
class FakeServer(port: Int, reply: (path: String, body: String) -> Pair<Int, String>) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
        createContext("/") { ex ->
            val (status, body) = reply(ex.requestURI.toString(), ex.requestBody.readBytes().decodeToString())
            val bytes = body.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            if (status in 300..399) ex.responseHeaders.add("Location", body)
            ex.sendResponseHeaders(status, bytes.size.toLong().takeIf { it > 0 } ?: -1)
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }

    fun stop() = http.stop(0)
}
