/*
 * STAND-IN for the VPN device. GoBackend loads libwg-go.so and drives the OS tunnel, neither of
 * which exists on the JVM, so this Robolectric shadow (registered in robolectric.properties)
 * replaces it: it keeps each tunnel's state and config, calls Tunnel.onStateChange, and reports a
 * peer's latest handshake only once the peer endpoint of that config answered a UDP datagram. Like
 * WireGuard it retries every second until answered and handshakes again every two minutes.
 */
package com.selvevo.borrow.stubs

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Statistics
import com.wireguard.android.backend.Tunnel
import com.wireguard.android.backend.statisticsOf
import com.wireguard.config.Config
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoBackend::class)
class ShadowGoBackend {
    companion object {
        val states = ConcurrentHashMap<String, Tunnel.State>()
        val configs = ConcurrentHashMap<String, Config>()
        private val handshakes = ConcurrentHashMap<String, Long>()
    }

    @Implementation
    fun __constructor__(context: Context) = Unit

    @Implementation
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val next = if (state != Tunnel.State.TOGGLE) state
            else if (getState(tunnel) == Tunnel.State.UP) Tunnel.State.DOWN else Tunnel.State.UP
        handshakes.remove(tunnel.name)
        if (next == Tunnel.State.UP && config != null) {
            configs[tunnel.name] = config
            thread(isDaemon = true, name = "wg-shadow-handshake") { handshakeLoop(tunnel.name, config) }
        } else {
            configs.remove(tunnel.name)
        }
        states[tunnel.name] = next
        tunnel.onStateChange(next)
        return next
    }

    private fun handshakeLoop(name: String, config: Config) {
        val endpoint = config.peers.firstOrNull()?.endpoint?.orElse(null) ?: return
        DatagramSocket().use { socket ->
            socket.soTimeout = 1000
            while (configs[name] === config) {
                val initiation = "handshake_initiation".toByteArray()
                socket.send(DatagramPacket(initiation, initiation.size, InetAddress.getByName(endpoint.host), endpoint.port))
                val answered = runCatching { socket.receive(DatagramPacket(ByteArray(256), 256)) }.isSuccess
                if (answered && configs[name] === config) handshakes[name] = System.currentTimeMillis()
                Thread.sleep(if (answered) 120_000L else 1_000L)
            }
        }
    }

    @Implementation
    fun getState(tunnel: Tunnel): Tunnel.State = states[tunnel.name] ?: Tunnel.State.DOWN

    @Implementation
    fun getStatistics(tunnel: Tunnel): Statistics =
        statisticsOf(configs[tunnel.name]?.peers?.firstOrNull()?.publicKey, handshakes[tunnel.name] ?: 0L)

    @Implementation
    fun getVersion(): String = "stand-in"
}
