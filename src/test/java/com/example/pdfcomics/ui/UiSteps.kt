package com.example.pdfcomics.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.Duration
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Steps the screen tests share: app strings, waiting for what background work posts, pickers. */
internal fun str(id: Int, vararg args: Any): String = RuntimeEnvironment.getApplication().getString(id, *args)

internal fun ComposeTestRule.exists(m: SemanticsMatcher) = onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

/**
 * Room, DataStore and the scanners post back from other threads: let real time pass, run the main
 * looper (delays included) and move the Compose clock on (snackbars queue for 4 s each).
 */
internal fun ComposeTestRule.waitFor(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        waitForIdle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        mainClock.advanceTimeBy(250)
        Thread.sleep(15)
    }
}

internal fun ComposeTestRule.waitText(text: String, substring: Boolean = false) =
    waitFor(text) { exists(hasText(text, substring)) }

internal fun ComposeTestRule.click(text: String) = onNodeWithText(text).performClick()

/** The picker the screen started: checks its action, then hands [uri] back as the system would. */
internal fun Activity.answerPicker(action: String, uri: Uri): Intent {
    val started = shadowOf(this).nextStartedActivityForResult
    assertEquals(action, started.intent.action)
    shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    return started.intent
}
