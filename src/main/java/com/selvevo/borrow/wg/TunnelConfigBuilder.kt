/*
 * Builds a single-peer WireGuard Config from a key pair, the client tunnel address, the server key
 * and endpoint, DNS, an optional MTU and a route mode. The interface gets the client address and
 * DNS. The peer's allowed IPs come from RoutePlan.tunnelRoutes, so what the tunnel carries is
 * decided there.
 */
package com.selvevo.borrow.wg

import com.wireguard.config.Config
import com.wireguard.config.InetNetwork
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.net.InetAddress

/**
 * 构造 WireGuard Config（无 android.* 依赖）。
 */
object TunnelConfigBuilder {

    fun build(
        keyPair: KeyPair,
        clientTunnelIp: String,           // 如 "10.200.0.7"
        serverPublicKey: String,          // base64
        endpointHost: String,             // 如 "192.168.49.1"
        endpointPort: Int,                // 如 51820
        dnsServers: List<String>,
        selfPackageName: String,          // 排除自身应用
        routeMode: RoutePlan.Mode = RoutePlan.Mode.PUBLIC_ONLY,
        excludeCidrs: List<String>? = null,
        mtu: Int? = null
    ): Config {
        // The /32 prefix assigns only the single client address, and excluding selfPackageName
        // keeps this app's own traffic outside the tunnel.
        val ifaceBuilder = Interface.Builder()
            .setKeyPair(keyPair)
            .addAddress(InetNetwork.parse("$clientTunnelIp/32"))
            .excludeApplication(selfPackageName)
        // 无法解析的 DNS 地址被忽略
        dnsServers.forEach { dns ->
            runCatching { ifaceBuilder.addDnsServer(InetAddress.getByName(dns)) }
        }
        // A null mtu leaves the MTU unset.
        mtu?.let { ifaceBuilder.setMtu(it) }

        val routes = RoutePlan.tunnelRoutes(routeMode, excludeCidrs)
        val peerBuilder = Peer.Builder()
            .setPublicKey(Key.fromBase64(serverPublicKey))
            .parseEndpoint("$endpointHost:$endpointPort")
            .setPersistentKeepalive(25)
        // Each route must be valid CIDR text, because a malformed entry makes parse throw and no
        // Config is built.
        routes.forEach { peerBuilder.addAllowedIp(InetNetwork.parse(it)) }

        return Config.Builder()
            .setInterface(ifaceBuilder.build())
            .addPeer(peerBuilder.build())
            .build()
    }
}
