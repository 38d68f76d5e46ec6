/*
 * Runs the initiator side of a three-message JSON handshake over a blocking Framer. It sends a
 * hello with a fresh X25519 ephemeral key, a session id and a nonce. It then requires the
 * hello_ack to echo that session id and to carry a valid Ed25519 signature over the transcript
 * hash, optionally pins the peer key by fingerprint, and replies with its own signature in auth.
 * The transcript hash is both the signed data and the HKDF salt, so both peers must build it from
 * the same fields in the same roles.
 */
package com.selvevo.borrow.crypto

import com.selvevo.borrow.protocol.Framer
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

/**
 * 密钥协商 + 身份互信。
 *
 * 协议（均为 JSON 帧明文）：
 *
 * initiator            responder
 *    | ---- hello ----->  |   (sid / v / id / name / ed25519 / x25519 eph / nonce)
 *    | <-- hello_ack ---  |   (同上 + sig 覆盖 transcript)
 *    | ---- auth ------>  |   (sig 覆盖 transcript)
 *
 * 验证对端的 Ed25519 签名（证明拥有私钥），再用双方 X25519 临时公钥做 ECDH，
 * 以 transcript 经 HKDF-SHA256 派生两个方向的会话密钥。
 *
 * 纯阻塞 IO（内部用 [Framer]）。
 */
object Handshake {

    const val PROTOCOL_VERSION = 2
    /**
     * Only these fields are hashed, initiator's first, so t and sig are never covered by the
     * signature.
     */
    val TRANSCRIPT_FIELDS = listOf("v", "sid", "id", "name", "ed", "eph", "nonce")
    /**
     * HKDF info string; both peers must use identical bytes, or their derived keys differ.
     */
    val HANDSHAKE_INFO = "selvevo-p2p/v1 keys".toByteArray(Charsets.US_ASCII)

    data class PeerPublic(val deviceId: String, val name: String, val publicRaw: ByteArray)

    data class HandshakeResult(val channel: SecureChannel, val peer: PeerPublic, val keyId: String)

    class HandshakeError(message: String) : Exception(message)

    /** 构造一侧的公开字段（不含 t/sid/sig）。 */
    fun sideFields(identity: Identity, ephPublic: ByteArray, nonce: String): Map<String, Any> =
        mapOf(
            "v" to PROTOCOL_VERSION,
            "id" to identity.deviceId,
            "name" to identity.name,
            "ed" to identity.publicB64,
            "eph" to B64.encode(ephPublic),
            "nonce" to nonce,
        )

    /** transcript：两侧 TRANSCRIPT_FIELDS 加 a_/b_ 前缀，经 CanonicalJson 序列化后取 SHA-256。 */
    fun transcript(first: Map<String, Any?>, second: Map<String, Any?>): ByteArray {
        val fmap = LinkedHashMap<String, Any?>()
        // Absent fields are stored as null rather than skipped, so the map always has the same
        // fourteen keys, whatever either side sent.
        for (k in TRANSCRIPT_FIELDS) fmap["a_$k"] = first[k]
        for (k in TRANSCRIPT_FIELDS) fmap["b_$k"] = second[k]
        val canon = CanonicalJson.dumps(fmap).toByteArray(Charsets.UTF_8)
        return Primitives.sha256(canon)
    }

    /** 由 X25519 共享密钥 + transcript 派生两把会话密钥。返回 (本端发送密钥, 本端接收密钥)。 */
    fun deriveKeys(shared: ByteArray, transcript: ByteArray, initiator: Boolean): Pair<ByteArray, ByteArray> {
        // An all-zero ECDH output is rejected before any key is derived from it.
        if (shared.isEmpty() || shared.all { it == 0.toByte() }) {
            throw HandshakeError("X25519 共享密钥非法（低阶点）")
        }
        val okm = Primitives.hkdfSha256(shared, transcript, HANDSHAKE_INFO, 64)
        // The first 32 bytes carry initiator-to-responder traffic and the last 32 the reverse. The
        // responder, passing initiator=false, gets the same pair swapped, so each side's send key
        // is the other's receive key.
        val iToR = okm.copyOfRange(0, 32)
        val rToI = okm.copyOfRange(32, 64)
        return if (initiator) iToR to rToI else rToI to iToR
    }

    /** 短指纹：SHA-256(共享密钥) 前 6 字节 hex。 */
    fun keyId(shared: ByteArray): String = Primitives.sha256Hex(shared).substring(0, 12)

    /** initiator 侧完整握手。失败时抛 [HandshakeError] 或底层异常。 */
    fun runInitiator(framer: Framer, identity: Identity, expectedPeerFingerprint: String? = null): HandshakeResult {
        // 1) 临时 X25519
        val ephPriv = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val ephPub = Primitives.x25519PublicOf(ephPriv)
        // 8 random bytes, base64; the ack must return this exact string or the handshake aborts.
        val sid = B64.encode(ByteArray(8).also { SecureRandom().nextBytes(it) })

        // 2) 发 hello
        val myFields = LinkedHashMap<String, Any?>()
        myFields["t"] = "hello"
        myFields["sid"] = sid
        myFields.putAll(sideFields(identity, ephPub, randomNonce()))
        sendJson(framer, myFields)

        // 3) 收 hello_ack
        val ack = recvJsonObject(framer).let { jsonToMap(it) }
        if (ack["t"] != "hello_ack") throw HandshakeError("期望 hello_ack，收到 ${ack["t"]}")
        if (ack["sid"] != sid) throw HandshakeError("会话 id 不匹配")
        // A missing or non-string ed, eph or sig field raises HandshakeError before any crypto
        // runs.
        val peerEd = B64.decode(ack["ed"] as? String ?: throw HandshakeError("hello_ack 缺 ed"))
        val peerEph = B64.decode(ack["eph"] as? String ?: throw HandshakeError("hello_ack 缺 eph"))
        val peerSig = B64.decode(ack["sig"] as? String ?: throw HandshakeError("hello_ack 缺 sig"))

        // Own hello goes first, so the initiator's fields always get the a_ prefix.
        val trans = transcript(myFields, ack)
        // 4) 验对端签名（证明拥有私钥）
        if (!Primitives.ed25519Verify(peerEd, peerSig, trans))
            throw HandshakeError("对端签名验证失败")
        // id and name come straight from the ack and default to an empty string when absent.
        val peer = PeerPublic((ack["id"] as? String) ?: "", (ack["name"] as? String) ?: "", peerEd)
        // A null or blank expectation skips pinning. Otherwise the comparison trims and ignores
        // case, so " ab12-cd34" matches "AB12-CD34".
        if (!expectedPeerFingerprint.isNullOrBlank()) {
            val fp = fingerprintOf(peerEd)
            if (!fp.equals(expectedPeerFingerprint.trim(), ignoreCase = true)) {
                throw HandshakeError("对端指纹不匹配：期望 $expectedPeerFingerprint，实际 $fp")
            }
        }

        // 5) 发 auth
        sendJson(framer, mapOf("t" to "auth", "sig" to B64.encode(identity.sign(trans))))

        // 6) 密钥派生（initiator：send = iToR）
        val shared = Primitives.x25519Shared(ephPriv, peerEph)
        val (sk, rk) = deriveKeys(shared, trans, initiator = true)
        val channel = SecureChannel(sk, rk)
        // keyId depends only on the shared secret, so both peers compute the same value.
        return HandshakeResult(channel, peer, keyId(shared))
    }

    /**
     * Same layout as Identity.fingerprint: digest bytes 8 to 11 as uppercase hex, split after four
     * characters, e.g. 1A2B3C4D becomes 1A2B-3C4D.
     */
    fun fingerprintOf(publicRaw: ByteArray): String =
        Primitives.sha256(publicRaw).copyOfRange(8, 12).toHex().uppercase().let { "${it.substring(0, 4)}-${it.substring(4)}" }

    private fun randomNonce(): String = B64.encode(ByteArray(16).also { SecureRandom().nextBytes(it) })

    // ---------------- JSON 明文帧收发 ----------------

    fun sendJson(framer: Framer, obj: Map<String, Any?>) {
        // One Framer frame per message, holding the UTF-8 bytes of the CanonicalJson text.
        framer.send(CanonicalJson.dumps(obj).toByteArray(Charsets.UTF_8))
    }

    fun sendJsonObject(framer: Framer, obj: JSONObject) {
        framer.send(CanonicalJson.dumps(jsonToMap(obj)).toByteArray(Charsets.UTF_8))
    }

    /**
     * A frame that is not a JSON object makes the org.json constructor throw.
     */
    fun recvJsonObject(framer: Framer): JSONObject =
        JSONObject(String(framer.recv(), Charsets.UTF_8))

    fun jsonToMap(obj: JSONObject): Map<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        for (key in obj.keys()) out[key] = fromJsonValue(obj.opt(key))
        return out
    }

    private fun fromJsonValue(v: Any?): Any? = when (v) {
        // JSONObject.NULL becomes Kotlin null, so an explicit null field fails the same "as?
        // String" checks as a missing one.
        null, JSONObject.NULL -> null
        is JSONObject -> jsonToMap(v)
        is JSONArray -> (0 until v.length()).map { fromJsonValue(v.opt(it)) }
        else -> v
    }

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
