/*
 * Parses a pasted pairing code into a PairTarget from one of two forms: a colon-separated lbp1
 * form with no token, or an lbp2 form holding URL-safe Base64 JSON with exactly four keys. Both
 * forms then go through the same host, port and fingerprint checks. Any failure, including number
 * or JSON errors, is rethrown as one IllegalArgumentException with a user-facing message.
 */
package com.selvevo.borrow.protocol

import com.selvevo.borrow.crypto.B64
import org.json.JSONObject

/** 解析出借方提供的配对码。 */
object PairCode {
    fun parse(text: String): PairTarget = try {
        val value = text.trim()
        require(value.length <= 4096)
        val target = if (value.startsWith("lbp1:")) {
            val parts = value.split(':')
            require(parts.size == 4)
            PairTarget(parts[1], parts[2].toInt(), parts[3])
        } else {
            if (!value.startsWith("lbp2:")) throw IllegalArgumentException()
            val suffix = value.substring(5)
            require(Regex("[A-Za-z0-9_-]+").matches(suffix))
            // URL 安全的 Base64，补齐填充后解码
            val padded = suffix.replace('-', '+').replace('_', '/') + "=".repeat((4 - suffix.length % 4) % 4)
            val json = JSONObject(String(B64.decode(padded), Charsets.UTF_8))
            require(json.length() == 4 && json.get("port") is Int && json.get("host") is String && json.get("fingerprint") is String && json.get("token") is String)
            PairTarget(json.getString("host"), json.getInt("port"), json.getString("fingerprint"), json.getString("token")).also {
                require(Regex("[A-Za-z0-9_-]{8,256}").matches(it.token))
            }
        }
        require(Regex("[A-Za-z0-9_.:-]{1,253}").matches(target.host))
        require(target.port in 1..65535)
        require(Regex("[0-9A-Fa-f]{4}-?[0-9A-Fa-f]{4}").matches(target.fingerprint))
        target
    } catch (e: Exception) {
        throw IllegalArgumentException("配对码格式无效，请完整复制出借方提供的配对码")
    }

    /**
     * Dashes are dropped and letters uppercased, so " abcd-1234 " becomes "ABCD1234"; any result
     * other than 8 letters or digits is rejected.
     */
    fun normalizeShort(text: String): String {
        val value = text.trim().replace("-", "").uppercase()
        require(value.matches(Regex("[A-Z0-9]{8}"))) { "请输入完整的 8 位配对码" }
        return value
    }
}
