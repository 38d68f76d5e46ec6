/*
 * STAND-IN for the lender, which is another program on the lender's machine. It listens on one
 * TCP port for the control connection and on the same UDP port for WireGuard, all on this machine.
 * It runs the responder side of Handshake with the app's own crypto classes, then speaks the
 * control protocol over ControlLink: an invite gets an invite_result that waits, then a
 * session_grant whose params it computes (a client address from its tunnel subnet, its own
 * WireGuard public key and UDP port). It answers ping, records every message (release among
 * them), can refuse invites, checks the pairing token of its lbp2 code, and can revoke or send an
 * error. Any datagram on its UDP port is answered, as a peer answers a WireGuard handshake.
 * Run it as its own program with `main` (setting: -Dlender.port, default 45900).
 */
package com.selvevo.borrow.stubs

import com.selvevo.borrow.control.ControlLink
import com.selvevo.borrow.crypto.B64
import com.selvevo.borrow.crypto.Handshake
import com.selvevo.borrow.crypto.Identity
import com.selvevo.borrow.crypto.Primitives
import com.selvevo.borrow.crypto.SecureChannel
import com.selvevo.borrow.protocol.Framer
import com.selvevo.borrow.wg.RoutePlan
import com.wireguard.crypto.KeyPair
import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.json.JSONObject

class StandInLender(port: Int = 0, name: String = "出借方") : Closeable {
    val identity = Identity.generate(name)
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort
    private val udp = DatagramSocket(server.localPort, InetAddress.getLoopbackAddress())
    private val wireguardKeys = KeyPair()
    private val nextHost = AtomicInteger(2)
    val pairingToken: String = urlSafeBase64(ByteArray(18).also { SecureRandom().nextBytes(it) })

    /** Non-null: every invite is refused with this reason. */
    @Volatile var refuseReason: String? = null
    val received = CopyOnWriteArrayList<Map<String, Any?>>()
    private val links = CopyOnWriteArrayList<ControlLink>()

    val lbp1: String get() = "lbp1:127.0.0.1:$port:${identity.fingerprint}"
    val lbp2: String get() {
        val json = JSONObject(mapOf("host" to "127.0.0.1", "port" to port, "fingerprint" to identity.fingerprint, "token" to pairingToken))
        return "lbp2:" + urlSafeBase64(json.toString().toByteArray())
    }

    private fun urlSafeBase64(bytes: ByteArray) = B64.encode(bytes).trimEnd('=').replace('+', '-').replace('/', '_')

    init {
        thread(isDaemon = true, name = "lender-accept") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true, name = "lender-session") { runCatching { serve(socket) }.onFailure { socket.close() } }
            }
        }
        thread(isDaemon = true, name = "lender-wireguard") {
            val packet = DatagramPacket(ByteArray(2048), 2048)
            while (!udp.isClosed) {
                runCatching { udp.receive(packet) }.getOrNull() ?: break
                val answer = "handshake_response".toByteArray()
                udp.send(DatagramPacket(answer, answer.size, packet.socketAddress))
            }
        }
    }

    // 应答方握手：收 hello，回 hello_ack（签 transcript），验 auth，派生密钥后转入控制通道。
    private fun serve(socket: Socket) {
        val framer = Framer(socket)
        val hello = Handshake.jsonToMap(Handshake.recvJsonObject(framer))
        check(hello["t"] == "hello")
        val ephPrivate = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val nonce = B64.encode(ByteArray(16).also { SecureRandom().nextBytes(it) })
        val ack = LinkedHashMap<String, Any?>()
        ack["t"] = "hello_ack"
        ack["sid"] = hello["sid"]
        ack.putAll(Handshake.sideFields(identity, Primitives.x25519PublicOf(ephPrivate), nonce))
        val transcript = Handshake.transcript(hello, ack)
        ack["sig"] = B64.encode(identity.sign(transcript))
        Handshake.sendJson(framer, ack)
        val auth = Handshake.jsonToMap(Handshake.recvJsonObject(framer))
        val peerEd = B64.decode(hello["ed"] as String)
        check(auth["t"] == "auth" && Primitives.ed25519Verify(peerEd, B64.decode(auth["sig"] as String), transcript))
        val shared = Primitives.x25519Shared(ephPrivate, B64.decode(hello["eph"] as String))
        val (sendKey, receiveKey) = Handshake.deriveKeys(shared, transcript, initiator = false)
        val peer = Handshake.PeerPublic(hello["id"] as? String ?: "", hello["name"] as? String ?: "", peerEd)
        lateinit var link: ControlLink
        link = ControlLink(framer, SecureChannel(sendKey, receiveKey), peer, { onMessage(link, it) }, { links.remove(link) })
        links += link
        link.start()
    }

    private fun onMessage(link: ControlLink, message: Map<String, Any?>) {
        received += message
        if (message["type"] != "invite") return
        val token = message["pairing_token"] as? String
        val refusal = refuseReason ?: if (token != null && token != pairingToken) "配对令牌无效" else null
        if (refusal != null) {
            link.send(mapOf("type" to "invite_result", "status" to "rejected", "reason" to refusal))
            return
        }
        link.send(mapOf("type" to "invite_result", "status" to "pending"))
        val host = nextHost.getAndIncrement()
        link.send(mapOf(
            "type" to "session_grant",
            "session_id" to "s-$host",
            "lease_text" to "2 小时",
            "params" to mapOf(
                "client_tunnel_ip" to RoutePlan.TUNNEL_SUBNET_V4.substringBefore('/').substringBeforeLast('.') + ".$host",
                "server_public_key" to wireguardKeys.publicKey.toBase64(),
                "endpoint_port" to port,
                "egress_label" to "出借方默认出口",
            ),
        ))
    }

    fun revoke(reason: String) = links.forEach { it.send(mapOf("type" to "revoke", "reason" to reason)) }

    fun sendError(message: String) = links.forEach { it.send(mapOf("type" to "error", "message" to message)) }

    override fun close() {
        server.close()
        udp.close()
        links.forEach { it.close("出借方退出") }
    }
}

fun main() {
    val lender = StandInLender(Integer.getInteger("lender.port", 45900))
    println("出借方替身已启动：127.0.0.1:${lender.port}（TCP 控制 / UDP WireGuard）")
    println("指纹 ${lender.identity.fingerprint}")
    println("配对码 ${lender.lbp1}")
    println("免审批码 ${lender.lbp2}")
    Thread.currentThread().join()
}
