/*
 * Carries a parsed pairing endpoint, and token defaults to empty for codes that carry none.
 */
package com.selvevo.borrow.protocol

data class PairTarget(
    val host: String,
    val port: Int,
    val fingerprint: String,
    val token: String = "",
) {
    // 不输出 token
    override fun toString(): String = "PairTarget(host=$host, port=$port, fingerprint=$fingerprint)"
}
