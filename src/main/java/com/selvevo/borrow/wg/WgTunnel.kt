/*
 * Drives one named tunnel through a wireguard-android Backend. It brings the tunnel up or down and
 * reads its state, handshake time and version. A private Tunnel object is passed to every backend
 * call and copies state-change callbacks into lastState. state() falls back to lastState when the
 * backend query fails.
 */
package com.selvevo.borrow.wg

import android.content.Context
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config

/**
 * 基于 wireguard-android Backend 的 WireGuard 隧道（按 Context 构造时使用 userspace GoBackend）。
 */
class WgTunnel(
    private val backend: Backend,
    private val tunnelName: String = "lbp-borrow",
) {
    constructor(
        context: Context,
        tunnelName: String = "lbp-borrow",
    ) : this(GoBackend(context.applicationContext), tunnelName)

    private val tunnelImpl: Tunnel = object : Tunnel {
        override fun getName(): String = tunnelName
        override fun onStateChange(state: Tunnel.State) {
            lastState = state
        }
    }

    /**
     * Volatile, so a state written by onStateChange is visible to readers on other threads.
     */
    @Volatile
    var lastState: Tunnel.State = Tunnel.State.DOWN
        private set

    fun up(config: Config) {
        backend.setState(tunnelImpl, Tunnel.State.UP, config)
    }

    fun down() {
        backend.setState(tunnelImpl, Tunnel.State.DOWN, null)
        // Throws IllegalStateException if the backend still reports a state other than DOWN after
        // setState.
        check(backend.getState(tunnelImpl) == Tunnel.State.DOWN) { "VPN 未确认停止" }
    }

    /**
     * 最近一次与任一 peer 的握手时间戳（epoch ms）。
     * 无 peer 或握手未完成时返回 0。
     */
    fun handshakeEpochMillis(): Long {
        val stats = backend.getStatistics(tunnelImpl)
        // Takes the latest handshake over all peers. For example, peers at 0 and 5000 give 5000, a
        // peer with no stats counts as 0, and no peers at all gives 0.
        return stats.peers().maxOfOrNull { stats.peer(it)?.latestHandshakeEpochMillis() ?: 0L } ?: 0L
    }


    fun state(): Tunnel.State =
        runCatching { backend.getState(tunnelImpl) }.getOrElse { lastState }

    /**
     * Returns "unknown" when getVersion throws.
     */
    fun version(): String =
        runCatching { backend.getVersion() }.getOrDefault("unknown")
}
