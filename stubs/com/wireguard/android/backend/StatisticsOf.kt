/*
 * Part of the VPN-device stand-in (see ShadowGoBackend): Statistics' constructor and add() are
 * package-private, so this helper lives in the library's package to build one.
 */
package com.wireguard.android.backend

import com.wireguard.crypto.Key

fun statisticsOf(peer: Key?, handshakeMillis: Long): Statistics =
    Statistics().apply { if (peer != null) add(peer, 0L, 0L, handshakeMillis) }
