/*
 * A handshake counts as fresh only if it is set, not in the future, and at most 180 seconds old.
 */
package com.selvevo.borrow.wg

object HandshakeHealth {
    private const val FRESH_WINDOW_MS = 180_000L

    fun fresh(epochMillis: Long, nowMillis: Long): Boolean =
        epochMillis > 0L && nowMillis >= epochMillis && nowMillis - epochMillis <= FRESH_WINDOW_MS
}
