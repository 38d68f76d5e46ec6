/*
 * Compose tests of MainActivity under Robolectric for the device identity, the address-book form
 * and list, and a stored book that cannot be read. restart stands for a new app start. It drops
 * the shared engine, clears the view models and recreates the activity, so the state shown after
 * it comes from storage. storedBook reads the persisted book through a new engine and does not
 * depend on the screen.
 */
package com.selvevo.borrow

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.selvevo.borrow.control.BorrowEngine
import com.selvevo.borrow.crypto.Identity
import com.selvevo.borrow.ui.MainActivity
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = dropRetainedEngine()

    // A new start of the app: a new activity, view model and engine.
    private fun restart() {
        // The engine is dropped first, so the recreated activity's view model builds a new one
        // that rereads storage.
        dropRetainedEngine()
        rule.activity.viewModelStore.clear()
        rule.activityRule.scenario.recreate()
    }

    private fun storedBook() = BorrowEngine(rule.activity.applicationContext).addresses.value

    @Test
    fun startShowsTheFingerprintOfTheIdentityItCreatedOnce() {
        val file = File(rule.activity.filesDir, "identity.json")
        // The identity file already exists once the activity is up.
        assertTrue(file.exists())
        val stored = file.readText()
        // loadOrCreate on the existing file loads it, giving the fingerprint that the screen
        // should show.
        val fingerprint = Identity.loadOrCreate(file, "Android").fingerprint
        rule.onNodeWithText("本机指纹 $fingerprint").assertExists()
        restart()
        rule.onNodeWithText("本机指纹 $fingerprint").assertExists()
        // Unchanged file text after a restart shows the identity is created once and not
        // rewritten.
        assertEquals(stored, file.readText())
    }

    @Test
    fun addressBookSavesFillsRenamesAndDeletes() {
        rule.click("使用地址连接")
        rule.type("标签", "实验室")
        rule.type("出借方地址", "10.0.0.5")
        rule.type("端口", "45901")
        rule.click("保存")
        rule.onNodeWithText("已保存「实验室」").assertExists()
        rule.onNodeWithText("地址簿 · 1").assertExists()

        rule.click("新建")
        rule.onNodeWithText("请输入新的连接信息").assertExists()
        // New clears the form, so no text field still holds the saved host.
        rule.onNode(hasSetTextAction() and hasText("10.0.0.5")).assertDoesNotExist()

        // The route-mode rows are the first two selectable nodes, the entry's radio is next.
        rule.onAllNodes(isSelectable())[2].performScrollTo().performClick()
        rule.onNodeWithText("已填入「实验室」").assertExists()
        rule.onNode(hasSetTextAction() and hasText("10.0.0.5")).assertExists()
        rule.onNode(hasSetTextAction() and hasText("45901")).assertExists()

        rule.click("改名")
        // The rename dialog's field and save button come after the form's, hence onLast. A name of
        // only spaces is rejected.
        rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("  ")
        rule.onAllNodes(hasClickAction() and hasText("保存")).onLast().performClick()
        rule.onNodeWithText("名称不能为空").assertExists()
        rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("宿舍")
        rule.onAllNodes(hasClickAction() and hasText("保存")).onLast().performClick()
        rule.onAllNodesWithText("宿舍").assertCountEquals(2) // the entry and the form's label
        assertEquals(listOf("宿舍" to "10.0.0.5"), storedBook().map { it.label to it.host })

        rule.click("删除")
        // The second Delete is the confirmation in the dialog.
        rule.onAllNodes(hasClickAction() and hasText("删除")).onLast().performClick()
        rule.onNodeWithText("还没有保存的地址").assertExists()
        assertEquals(emptyList<Any>(), storedBook())
    }

    @Test
    fun anUnreadableStoredBookShowsItsErrorAndRefusesWrites() {
        val preferences = rule.activity.getSharedPreferences("address_book", 0)
        // commit writes synchronously, so the broken value is on disk before the restart reads it.
        preferences.edit().putString("entries", "{broken").commit()
        restart()
        rule.onNodeWithText("地址簿文件无效，已保留原数据；请清理应用数据或恢复备份后重试").assertExists()
        rule.type("配对码", "ABCD2345")
        rule.click("保存")
        // A save is refused while the stored book cannot be read, and the raw value stays exactly
        // as it was.
        rule.onNodeWithText("原地址簿无法读取，已保留原数据").assertExists()
        assertEquals("{broken", preferences.getString("entries", ""))
    }
}
