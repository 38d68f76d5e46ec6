/*
 * STAND-IN for the pairing directory, a server that can't be had here. An HTTPS server on this
 * machine whose certificate is the one in res/raw/pairing_campus (its key: stubs/pairing-directory.p12).
 * POST /v1/resolve {"code"} answers 200 {"connection_code"} for a registered code, 404 for an
 * unknown one, 429 past `limitPerMinute` requests a minute, and 500 while `failing` is set.
 * PairDirectory is pointed at it by the setting -Dborrow.pairing.endpoints=<url>[,<url>...].
 */
package com.selvevo.borrow.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class StandInPairingDirectory(
    port: Int = 0,
    keyStore: File = File("stubs/pairing-directory.p12"),
    private val limitPerMinute: Int = 60,
) : Closeable {
    private val codes = ConcurrentHashMap<String, String>()
    private val recent = ArrayDeque<Long>()
    val requests = AtomicInteger()
    @Volatile var failing = false
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "https://127.0.0.1:${server.address.port}"

    init {
        val password = "pairing".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
        server.createContext("/v1/resolve") { exchange ->
            requests.incrementAndGet()
            val code = runCatching { JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).getString("code") }.getOrNull()
            val connectionCode = code?.let { codes[it] }
            val status = when {
                failing -> 500
                tooOften() -> 429
                exchange.requestMethod != "POST" || code == null -> 400
                connectionCode == null -> 404
                else -> 200
            }
            val body = (if (status == 200) JSONObject(mapOf("connection_code" to connectionCode)) else JSONObject()).toString().toByteArray()
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @Synchronized
    private fun tooOften(): Boolean {
        val now = System.currentTimeMillis()
        while (recent.isNotEmpty() && now - recent.first() > 60_000L) recent.removeFirst()
        recent.addLast(now)
        return recent.size > limitPerMinute
    }

    fun register(code: String, connectionCode: String) {
        codes[code] = connectionCode
    }

    override fun close() = server.stop(0)
}
