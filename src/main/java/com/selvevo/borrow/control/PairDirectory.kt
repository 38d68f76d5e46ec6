/*
 * Turns pasted pairing text into a PairTarget. Prefixed full codes are parsed locally, and
 * anything else is sent as a short code to lookup endpoints, tried in order. A 404 or 429 reply
 * ends the search with a message for the user, and any other failure moves on to the next
 * endpoint. Campus endpoints bypass proxies and trust only a bundled certificate.
 */
package com.selvevo.borrow.control

import android.content.Context
import com.selvevo.borrow.R
import com.selvevo.borrow.protocol.PairCode
import com.selvevo.borrow.protocol.PairTarget
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

class PairDirectory(private val context: Context) {
  private class CodeRejected(message: String) : Exception(message)

  fun resolve(text: String): PairTarget {
    /**
     * The prefix check uses the trimmed text, but PairCode.parse receives the original string, and
     * this path makes no network call.
     */
    if (text.trim().startsWith("lbp1:") || text.trim().startsWith("lbp2:")) return PairCode.parse(text)
    val shortCode = PairCode.normalizeShort(text)
    val endpoints = System.getProperty("borrow.pairing.endpoints")?.split(",") ?: listOf(
      "https://10.20.32.13:45910",
      "https://10.201.250.10:45910",
      "https://pairing.example/p2p-pairing"
    )
    endpoints.forEach { base ->
      var connection: HttpsURLConnection? = null
      try {
        // Every base except the public one counts as campus, so it skips any system proxy and gets
        // a freshly built pinned socket factory.
        val campus = !base.contains("pairing.example")
        val url = URL("$base/v1/resolve")
        connection = (if (campus) url.openConnection(Proxy.NO_PROXY) else url.openConnection()) as HttpsURLConnection
        if (campus) connection.sslSocketFactory = pinnedSslSocketFactory()
        connection.connectTimeout = 3_000
        connection.readTimeout = 4_000
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { output ->
          output.write(JSONObject(mapOf("code" to shortCode)).toString().toByteArray(Charsets.UTF_8))
        }
        // Only 404 and 429 count as definitive answers that stop the loop; any other status gives
        // null, and the next endpoint is tried.
        val body = when (connection.responseCode) {
          HttpURLConnection.HTTP_OK -> connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
          HttpURLConnection.HTTP_NOT_FOUND -> throw CodeRejected("配对码不存在或已过期，请向出借方获取新码")
          429 -> throw CodeRejected("配对码查询过于频繁，请稍后再试")
          else -> null
        }
        if (body == null) return@forEach
        // An oversized body fails require, and the generic catch below turns that into trying the
        // next endpoint.
        require(body.length <= 16_384)
        return PairCode.parse(JSONObject(body).getString("connection_code"))
      } catch (error: CodeRejected) {
        // Because this is thrown from a catch clause, the catch below cannot swallow it, so it
        // leaves the loop; finally still disconnects.
        throw IllegalArgumentException(error.message)
      } catch (e: Exception) {
        // Endpoint unreachable or answer unusable: try the next one.
      } finally {
        connection?.disconnect()
      }
    }
    /**
     * This is reached only when every endpoint failed without a definitive answer, and error
     * throws IllegalStateException.
     */
    error("暂时无法连接配对码查询服务，请检查校园私网、WG 或公网连接")
  }

  private fun pinnedSslSocketFactory(): SSLSocketFactory {
    val certificateFactory = CertificateFactory.getInstance("X.509")
    val certificate = context.resources.openRawResource(R.raw.pairing_campus).use { input ->
      certificateFactory.generateCertificate(input)
    }
    val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
      load(null)
      setCertificateEntry("campus-pairing", certificate)
    }
    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
      init(store)
    }
    // Inside this lambda, context is the SSLContext, which shadows the class's Android Context.
    return SSLContext.getInstance("TLS").let { context ->
      context.init(null, factory.trustManagers, null)
      context.socketFactory
    }
  }
}
