package com.selvevo.borrow

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.selvevo.borrow.control.BorrowEngine
import com.selvevo.borrow.ui.BorrowViewModel

// BorrowViewModel keeps one engine in a static field, and AndroidViewModelFactory keeps the first
// Application in another: each test drops both so that the next activity builds its own engine
// on its own application.
fun dropRetainedEngine() {
    val field = BorrowViewModel::class.java.getDeclaredField("retainedEngine").apply { isAccessible = true }
    (field.get(null) as BorrowEngine?)?.stop()
    field.set(null, null)
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
}

fun ComposeTestRule.type(label: String, text: String) {
    onAllNodes(hasSetTextAction() and hasText(label)).onFirst().performScrollTo().performTextReplacement(text)
}

fun ComposeTestRule.click(text: String) {
    onAllNodes(hasClickAction() and hasText(text)).onFirst().performScrollTo().performClick()
}

fun ComposeTestRule.await(text: String) = waitUntil(40_000) {
    onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
}
