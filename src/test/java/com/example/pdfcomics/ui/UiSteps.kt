package com.example.pdfcomics.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.pdfcomics.PdfComicsApp
import com.example.pdfcomics.data.settings.dataStore
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Steps the screen tests share: app strings, waiting for what background work posts, pickers. */
internal fun str(id: Int, vararg args: Any): String = RuntimeEnvironment.getApplication().getString(id, *args)

/**
 * The rule for screens MainActivity shows, with [SnapshotPump] around it. Compose's default test
 * dispatcher is kept: a StandardTestDispatcher given as effectContext stays in the context beside
 * Compose's own interceptor, so `withContext(Dispatchers.IO)` in an effect would still run on the
 * main thread (Room refuses that). With the default, code after a suspension in `scope.launch`
 * goes on on the thread that resumed it (on a device: the main thread).
 */
internal fun screenRule(): ComposeTestRule = ScreenRule(createEmptyComposeRule())

private class ScreenRule(private val inner: ComposeTestRule) : ComposeTestRule by inner {
    override fun apply(base: Statement, description: Description): Statement =
        SnapshotPump().apply(inner.apply(base, description), description)
}

/**
 * Applies the writes to Compose state made outside a composition, as the app's
 * GlobalSnapshotManager does. That one starts once per process and runs on the first test's main
 * looper, which Robolectric replaces for the next test: without this, later tests never get idle.
 */
private class SnapshotPump : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            Snapshot.sendApplyNotifications()
            val observer = Snapshot.registerGlobalWriteObserver {
                Handler(Looper.getMainLooper()).post { Snapshot.sendApplyNotifications() }
            }
            try { base.evaluate() } finally { observer.dispose() }
        }
    }
}

/**
 * The database and the settings store are process singletons, which Robolectric keeps from one
 * test to the next in a sandbox: empty both so that each test starts as a fresh install.
 */
internal fun PdfComicsApp.wipe() = runBlocking(Dispatchers.IO) {
    database.clearAllTables()
    dataStore.edit { it.clear() }
}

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
        check(System.currentTimeMillis() < end) { "timed out waiting for $what; shown: ${shown()}" }
        mainClock.advanceTimeBy(250)
        Thread.sleep(15)
    }
}

/** The texts and descriptions on screen, for failure messages. */
internal fun ComposeTestRule.shown() = onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
    .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

/** Ends a test's activity: runs first what waits on the host's clock (touch feedback), else Compose never gets idle. */
internal fun ActivityScenario<*>.settleAndClose() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    close()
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
