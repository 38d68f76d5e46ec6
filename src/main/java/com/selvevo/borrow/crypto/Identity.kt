/*
 * Holds a device's long-term Ed25519 seed and derives from its public key a device id and a
 * readable fingerprint. loadOrCreate reads the seed back from a JSON file, or generates a new one
 * and writes the file when it is absent or unreadable.
 */
package com.selvevo.borrow.crypto

import java.io.File
import java.security.SecureRandom
import org.json.JSONObject

/**
 * 持长期 Ed25519 私钥，以明文 JSON 存盘。
 */
class Identity(
    private val edPrivate: ByteArray,          // 32 字节 Ed25519 seed
    var name: String,
) {
    /**
     * Computed once at construction. deviceId takes digest bytes 0 to 7 and fingerprint bytes 8 to
     * 11 of the same SHA-256, so the two never overlap.
     */
    val publicRaw: ByteArray = Primitives.ed25519PublicOf(edPrivate)

    /** id = SHA-256(公钥) 前 8 字节 hex（16 位）。 */
    val deviceId: String = toHex(Primitives.sha256(publicRaw).copyOfRange(0, 8))

    /** 可读指纹：SHA-256(公钥) 第 8~11 字节（从 0 计）大写 hex 分两组。 */
    val fingerprint: String = toHex(Primitives.sha256(publicRaw).copyOfRange(8, 12))
        .uppercase().let { "${it.substring(0, 4)}-${it.substring(4)}" }

    val publicB64: String get() = B64.encode(publicRaw)

    fun sign(data: ByteArray): ByteArray = Primitives.ed25519Sign(edPrivate, data)

    /**
     * Of these fields, loadOrCreate reads back only ed25519_private. The name always comes from
     * the caller.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("version", 1)
        put("name", name)
        put("device_id", deviceId)
        put("ed25519_public", publicB64)
        put("ed25519_private", B64.encode(edPrivate))
    }

    companion object {
        private fun toHex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

        /** 读取 identity.json；不存在或损坏则新建。 */
        fun loadOrCreate(file: File, name: String): Identity {
            if (file.exists()) {
                try {
                    // Any failure here falls through to regeneration, which overwrites the file
                    // and yields a new deviceId.
                    val data = JSONObject(file.readText())
                    val priv = B64.decode(data.getString("ed25519_private"))
                    return Identity(priv, name)
                } catch (_: Throwable) {
                    // 损坏，重建
                }
            }
            val id = generate(name)
            // Parent directories are created first; writeText replaces any existing content.
            file.parentFile?.mkdirs()
            file.writeText(id.toJson().toString(2))
            return id
        }

        fun generate(name: String): Identity {
            // The 32 random bytes are used directly as the Ed25519 seed.
            val seed = ByteArray(32).also { SecureRandom().nextBytes(it) }
            return Identity(seed, name)
        }
    }
}
