/*
 * Tests PairDirectory.resolve against local HTTPS pairing directories. It checks that endpoints
 * are tried in order until one answers, that a rate limit and an unreachable service give distinct
 * exceptions and messages, and that a server without the pinned certificate is refused. Endpoints
 * reach the resolver as a comma-joined system property that each call sets anew.
 */
package com.selvevo.borrow

import com.selvevo.borrow.control.PairDirectory
import com.selvevo.borrow.protocol.PairCode
import com.selvevo.borrow.protocol.PairTarget
import com.selvevo.borrow.stubs.StandInPairingDirectory
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PairDirectoryTest {
    private val target = "lbp1:127.0.0.1:45900:AB12-CD34"

    /**
     * The property is set before each PairDirectory is built, so every call sees only the
     * endpoints it was given.
     */
    private fun resolve(code: String, vararg endpoints: String): PairTarget {
        System.setProperty("borrow.pairing.endpoints", endpoints.joinToString(","))
        return PairDirectory(RuntimeEnvironment.getApplication()).resolve(code)
    }

    @Test
    fun unreachableAndFailingEndpointsArePassedOverForTheNext() {
        StandInPairingDirectory().use { failing ->
            StandInPairingDirectory().use { working ->
                failing.failing = true
                working.register("LEND2026", target)
                // Port 1 on loopback refuses the connection, and the failing directory answers
                // with an error. Both are passed over, and the working one answers. The lowercase
                // dashed code resolves to the registered entry.
                assertEquals(PairCode.parse(target), resolve("lend-2026", "https://127.0.0.1:1", failing.url, working.url))
                // The failing directory is asked once, so a failed endpoint is not retried.
                assertEquals(1, failing.requests.get())
            }
        }
    }

    @Test
    fun tooFrequentQueriesAndNoAnsweringEndpointAreReported() {
        // With one query allowed per minute, the first query is answered, but the code is not
        // registered, so it still throws. The second query is refused by the limit with its own
        // message.
        StandInPairingDirectory(limitPerMinute = 1).use { directory ->
            assertThrows(IllegalArgumentException::class.java) { resolve("LEND2026", directory.url) }
            val error = assertThrows(IllegalArgumentException::class.java) { resolve("LEND2026", directory.url) }
            assertEquals("配对码查询过于频繁，请稍后再试", error.message)
        }
        // When no endpoint answers at all, the error type changes to IllegalStateException.
        val error = assertThrows(IllegalStateException::class.java) { resolve("LEND2026", "https://127.0.0.1:1") }
        assertEquals("暂时无法连接配对码查询服务，请检查校园私网、WG 或公网连接", error.message)
    }

    @Test
    fun aServerWithoutThePinnedCertificateIsNotTrusted() {
        // The empty temp file is deleted so that keytool creates a new keystore at that path.
        val keyStore = File.createTempFile("other", ".p12").apply { delete() }
        ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "other",
            "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
            "-keystore", keyStore.path, "-storetype", "PKCS12", "-storepass", "pairing",
        ).start().waitFor()
        StandInPairingDirectory(keyStore = keyStore).use { other ->
            other.register("LEND2026", target)
            assertThrows(IllegalStateException::class.java) { resolve("LEND2026", other.url) }
            // No request reached the other server, so the connection was dropped during TLS,
            // before any query was sent.
            assertEquals(0, other.requests.get())
        }
    }
}
