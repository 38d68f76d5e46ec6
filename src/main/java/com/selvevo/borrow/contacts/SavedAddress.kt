/*
 * Immutable address-book entry for a peer, and because it is a data class, copy() with a new
 * publicKey also changes verified.
 */
package com.selvevo.borrow.contacts

/**
 * 保存的对端地址簿项 —— [publicKey] 非空即视为已验证（[verified]）。
 */
data class SavedAddress(
    val id: String,
    val label: String,
    val host: String = "",
    val port: Int = 45900,
    val pairCode: String = "",
    val fingerprint: String = "",
    val publicKey: String = "",          // 对端公钥，非空表示已钉扎
    val peerName: String = "",
    val lastConnected: Long = 0L,
) {
    /**
     * A key made only of whitespace still counts as unverified, because isNotBlank rejects it.
     */
    val verified: Boolean get() = publicKey.isNotBlank()

    // 手写 toString 排除密钥、配对码等敏感字段。
    override fun toString(): String = "SavedAddress(id=$id, verified=$verified)"
}
