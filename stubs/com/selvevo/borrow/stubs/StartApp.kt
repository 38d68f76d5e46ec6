/*
 * The app's start on this machine. A phone is the app's real host; here Robolectric is, so the
 * start is this JUnit class (run it by name, see README). It starts the lender stand-in
 * (-Dlender.port, default 45900) and the pairing-directory stand-in (-Dpairing.port, default
 * 45910, short code LEND-2026 registered for the lender), launches MainActivity, and treats the
 * VPN consent as given. It then does what -Dsteps asks, as a user would on the screen: steps
 * separated by ';', "标签=文本" types into the field with that label, any other step clicks the
 * text and waits for the flow to settle. It prints every text the screen shows at the start and
 * after each click, and saves a screenshot to target/screenshots/start.png at the end.
 */
package com.selvevo.borrow.stubs

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.selvevo.borrow.ui.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1500dp")
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val lender = StandInLender(Integer.getInteger("lender.port", 45900))
        val directory = StandInPairingDirectory(Integer.getInteger("pairing.port", 45910))
        directory.register("LEND2026", lender.lbp2)
        System.setProperty("borrow.pairing.endpoints", directory.url)
        ShadowVpnService.setPrepareResult(null)
        println("出借方替身：127.0.0.1:${lender.port}，指纹 ${lender.identity.fingerprint}")
        println("配对码：LEND-2026 / ${lender.lbp1}")
        show()
        System.getProperty("steps").orEmpty().split(';').filter { it.isNotBlank() }.forEach { step ->
            println("步骤：$step")
            if ('=' in step) {
                rule.onAllNodes(hasSetTextAction() and hasText(step.substringBefore('='))).onFirst()
                    .performScrollTo().performTextReplacement(step.substringAfter('='))
            } else {
                rule.onAllNodes(hasText(step) and !hasSetTextAction()).onFirst().performScrollTo().performClick()
                rule.waitUntil(40_000) {
                    listOf("查询配对码", "连接中", "等待对方批准", "正在建隧道").none { rule.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() }
                }
                show()
            }
        }
        val png = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
        val bitmap = rule.onRoot().captureToImage().asAndroidBitmap()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("截图：${png.absolutePath}")
        directory.close()
        lender.close()
    }

    private fun show() {
        rule.waitForIdle()
        println("—— 屏幕 ——")
        printTexts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.children.forEach { printTexts(it) }
    }
}
