/*
 * Drives the real MainActivity under Robolectric through the settings screen: the provider list
 * with sync, edit and delete, tab and time-format choices, the crash report, and backup with
 * restore. A RuleChain runs storePreferences before the compose rule launches the activity. Each
 * test seeds and checks data through the app graph's repositories and DAOs and works the UI
 * through text matchers. row scrolls the page's outermost lazy list to a row. inDialog limits a
 * match to dialog content. waitFor pumps the main looper while it polls a suspend condition.
 */
package com.bririro.app.ui.screens.settings

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import com.bririro.app.MainActivity
import com.bririro.app.awaitText
import com.bririro.app.di.appGraph
import com.bririro.app.storePreferences
import com.bririro.domain.model.AppLandingDestination
import com.bririro.domain.model.AppTimeFormat
import com.bririro.domain.model.Provider
import com.bririro.domain.model.ProviderType
import com.bririro.domain.model.Result
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.ProviderStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * Not a rule on its own; it is wrapped in the chain below so that the seeding step runs before
     * the activity starts.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    // A provider is stored before the start, so that it opens the tabs.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                storePreferences {}
                base.evaluate()
            }
        }
    }).around(compose)

    /**
     * Started in the constructor, so it already listens before the rules launch the activity.
     */
    private val server = ProviderStandIn().apply { start() }
    /**
     * A getter, not a stored value, because the activity exists only after the rule has launched
     * it.
     */
    private val graph get() = compose.activity.appGraph

    @After
    fun stopServer() = server.stop()

    private fun openSettings() = compose.awaitText("Settings").performClick()

    /** Scrolls the settings page to [text] first, since the page composes only what is in view. */
    private fun row(text: String): SemanticsNodeInteraction {
        // Taking the scrollable node with no scrollable ancestor picks the page's own list and not
        // a nested one, so exactly one node matches.
        compose.onNode(hasScrollToIndexAction() and !hasAnyAncestor(hasScrollToIndexAction())).performScrollToNode(hasText(text))
        return compose.onNodeWithText(text)
    }

    /**
     * With substring false the dialog text must match exactly.
     */
    private fun inDialog(text: String, substring: Boolean = false) = compose.onNode(hasText(text, substring) and hasAnyAncestor(isDialog()))

    // A preference is edited from the main thread's coroutine, which runs once its looper does.
    private fun waitFor(condition: suspend () -> Boolean) = compose.waitUntil(30_000) {
        // Runs the tasks posted to the main looper, so coroutines on the main thread advance
        // between checks, for up to 30 seconds.
        shadowOf(Looper.getMainLooper()).idle()
        runBlocking { condition() }
    }

    @Test
    fun providersAreListedWithStatusResyncedEditedAndDeleted() {
        // The cast fails the test at once if saving returns anything but success.
        val id = runBlocking {
            (graph.providerRepository.saveProvider(Provider(name = "Demo", type = ProviderType.XTREAM_CODES, serverUrl = server.baseUrl, username = "demo", password = "demo")) as Result.Success).data
        }
        // Waits for the first sync to finish (lastSyncedAt set) before the provider is made
        // active.
        waitFor { (graph.providerDao.getById(id)?.lastSyncedAt ?: 0L) > 0L }
        runBlocking { graph.providerRepository.setActiveProvider(id) }
        openSettings()
        compose.awaitText("Stored")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Status: Active", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Several nodes may read "Demo", so only the first is checked.
        compose.onAllNodesWithText("Demo").onFirst().assertExists()
        compose.onNodeWithText("Sync").performClick()
        inDialog("Everything").performClick()
        compose.awaitText("Demo synced")

        compose.onNodeWithText("Edit").performClick()
        compose.awaitText("Edit provider")
        // Back closes the editor and returns to the settings list.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

        // The first "Delete" is the row's button, and the one inside the dialog confirms it.
        compose.awaitText("Delete").performClick()
        inDialog("Delete").performClick()
        waitFor { graph.providerDao.getById(id) == null }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Demo").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun changedTabsAndTimeFormatReachTheAppAndTheStartScreenFollows() {
        // The start screen is Movies before the Movies tab is removed.
        runBlocking { graph.preferencesRepository.setAppLandingDestination(AppLandingDestination.MOVIES) }
        openSettings()
        // The tabs are the nodes that tell whether they are selected.
        val movieTab = hasText("Movies") and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected)
        compose.onNode(movieTab).assertExists()
        row("Top navigation tabs").performClick()
        inDialog("Movies", substring = true).performClick()
        inDialog("Save").performClick()
        // With its tab gone, the start screen falls back to Home and says so.
        compose.awaitText("The start screen is now Home")
        // The matcher needs the Selected key, so only the tab itself counts, not the dialog text.
        compose.waitUntil(10_000) { compose.onAllNodes(movieTab).fetchSemanticsNodes().isEmpty() }

        row("Time format").performClick()
        inDialog("24-hour").performClick()
        waitFor { graph.preferencesRepository.appTimeFormat.first() == AppTimeFormat.H24 }
    }

    @Test
    fun aCrashReportIsShownAndDeleted() {
        // Written under filesDir in diagnostics/crash before the screen opens, so the page finds
        // it.
        val report = File(compose.activity.filesDir, "diagnostics/crash/crash-1.txt").apply {
            parentFile?.mkdirs()
            writeText("Thread: main\njava.lang.IllegalStateException: broken")
        }
        openSettings()
        // Only scrolls the page; the row must be composed before the report text can be found.
        row("Delete report")
        compose.onNodeWithText("java.lang.IllegalStateException: broken", substring = true).assertExists()
        compose.onNodeWithText("Delete report").performClick()
        compose.awaitText("Crash report deleted")
        assertFalse(report.exists())
        // The "Latest crash" heading goes once no report is left.
        assertEquals(0, compose.onAllNodesWithText("Latest crash").fetchSemanticsNodes().size)
    }

    @Test
    fun aBackupMadeHereIsRestoredReplacingWhatChanged() {
        openSettings()
        row("Back up data").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Backup saved:", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // One provider exists after seeding; it is renamed after the backup, so the restore must
        // bring the old name back.
        runBlocking { graph.providerDao.getAllSync().single().let { graph.providerDao.update(it.copy(name = "Renamed")) } }
        // The snackbar of the backup may cover the row, so the row's own click action is used.
        row("Restore data").performSemanticsAction(SemanticsActions.OnClick)
        // The backup files are listed by names that contain "backup-".
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("backup-", substring = true) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        inDialog("backup-", substring = true).performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Replace with the backup") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        // The dialog may need scrolling before these options are in view.
        inDialog("Replace with the backup").performScrollTo().performClick()
        inDialog("Restore").performScrollTo().performClick()
        // "Stored" is the name the provider had when the backup was made.
        waitFor { graph.providerDao.getAllSync().single().name == "Stored" }
    }
}
