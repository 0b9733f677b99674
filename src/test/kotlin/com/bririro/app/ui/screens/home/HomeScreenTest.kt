/*
 * Compose UI tests on MainActivity with only Live TV and Settings as tabs, landing on Live TV at
 * parental level 1. Each test adds M3U providers from the local server, then checks PIN-locked
 * categories, quick filter chips, and the live source switcher setting. The activity is already
 * running while a provider is added, so waits idle the main looper themselves. The `graph` getter
 * reads the activity's graph each time it is used.
 */
package com.bririro.app.ui.screens.home

import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.bririro.app.MainActivity
import com.bririro.app.awaitText
import com.bririro.app.di.appGraph
import com.bririro.app.storePreferences
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import com.bririro.data.preferences.hashParentalPin
import com.bririro.data.preferences.newParentalPinSalt
import com.bririro.domain.model.AppLandingDestination
import com.bririro.domain.model.AppTopLevelDestination
import com.bririro.domain.model.Provider
import com.bririro.domain.model.ProviderType
import com.bririro.domain.model.Result
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.ProviderStandIn

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Started when the test instance is built, so `baseUrl` is ready before any rule runs;
     * stopServer stops it after each test.
     */
    private val server = ProviderStandIn().apply { start() }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // Written before `base.evaluate()`, which launches the activity through the inner
                // compose rule, so the app starts with these tabs and this landing screen.
                storePreferences {
                    setAppTopLevelDestinations(listOf(AppTopLevelDestination.LIVE_TV, AppTopLevelDestination.SETTINGS))
                    setAppLandingDestination(AppLandingDestination.LIVE_TV)
                    setParentalControlLevel(1)
                }
                base.evaluate()
            }
        }
    }).around(compose)

    @After
    fun stopServer() = server.stop()

    /**
     * The node is scrolled into view before the click, so items below the fold can be reached.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * A getter, not a field, because the activity exists only once the compose rule has launched
     * it.
     */
    private val graph get() = compose.activity.appGraph

    /**
     * Saves the provider and returns its id once more than one category is stored. Each poll idles
     * the main looper so the running app can progress.
     */
    private fun addDemoProvider(): Long = runBlocking {
        val saved = graph.providerRepository.saveProvider(Provider(name = "Demo", type = ProviderType.M3U, m3uUrl = "${server.baseUrl}/playlist.m3u"))
        (saved as Result.Success).data.also { id ->
            // The app starts meanwhile: the main looper runs only where a wait idles it.
            compose.waitUntil(30_000) {
                shadowOf(Looper.getMainLooper()).idle()
                runBlocking { graph.channelRepository.getCategories(id).first().size > 1 }
            }
        }
    }

    /**
     * The tab labels vanish on the player route, so waiting for "Settings" to disappear marks the
     * player as open.
     */
    private fun awaitPlayer() =
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Settings")).fetchSemanticsNodes().isEmpty() }

    @Test
    fun aLockedCategoryOpensOnlyWithThePinAndAChannelOpensThePlayer() {
        val providerId = addDemoProvider()
        runBlocking {
            // Sports is protected directly in the repository, so no lock dialog is needed.
            val sports = graph.channelRepository.getCategories(providerId).first().first { it.name == "Sports" }
            graph.channelRepository.setCategoryProtected(providerId, sports.id, true)
            // The PIN is stored only as a salted hash, and "1234" is the right PIN for the steps
            // below.
            val salt = newParentalPinSalt()
            graph.preferencesRepository.setParentalPin(hashParentalPin("1234", salt), salt)
        }
        // The lock may reach the list after the category shows; unlocked, the click opens it without the PIN.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Sports") and hasContentDescription("Locked")).fetchSemanticsNodes().isNotEmpty() }
        // A lock asked for and cancelled is forgotten: the PIN below opens Sports.
        compose.onNodeWithText("News").performScrollTo().performTouchInput { longClick() }
        click("Lock with PIN")
        click("Cancel")
        // The dialog must be gone before Sports is clicked, or "Enter PIN" below could match the
        // old one.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Enter PIN").fetchSemanticsNodes().isEmpty() }
        click("Sports")
        compose.awaitText("Enter PIN")
        // The PIN field is the dialog's: the order of the screen's and the dialog's roots varies by run.
        val pinField = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        // "0000" is wrong, so the dialog stays open with an error.
        pinField.performTextInput("0000")
        click("Done")
        compose.awaitText("Wrong PIN. Try again.")
        // Replacement, not input, so the field holds only "1234" rather than "00001234".
        pinField.performTextReplacement("1234")
        click("Done")
        compose.awaitText("Sport One")
        click("Sport One")
        // The player route hides the tabs.
        awaitPlayer()
    }

    @Test
    fun quickFilterChipsFollowTheirVisibilitySetting() {
        // Only the categories matter here; the returned id is not needed.
        addDemoProvider()
        // The filters are newline-separated: "Sport" and "Weather".
        runBlocking { graph.preferencesRepository.setPreference(PreferencesKeys.LIVE_TV_CATEGORY_FILTERS, "Sport\nWeather") }
        // By default a chip shows while a category matches it.
        compose.awaitText("Sport")
        // No category matches "Weather", so by default its chip is absent.
        assertTrue(compose.onAllNodesWithText("Weather").fetchSemanticsNodes().isEmpty())
        runBlocking { graph.preferencesRepository.setPreference(PreferencesKeys.LIVE_TV_QUICK_FILTER_VISIBILITY, "ALWAYS") }
        compose.awaitText("Weather")
        // Under HIDE the chip row goes, and "Add filter" going with it shows the row is gone.
        runBlocking { graph.preferencesRepository.setPreference(PreferencesKeys.LIVE_TV_QUICK_FILTER_VISIBILITY, "HIDE") }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Add filter").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun theSourceSwitcherFollowsTheSetting() {
        // With the stored M3U provider, a second one makes two live sources.
        runBlocking { graph.providerDao.insert(ProviderEntity(name = "Second", type = ProviderType.M3U, m3uUrl = "${server.baseUrl}/playlist.m3u")) }
        // Two live sources plus the switcher setting make the second source's name appear.
        runBlocking { graph.preferencesRepository.setShowLiveSourceSwitcher(true) }
        // The first wait of a run covers the app's start.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Second")).fetchSemanticsNodes().isNotEmpty() }
        // Turning the setting off must remove the switcher while both providers remain.
        runBlocking { graph.preferencesRepository.setShowLiveSourceSwitcher(false) }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Second")).fetchSemanticsNodes().isEmpty() }
    }
}
