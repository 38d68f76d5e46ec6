/*
 * Drives the whole borrow flow through MainActivity's Compose screen, with ShadowGoBackend in
 * place of the VPN device and a StandInLender on loopback. Each test fills in the form, clicks,
 * and waits for status text. It then checks the shadow's state and config for the "lbp-borrow"
 * tunnel, the address book as reread by a new BorrowEngine, and the messages the lender recorded
 * in received. setUp grants VPN preparation and starts a fresh lender. tearDown stops and forgets
 * the shared engine, so the next test builds its own.
 */
package com.selvevo.borrow

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.selvevo.borrow.control.BorrowEngine
import com.selvevo.borrow.stubs.ShadowGoBackend
import com.selvevo.borrow.stubs.StandInLender
import com.selvevo.borrow.stubs.StandInPairingDirectory
import com.selvevo.borrow.ui.BorrowViewModel
import com.selvevo.borrow.ui.MainActivity
import com.selvevo.borrow.wg.RoutePlan
import com.wireguard.android.backend.Tunnel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class BorrowFlowTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var lender: StandInLender

    @Before
    fun setUp() {
        // A null prepare result makes VpnService.prepare report that no consent screen is needed,
        // so the flow goes straight on to the tunnel.
        ShadowVpnService.setPrepareResult(null)
        lender = StandInLender()
    }

    @After
    fun tearDown() {
        dropRetainedEngine()
        lender.close()
    }

    /**
     * With the default empty fingerprint, nothing is checked on the first connection. The first
     * test shows that the lender's fingerprint is then stored and marked verified.
     */
    private fun borrowByAddress(port: Int = lender.port, fingerprint: String = "") {
        rule.click("使用地址连接")
        rule.type("出借方地址", "127.0.0.1")
        rule.type("端口", "$port")
        rule.type("出借方指纹", fingerprint)
        rule.click("借网")
    }

    private fun borrowWithCode(code: String) {
        rule.type("配对码", code)
        rule.click("借网")
    }

    @Test
    fun borrowByAddressConnectsAndPinsTheLender() {
        borrowByAddress()
        rule.await("隧道已连接")
        // The session id and tunnel address shown are the ones the lender hands out.
        rule.onNodeWithText("会话：s-2", substring = true).assertExists()
        rule.onNodeWithText("隧道地址：10.200.0.2", substring = true).assertExists()
        // The default route mode is PUBLIC_ONLY, so the card shows that plan's segment count.
        rule.onNodeWithText("（${RoutePlan.tunnelRoutes(RoutePlan.Mode.PUBLIC_ONLY).size} 段）", substring = true).assertExists()
        assertEquals(Tunnel.State.UP, ShadowGoBackend.states["lbp-borrow"])
        // A new BorrowEngine on the same context reads the saved address book, so this checks what
        // was persisted and not what the screen holds.
        val entry = BorrowEngine(rule.activity.applicationContext).addresses.value.single()
        assertTrue(entry.verified)
        assertEquals(lender.identity.fingerprint, entry.fingerprint)
    }

    @Test
    fun disconnectReleasesTheSessionAndTakesTheTunnelDown() {
        borrowByAddress()
        rule.await("隧道已连接")
        rule.click("断开")
        rule.await("已断开")
        // Disconnecting must send a release that carries the live session id.
        assertTrue(lender.received.any { it["type"] == "release" && it["session_id"] == "s-2" })
        assertEquals(Tunnel.State.DOWN, ShadowGoBackend.states["lbp-borrow"])
    }

    @Test
    fun clearingAnotherHolderOfTheEngineKeepsTheSessionUp() {
        borrowByAddress()
        rule.await("隧道已连接")
        val other = ViewModelStore()
        // A second BorrowViewModel in its own store shares the static engine. Clearing that store
        // must not stop the session that the activity's view model still uses. The one-second
        // sleep gives any stop that was triggered time to show.
        ViewModelProvider(other, ViewModelProvider.AndroidViewModelFactory.getInstance(rule.activity.application))[BorrowViewModel::class.java]
        other.clear()
        Thread.sleep(1_000)
        rule.onNodeWithText("隧道已连接").assertExists()
        assertEquals(Tunnel.State.UP, ShadowGoBackend.states["lbp-borrow"])
    }

    @Test
    fun fullPairCodesOfBothFormsConnect() {
        // Between codes the test disconnects, so each borrow starts from the idle state.
        for (code in listOf(lender.lbp1, lender.lbp2)) {
            borrowWithCode(code)
            rule.await("隧道已连接")
            rule.click("断开")
            rule.await("已断开")
        }
        // Only the last invite comes from the lbp2 code, and that is the form that carries a
        // pairing token.
        assertEquals(lender.pairingToken, lender.received.last { it["type"] == "invite" }["pairing_token"])
    }

    @Test
    fun shortCodeIsLookedUpInThePairingDirectory() {
        StandInPairingDirectory().use { directory ->
            System.setProperty("borrow.pairing.endpoints", directory.url)
            directory.register("LEND2026", lender.lbp2)
            // An unknown code fails at the pair-code stage. Seven characters are rejected before
            // any lookup. A lowercase code with a dash matches the registered uppercase code.
            borrowWithCode("abcd-2345")
            rule.await("配对码不存在或已过期")
            rule.onNodeWithText("失败（pair-code）").assertExists()
            borrowWithCode("lend-202")
            rule.await("请输入完整的 8 位配对码")
            borrowWithCode("lend-2026")
            rule.await("隧道已连接")
        }
    }

    @Test
    fun failuresEndOnTheStatusCardWithTheirStage() {
        // The lender's refusal reason is appended after a colon.
        lender.refuseReason = "今天不借"
        borrowByAddress()
        rule.await("失败（invite）")
        rule.onNodeWithText("出借方拒绝了借网请求：今天不借").assertExists()

        // A fingerprint that does not match the lender fails at the handshake stage.
        rule.type("出借方指纹", "0000-0000")
        rule.click("借网")
        rule.await("失败（handshake）")
        rule.onNodeWithText("对端指纹不匹配", substring = true).assertExists()

        // The port is read before close, because the failure text quotes it.
        val port = lender.port
        lender.close()
        rule.type("出借方指纹", "")
        rule.click("借网")
        rule.await("失败（connect）")
        rule.onNodeWithText("连不上 127.0.0.1:$port（对方没在跑，或端口不对）").assertExists()
    }

    @Test
    fun theLenderCanEndALiveSession() {
        // Each ending is a reason text paired with the action that causes it. All three must end
        // at the connection stage.
        val endings = listOf<Pair<String, () -> Unit>>(
            "出借方收回了网络" to { lender.revoke("出借方收回了网络") },
            "出借方报错：维护中" to { lender.sendError("维护中") },
            "控制连接断开" to { lender.close() },
        )
        borrowByAddress()
        endings.forEachIndexed { index, (reason, end) ->
            if (index > 0) rule.click("借网")
            rule.await("隧道已连接")
            end()
            rule.await(reason)
            rule.onNodeWithText("失败（connection）").assertExists()
        }
    }

    @Test
    fun routeModeDecidesThePeerRoutes() {
        // The mode is chosen before connecting. The peer's allowed IPs must then equal exactly the
        // FULL route set.
        rule.click("全量接管（所有 IPv4 都走借网）")
        borrowByAddress()
        rule.await("隧道已连接")
        val full = RoutePlan.tunnelRoutes(RoutePlan.Mode.FULL)
        rule.onNodeWithText("路由：全量接管（${full.size} 段）", substring = true).assertExists()
        assertEquals(full.toSet(), ShadowGoBackend.configs["lbp-borrow"]!!.peers.single().allowedIps.map { it.toString() }.toSet())
    }
}
