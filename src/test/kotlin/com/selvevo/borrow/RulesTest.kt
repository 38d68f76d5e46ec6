/*
 * Plain JUnit tests of the protocol and storage rules: canonical JSON, framing, the encrypted
 * channel, invite outcomes, pair-code parsing, route arithmetic, address-book key pinning and the
 * control link's heartbeat. Tests that need a live stream use a connected pair of loopback sockets
 * from socketPair.
 */
package com.selvevo.borrow

import com.selvevo.borrow.contacts.AddressBook
import com.selvevo.borrow.control.ControlLink
import com.selvevo.borrow.crypto.B64
import com.selvevo.borrow.crypto.CanonicalJson
import com.selvevo.borrow.crypto.CryptoError
import com.selvevo.borrow.crypto.Handshake
import com.selvevo.borrow.crypto.SecureChannel
import com.selvevo.borrow.protocol.Framer
import com.selvevo.borrow.protocol.InviteOutcome
import com.selvevo.borrow.protocol.PairCode
import com.selvevo.borrow.protocol.PairTarget
import com.selvevo.borrow.wg.RoutePlan
import java.io.EOFException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    /**
     * The client connects before accept is called, which works because the pending connection
     * waits in the backlog of one. Closing the server afterwards leaves both connected sockets
     * open.
     */
    private fun socketPair(): Pair<Socket, Socket> = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
        Socket(server.inetAddress, server.localPort) to server.accept()
    }

    @Test
    fun canonicalJsonSortsKeysAndWritesEachValueForm() {
        // 1 and 2L are both written bare. The nested map's keys sort to y before z, and the empty
        // map gives {}.
        val text = CanonicalJson.dumps(mapOf("b" to listOf(1, 2L, 1.5, true, null), "a" to "q\"\\\n\u0001中", "c" to mapOf("z" to false, "y" to emptyMap<String, Any>())))
        assertEquals("{\"a\":\"q\\\"\\\\\\n\\u0001中\",\"b\":[1,2,1.5,true,null],\"c\":{\"y\":{},\"z\":false}}", text)
        // The output parses back through org.json into the same map.
        assertEquals(mapOf("a" to 1), Handshake.jsonToMap(JSONObject(CanonicalJson.dumps(mapOf("a" to 1)))))
        assertThrows(IllegalArgumentException::class.java) { CanonicalJson.dumps(mapOf("x" to Double.NaN)) }
    }

    @Test
    fun framerKeepsFrameBoundariesAndReportsACleanCloseAsEof() {
        val (a, b) = socketPair()
        val sender = Framer(a)
        val receiver = Framer(b)
        // An empty payload is just four zero header bytes, and recv still returns it as its own
        // frame.
        sender.send(ByteArray(0))
        // 70,000 is 0x00011170, so the header is 00 01 11 70. recv adds 1 shl 16 = 65536 to the
        // short 0x1170 = 4464 to rebuild 70,000.
        sender.send(ByteArray(70_000) { it.toByte() })
        assertArrayEquals(ByteArray(0), receiver.recv())
        assertArrayEquals(ByteArray(70_000) { it.toByte() }, receiver.recv())
        sender.close()
        // After the sender closes, the next read at a frame boundary returns -1, which recv turns
        // into EOFException.
        assertThrows(EOFException::class.java) { receiver.recv() }
    }

    @Test
    fun secureChannelWorksBothWaysAndRejectsAlteredOrReplayedFrames() {
        val k1 = ByteArray(32) { 1 }
        val k2 = ByteArray(32) { 2 }
        // The keys are mirrored: what one side sends with, the other receives with.
        val initiator = SecureChannel(k1, k2)
        val responder = SecureChannel(k2, k1)
        val first = initiator.encrypt("ping".toByteArray())
        assertEquals("ping", String(responder.decrypt(first)))
        assertEquals("pong", String(initiator.decrypt(responder.encrypt("pong".toByteArray()))))
        // The responder's receive counter is now 1, while first was sealed under counter 0. The
        // nonce differs and authentication fails. A failed decrypt does not advance the counter.
        assertThrows(CryptoError::class.java) { responder.decrypt(first) }
        // This frame is the initiator's second, and the responder expects counter 1. Only the
        // flipped bit makes it fail.
        val altered = initiator.encrypt("hello".toByteArray()).also { it[0] = (it[0].toInt() xor 1).toByte() }
        assertThrows(CryptoError::class.java) { responder.decrypt(altered) }
    }

    @Test
    fun inviteOutcomeTellsWaitingFromRefusalAndFailure() {
        assertEquals(InviteOutcome.Kind.WAIT, InviteOutcome.classifyInviteResult(mapOf("status" to "pending")).kind)
        assertEquals(
            InviteOutcome.Verdict(InviteOutcome.Kind.REFUSED, "出借方拒绝了借网请求：满了"),
            InviteOutcome.classifyInviteResult(mapOf("status" to "rejected", "reason" to "满了")),
        )
        // A null status falls to the else branch, so it is a failure and not a wait.
        assertEquals(InviteOutcome.Kind.FAILED, InviteOutcome.classifyInviteResult(mapOf("status" to null)).kind)
        // With no message, the reason falls back to the code.
        assertEquals("出借方报错：busy", InviteOutcome.classifyError(mapOf("code" to "busy")).reason)
    }

    /**
     * Builds an lbp2 code: the JSON fields in unpadded URL-safe Base64.
     */
    private fun lbp2(vararg fields: Pair<String, Any>) =
        "lbp2:" + B64.encode(JSONObject(mapOf(*fields)).toString().toByteArray()).trimEnd('=').replace('+', '-').replace('/', '_')

    @Test
    fun pairCodeAcceptsBothFormsAndRejectsMalformedOnes() {
        // Surrounding whitespace is trimmed, and the fingerprint's letter case is kept as given.
        assertEquals(PairTarget("192.168.49.1", 45900, "AB12-cd34"), PairCode.parse(" lbp1:192.168.49.1:45900:AB12-cd34 "))
        val fields = arrayOf("host" to "lender.lan", "port" to 45900, "fingerprint" to "AB12CD34", "token" to "t0k3n_-abcdef")
        assertEquals(PairTarget("lender.lan", 45900, "AB12CD34", "t0k3n_-abcdef"), PairCode.parse(lbp2(*fields)))
        // The rejected codes are an unknown prefix, port 0, a Z in the fingerprint, a missing
        // fingerprint, an extra JSON key, and a token that is too short.
        for (bad in listOf(
            "lbp3:192.168.49.1:45900:AB12-CD34",
            "lbp1:192.168.49.1:0:AB12-CD34",
            "lbp1:192.168.49.1:45900:AB12-CD3Z",
            "lbp1:192.168.49.1:45900",
            lbp2(*fields, "extra" to 1),
            lbp2(*fields.copyOf(3).filterNotNull().toTypedArray(), "token" to "short"),
        )) {
            assertThrows(bad, IllegalArgumentException::class.java) { PairCode.parse(bad) }
        }
        // A short code is trimmed, uppercased and stripped of its dash. Seven characters are
        // rejected.
        assertEquals("AB12CD34", PairCode.normalizeShort(" ab12-cd34 "))
        assertThrows(IllegalArgumentException::class.java) { PairCode.normalizeShort("AB12-CD3") }
    }

    @Test
    fun routePlanRoutesPublicSpaceAndKeepsTheTunnelSubnet() {
        val full = RoutePlan.tunnelRoutes(RoutePlan.Mode.FULL)
        val publicOnly = RoutePlan.tunnelRoutes(RoutePlan.Mode.PUBLIC_ONLY)
        assertEquals(RoutePlan.subtract(listOf("0.0.0.0/0"), RoutePlan.ALWAYS_EXCLUDED_V4), full)
        assertEquals(listOf("1.0.0.0/8", "2.0.0.0/7", "4.0.0.0/6", "8.0.0.0/5", "16.0.0.0/4"), full.take(5))
        // The tunnel subnet is routed in both modes. Private and shared ranges are routed only in
        // FULL. Loopback and multicast are never routed.
        for ((ip, inFull, inPublic) in listOf(
            Triple("8.8.8.8", true, true),
            Triple("10.200.0.7", true, true),
            Triple("10.1.2.3", true, false),
            Triple("192.168.1.1", true, false),
            Triple("100.64.0.1", true, false),
            Triple("127.0.0.1", false, false),
            Triple("224.0.0.1", false, false),
        )) {
            assertEquals(ip, inFull, RoutePlan.contains(full, ip))
            assertEquals(ip, inPublic, RoutePlan.contains(publicOnly, ip))
        }
        // FULL is exactly PUBLIC_ONLY plus the four private and shared ranges.
        assertEquals(RoutePlan.union(publicOnly, listOf("10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "100.64.0.0/10")), full)
    }

    @Test
    fun theAddressBookPinsTheKeyOfItsFirstConnection() {
        var stored = ""
        // The book reads and writes its whole state through these two lambdas, so stored shows
        // exactly what is persisted.
        val book = AddressBook({ stored }, { stored = it })
        val first = ByteArray(32) { 7 }
        // A first connection with no expected fingerprint is accepted and pins the key it saw.
        val entry = book.connected(null, "", "10.0.0.5", 45900, "", first, "出借方")
        assertTrue(entry.verified)
        assertEquals(Handshake.fingerprintOf(first), book.expectedIdentity(null, "10.0.0.5", 45900, "")?.fingerprint)
        val error = assertThrows(IllegalArgumentException::class.java) {
            // The same host and port presenting another key is refused.
            book.verifyPeer(entry.id, "10.0.0.5", 45900, "", ByteArray(32) { 8 })
        }
        assertTrue(error.message!!.startsWith("出借方身份已变化"))
        assertEquals(listOf(entry), AddressBook.decode(stored))
    }

    @Test
    fun controlLinkClosesALinkWhosePeerWentSilent() {
        val (a, b) = socketPair()
        val closed = CompletableFuture<String>()
        val peer = Handshake.PeerPublic("id", "name", ByteArray(32))
        // With a 50 ms tick and a miss limit of 2, the peer that never writes is declared dead.
        // The close callback receives a heartbeat-timeout reason within five seconds.
        ControlLink(Framer(a), SecureChannel(ByteArray(32), ByteArray(32)), peer, {}, { closed.complete(it) }, tick = 50L, missLimit = 2).start()
        assertTrue(closed.get(5, TimeUnit.SECONDS).startsWith("心跳超时"))
        // The test closes b itself afterwards.
        assertFalse(b.isClosed)
        b.close()
    }
}
