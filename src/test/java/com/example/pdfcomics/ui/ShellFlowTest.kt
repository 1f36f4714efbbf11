/*
 * Drives MainActivity under Robolectric through the first-run gates: the consent dialog, then the
 * four-screen guide, then the shelf, and checks what the repository stores. Each test wipes the
 * database and settings store in setUp, so it begins as a fresh install. launch() replaces the
 * current ActivityScenario with a new one, which lets a test simulate a restart. The settings and
 * books getters block on the first value of the repository flows each time they are read, so
 * assertions see the state stored at that moment.
 */
package com.example.pdfcomics.ui

import android.content.Intent
import android.os.Environment
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import com.example.pdfcomics.MainActivity
import com.example.pdfcomics.PdfComicsApp
import com.example.pdfcomics.R
import com.example.pdfcomics.TestPdfs
import com.example.pdfcomics.stubs.HostStandIns
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The way from a fresh start through consent and the guide to the shelf. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShellFlowTest {
    /**
     * The rule wraps an empty Compose rule: the activity is started by launch, and the rule only
     * finds what MainActivity composes.
     */
    @get:Rule val rule = screenRule()
    private val app get() = RuntimeEnvironment.getApplication() as PdfComicsApp
    /**
     * Read again on every access, so waitFor conditions can poll it until the stored flags change.
     */
    private val settings get() = runBlocking { app.comicRepository.readerSettings.first() }
    private val books get() = runBlocking { app.comicRepository.observeBooks().first() }

    @Before fun setUp() {
        HostStandIns.install()
        app.wipe()
    }

    /**
     * Closes whichever scenario launch created last; both tests call launch, so scenario is set by
     * then.
     */
    @After fun tearDown() = scenario.settleAndClose()

    private lateinit var scenario: ActivityScenario<MainActivity>

    /** Starts MainActivity; an earlier one is closed first, as the host does. */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity {
        // Closing first keeps a single MainActivity alive, so a second launch acts as a restart of
        // the app.
        if (::scenario.isInitialized) scenario.close()
        lateinit var activity: MainActivity
        // onActivity runs before launch returns, so activity is assigned by the time it is
        // returned.
        scenario = ActivityScenario.launch<MainActivity>(intent).onActivity { activity = it }
        return activity
    }

    @Test
    fun handedOverPdfWaitsForConsentThenTheGuideLeadsToTheShelfAndARestartSkipsBoth() {
        // A two-page PDF in Download; the shelf later shows it under the description Handed.
        val pdf = TestPdfs.simple(File(Environment.getExternalStorageDirectory(), "Download/Handed.pdf"), 2)
        val first = launch(
            Intent(Intent.ACTION_VIEW, HostStandIns.documentUriOf(pdf)).setClass(app, MainActivity::class.java),
        )
        rule.waitText(str(R.string.privacy_dialog_agree))
        // Checked while the dialog is still up: the document in the VIEW intent must not reach the
        // repository before agree is tapped.
        assertTrue("nothing is imported before consent", books.isEmpty())

        // Only the link part of the sentence opens the policy page.
        val linkText = str(R.string.privacy_dialog_link_text)
        // Matched as a substring because the link text sits inside a longer sentence.
        val link = rule.onNode(hasText(linkText, substring = true))
        val layout = mutableListOf<TextLayoutResult>()
            .also { link.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(it) }.first()
        // The click goes two characters into the link text, so it lands inside the link span.
        val box = layout.getBoundingBox(layout.layoutInput.text.indexOf(linkText) + 2)
        link.performTouchInput { click(box.center) }
        // Robolectric records the started activity instead of opening a browser.
        val policy = shadowOf(first).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, policy.action)
        assertTrue(policy.dataString!!.startsWith("https://"))

        rule.click(str(R.string.privacy_dialog_agree))
        // The first three guide screens each show Next; the fourth shows Start instead.
        for (title in listOf(R.string.onboarding_welcome_title, R.string.onboarding_import_title, R.string.onboarding_folder_title)) {
            rule.waitText(str(title))
            rule.click(str(R.string.onboarding_next))
        }
        rule.waitText(str(R.string.onboarding_reader_title))
        rule.click(str(R.string.onboarding_start))
        // The book appearing here shows that the handed-over document was imported once consent
        // was given.
        rule.waitFor("the handed-over book on the shelf") { rule.exists(hasContentDescription("Handed")) }
        // Both flags are stored asynchronously, so they are polled rather than asserted once.
        rule.waitFor("both gates stored") { settings.privacyAccepted && settings.onboardingCompleted }

        // A new activity of the same app goes straight to the shelf.
        launch()
        rule.waitFor("the shelf after a restart") { rule.exists(hasContentDescription("Handed")) }
        assertFalse(rule.exists(hasText(str(R.string.privacy_dialog_agree))))
        assertFalse(rule.exists(hasText(str(R.string.onboarding_welcome_title))))

        // The drawer's guide entry replays the guide; skip returns to the shelf.
        rule.onNodeWithContentDescription("菜单").performClick()
        // performScrollTo is needed because the guide entry may lie below the drawer's visible
        // part.
        rule.onNodeWithText(str(R.string.menu_guide)).performScrollTo().performClick()
        rule.waitText(str(R.string.onboarding_welcome_title))
        rule.click(str(R.string.onboarding_skip))
        rule.waitFor("the shelf after the replayed guide") { rule.exists(hasContentDescription("Handed")) }
        // Neither the relaunch without an intent nor the replayed guide imports the document a
        // second time.
        assertEquals("the handed-over PDF is imported once", 1, books.size)
    }

    @Test
    fun disagreeOrBackClosesTheAppAndConsentIsAskedAgain() {
        val first = launch()
        rule.waitText(str(R.string.privacy_dialog_disagree))
        rule.click(str(R.string.privacy_dialog_disagree))
        // Disagree finishes the activity at once, without going on to the guide.
        assertTrue(first.isFinishing)

        val second = launch()
        rule.waitText(str(R.string.privacy_dialog_disagree))
        // pressBackUnconditionally does not throw when back closes the activity, unlike pressBack.
        Espresso.pressBackUnconditionally()
        rule.waitForIdle()
        assertTrue(second.isFinishing)
        // Neither disagree nor back stores consent, which is why the second launch asked again.
        assertFalse(settings.privacyAccepted)
    }
}
