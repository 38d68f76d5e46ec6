/*
 * Keeps a list of saved peer addresses, capped at 200. The list is loaded once through the read
 * callback and rewritten in full as JSON through write after every change. save records an address
 * from user input. connected records a finished handshake with the peer's 32-byte public key and
 * the current time. verifyPeer and expectedIdentity check an incoming key against entries whose
 * verified flag is set. Those entries are matched by id, by pair code, or by host and port. All
 * public methods lock on the instance, and every change goes through persist.
 */
package com.selvevo.borrow.contacts

import com.selvevo.borrow.crypto.B64
import com.selvevo.borrow.crypto.Handshake
import com.selvevo.borrow.protocol.PairCode
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** Local, bounded address book. */
class AddressBook(
    private val read: () -> String,
    private val write: (String) -> Unit,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /**
     * decode throws on malformed stored text, so construction fails rather than silently starting
     * empty. Blank text gives an empty book.
     */
    private var entries = decode(read())

    /**
     * Returns a sorted copy with the most recent connection first. Entries that were never
     * connected keep 0 and sort last.
     */
    @Synchronized
    fun list(): List<SavedAddress> = entries.sortedByDescending { it.lastConnected }

    @Synchronized
    fun save(
        label: String,
        host: String,
        port: Int,
        pairCode: String,
        fingerprint: String,
        selectedId: String? = null,
    ): SavedAddress {
        val cleanCode = normalizeCode(pairCode)
        // The host may be blank only when a pair code is given. A blank code with a blank host
        // fails here.
        val cleanHost = normalizeHost(host, required = cleanCode.isBlank())
        require(port in 1..65535) { "控制端口必须为 1–65535" }
        val cleanFingerprint = normalizeFingerprint(fingerprint)
        // A match by id wins over a match by code or by host and port. An unknown selectedId falls
        // back to the first such match, so saving the same code again updates that entry instead
        // of adding a second one.
        val existing = entries.firstOrNull { it.id == selectedId } ?: entries.firstOrNull {
            matches(it, cleanHost, port, cleanCode)
        }
        // A verified entry accepts only a blank fingerprint or the same one. For example, typed
        // "ab12cd34" normalizes to "AB12-CD34" and passes against a stored "AB12-CD34".
        require(existing == null || !existing.verified || cleanFingerprint.isBlank() || cleanFingerprint == existing.fingerprint) {
            "已验证指纹不能被改写；若是另一台设备，请新建地址"
        }
        // Public key, peer name and last connection time carry over unchanged. A blank host keeps
        // the old host only when the pair code is unchanged.
        val saved = SavedAddress(
            id = existing?.id ?: UUID.randomUUID().toString(),
            label = cleanLabel(label).ifBlank { existing?.label ?: cleanHost.ifBlank { "配对码设备" } },
            host = cleanHost.ifBlank { if (existing?.pairCode == cleanCode) existing.host else "" },
            port = port,
            pairCode = cleanCode,
            fingerprint = existing?.fingerprint?.takeIf { existing.verified } ?: cleanFingerprint,
            publicKey = existing?.publicKey.orEmpty(),
            peerName = existing?.peerName.orEmpty(),
            lastConnected = existing?.lastConnected ?: 0L,
        )
        replace(saved)
        return saved
    }

    @Synchronized
    fun expectedIdentity(selectedId: String?, host: String, port: Int, pairCode: String): SavedAddress? {
        val code = normalizeCode(pairCode)
        // The host is only validated for verified entries that are not selected by id.
        val matches = entries.filter {
            it.verified && (it.id == selectedId || matches(it, normalizeHost(host, required = false), port, code))
        }
        // Several verified matches are allowed only when all of them store the same public key.
        require(matches.map(SavedAddress::publicKey).distinct().size <= 1) {
            "保存的身份不一致，请核对地址簿后再连接"
        }
        return matches.firstOrNull()
    }

    @Synchronized
    fun verifyPeer(selectedId: String?, host: String, port: Int, pairCode: String, publicRaw: ByteArray) {
        // When no verified entry matches, there is nothing to compare, so the check passes.
        val expected = expectedIdentity(selectedId, host, port, pairCode) ?: return
        require(expected.publicKey == B64.encode(publicRaw)) {
            "出借方身份已变化；已停止连接，请与对方核对后删除旧地址再重新保存"
        }
    }

    @Synchronized
    fun connected(
        selectedId: String?,
        label: String,
        host: String,
        port: Int,
        pairCode: String,
        publicRaw: ByteArray,
        peerName: String,
    ): SavedAddress {
        // The check runs before any write, so a changed key throws and the book stays untouched.
        verifyPeer(selectedId, host, port, pairCode, publicRaw)
        val code = normalizeCode(pairCode)
        // Unlike save, this method requires a host.
        val endpoint = normalizeHost(host, required = true)
        require(port in 1..65535 && publicRaw.size == 32)
        val matching = entries.filter { it.id == selectedId || matches(it, endpoint, port, code) }
        // Every matching entry is removed when persisting, so duplicates for the same id, code or
        // endpoint merge into one entry that keeps the preferred id.
        val existing = matching.firstOrNull { it.id == selectedId } ?: matching.firstOrNull()
        val saved = SavedAddress(
            id = existing?.id ?: UUID.randomUUID().toString(),
            label = cleanLabel(label).ifBlank {
                existing?.label?.takeIf { it != "配对码设备" && it != existing.host }
                    ?: cleanLabel(peerName).ifBlank { endpoint }
            },
            host = endpoint,
            port = port,
            pairCode = code,
            fingerprint = Handshake.fingerprintOf(publicRaw),
            publicKey = B64.encode(publicRaw),
            peerName = cleanLabel(peerName),
            lastConnected = now(),
        )
        persist(entries.filterNot { it.id in matching.map(SavedAddress::id) } + saved)
        return saved
    }

    @Synchronized
    fun rename(id: String, label: String) {
        val clean = cleanLabel(label)
        require(clean.isNotBlank()) { "名称不能为空" }
        // An unknown id changes nothing, but the book is still written.
        persist(entries.map { if (it.id == id) it.copy(label = clean) else it })
    }

    @Synchronized
    fun delete(id: String) = persist(entries.filterNot { it.id == id })

    private fun replace(saved: SavedAddress) = persist(entries.filterNot { it.id == saved.id } + saved)

    private fun persist(next: List<SavedAddress>) {
        // The write happens before entries is replaced, so if write throws, the in-memory list
        // stays as it was.
        require(next.size <= 200) { "地址簿最多保存 200 条，请先删除不需要的地址" }
        write(encode(next))
        entries = next
    }

    companion object {
        /**
         * A non-blank code matches on pair code alone. Otherwise the host must match ignoring
         * case, and the port must be equal.
         */
        private fun matches(item: SavedAddress, host: String, port: Int, code: String): Boolean =
            (code.isNotBlank() && item.pairCode == code) ||
                (host.isNotBlank() && item.host.equals(host, ignoreCase = true) && item.port == port)

        /**
         * An empty label passes. Only length after trimming and control characters are rejected.
         */
        private fun cleanLabel(value: String): String = value.trim().takeIf {
            it.length <= 80 && it.none(Char::isISOControl)
        } ?: throw IllegalArgumentException("名称过长或含控制字符")

        /**
         * The host is lowercased before checking. The pattern allows colons, so a bare IPv6
         * literal passes, but brackets do not.
         */
        private fun normalizeHost(value: String, required: Boolean): String = value.trim().lowercase().also {
            require((!required && it.isBlank()) || it.matches(Regex("[A-Za-z0-9_.:-]{1,253}"))) {
                "请填写有效的出借方地址"
            }
        }

        /**
         * " ab12-cd34 " becomes "AB12CD34", then "AB12-CD34". Blank input returns "".
         */
        fun normalizeFingerprint(value: String): String = value.trim().replace("-", "").uppercase().also {
            require(it.isBlank() || it.matches(Regex("[0-9A-F]{8}"))) { "指纹应为 8 位十六进制字符" }
        }.let { if (it.isBlank()) "" else "${it.take(4)}-${it.drop(4)}" }

        // Long codes are validated by parsing and kept verbatim; short codes are normalized.
        private fun normalizeCode(value: String): String = value.trim().let {
            if (it.isBlank()) "" else if (it.startsWith("lbp1:") || it.startsWith("lbp2:")) {
                // parse is called only to validate the code, and its result is discarded.
                PairCode.parse(it)
                it
            } else PairCode.normalizeShort(it)
        }

        /**
         * The version written here must equal the one decode requires.
         */
        fun encode(entries: List<SavedAddress>): String = JSONObject().put("version", 1).put(
            "entries",
            JSONArray(entries.map {
                JSONObject()
                    .put("id", it.id)
                    .put("label", it.label)
                    .put("host", it.host)
                    .put("port", it.port)
                    .put("pair_code", it.pairCode)
                    .put("fingerprint", it.fingerprint)
                    .put("public_key", it.publicKey)
                    .put("peer_name", it.peerName)
                    .put("last_connected", it.lastConnected)
            }),
        ).toString()

        fun decode(text: String): List<SavedAddress> {
            if (text.isBlank()) return emptyList()
            return try {
                // Size, version and count are checked before any entry is built.
                require(text.length <= 1_000_000)
                val root = JSONObject(text)
                require(root.getInt("version") == 1)
                val values = root.getJSONArray("entries")
                require(values.length() <= 200)
                val decoded = (0 until values.length()).map { index ->
                    val item = values.getJSONObject(index)
                    val code = normalizeCode(item.optString("pair_code"))
                    val host = normalizeHost(item.optString("host"), required = code.isBlank())
                    val key = item.optString("public_key")
                    val fingerprint = normalizeFingerprint(item.optString("fingerprint"))
                    // A stored key must decode to 32 bytes, and its fingerprint must equal the
                    // normalized stored fingerprint.
                    require(key.isBlank() || (B64.decode(key).size == 32 &&
                        Handshake.fingerprintOf(B64.decode(key)) == fingerprint))
                    val port = item.getInt("port")
                    require(port in 1..65535)
                    SavedAddress(
                        id = item.getString("id").also { UUID.fromString(it) },
                        label = cleanLabel(item.getString("label")),
                        host = host,
                        port = port,
                        pairCode = code,
                        fingerprint = fingerprint,
                        publicKey = key,
                        peerName = cleanLabel(item.optString("peer_name")),
                        lastConnected = item.optLong("last_connected"),
                    )
                }
                // Duplicate ids reject the whole file.
                require(decoded.map { it.id }.distinct().size == decoded.size)
                decoded
            } catch (e: Exception) {
                // Every failure, including UUID and pair-code parsing, becomes this single error,
                // and the original cause is not attached.
                throw IllegalArgumentException("地址簿文件无效，已保留原数据；请清理应用数据或恢复备份后重试")
            }
        }
    }
}
