/*
 * UI tests of the guide inside MainActivity: channel rows with programme times, switching
 * category, opening a channel, the 24-hour setting, the Earlier button and behaviour behind a
 * parental lock. An outer rule stores the tabs and the landing screen, saves an M3U provider
 * reading ProviderStandIn's playlist and blocks until the guide has a current programme for
 * demonews.st, so the activity the compose rule then launches opens straight on a filled guide.
 * Tests look for text in the semantics tree and wait with waitUntil, since loading runs off the
 * main thread; expected time ranges are built with the same formatter and joined by an en dash.
 */
package com.bririro.app.ui.screens.epg

import android.os.Looper
import android.text.format.DateFormat
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import com.bririro.app.BririRoApplication
import com.bririro.app.MainActivity
import com.bririro.app.di.appGraph
import com.bririro.app.storePreferences
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import com.bririro.data.preferences.hashParentalPin
import com.bririro.data.preferences.newParentalPinSalt
import com.bririro.domain.model.AppLandingDestination
import com.bririro.domain.model.AppTimeFormat
import com.bririro.domain.model.AppTopLevelDestination
import com.bririro.domain.model.Provider
import com.bririro.domain.model.ProviderType
import com.bririro.domain.model.Result
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.ProviderStandIn

@RunWith(RobolectricTestRunner::class)
class EpgScreenTest {
    private val server = ProviderStandIn().apply { start() }
    private val compose = createAndroidComposeRule<MainActivity>()
    private val graph = ApplicationProvider.getApplicationContext<BririRoApplication>().appGraph
    /**
     * Set inside the rule before the activity starts and read by each test.
     */
    private var providerId = 0L

    // The stand-in's playlist is added and synced before the guide opens.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                storePreferences {
                    setAppTopLevelDestinations(listOf(AppTopLevelDestination.LIVE_TV, AppTopLevelDestination.EPG))
                    setAppLandingDestination(AppLandingDestination.EPG)
                }
                runBlocking {
                    val draft = Provider(name = "Stand-in", type = ProviderType.M3U, m3uUrl = "${server.baseUrl}/playlist.m3u")
                    // The cast to Success fails the rule if saving fails; data is the provider id.
                    providerId = (graph.providerRepository.saveProvider(draft) as Result.Success).data
                    // The guide is imported after the channels.
                    val deadline = System.currentTimeMillis() + 30_000
                    // Polls the first emission of getNowPlaying every 100 ms for up to 30 s; when
                    // the deadline passes the loop just ends and the test body still runs.
                    while (graph.epgRepository.getNowPlaying(providerId, "demonews.st").first() == null && System.currentTimeMillis() < deadline) {
                        Thread.sleep(100)
                    }
                }
                // The compose rule inside this chain launches the activity only now, after the
                // data is in place.
                base.evaluate()
            }
        }
    }).around(compose)

    @After
    fun stopServer() = server.stop()

    /**
     * The node is scrolled into view before the click, as the guide rows may lie outside the
     * visible part of a list; more than one match for the text fails the call.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * fetchSemanticsNodes asserts nothing and returns an empty list when nothing matches, so this
     * serves for waiting both on presence and on absence.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    // The guide reads Room and the stand-in off the main thread; on a busy machine that takes a while.
    private fun await(condition: () -> Boolean) = compose.waitUntil(60_000, condition)

    /**
     * After the wait the single-node finder is returned, which fails on use if the text then
     * matches more than one node.
     */
    private fun awaitText(text: String) = await { shows(text) }.let { compose.onNodeWithText(text) }

    /**
     * Uses the activity's system time format, so the expected string follows the 12- or 24-hour
     * setting, e.g. "9:00 AM – 10:00 AM"; the separator is an en dash with spaces.
     */
    private fun times(startTime: Long, endTime: Long): String {
        val format = DateFormat.getTimeFormat(compose.activity)
        return "${format.format(Date(startTime))} – ${format.format(Date(endTime))}"
    }

    @Test
    fun theGuideShowsChannelsWithTheirProgrammesChangesCategoryAndOpensAChannel() {
        // The programme airing now shows with its own times.
        val now = runBlocking { graph.epgRepository.getNowPlaying(providerId, "demonews.st").first()!! }
        // Sport One is awaited first, so the later time check runs on a guide that has rows.
        awaitText("Sport One")
        await { shows(times(now.startTime, now.endTime)) }
        assertTrue(shows(now.title))

        // Picking News is expected to bring World Report in and take the sports channel out.
        click("News")
        awaitText("World Report")
        await { !shows("Sport One") }

        // A channel opens in the player, which hides the tabs.
        click("Demo News")
        // "Guide" is a tab label, so its absence is taken as the player being open.
        await { !shows("Guide") }
    }

    @Test
    fun theGuideShowsTimesInTheChosenFormat() {
        // The setting is changed after launch, so the open guide must react to it; the expected
        // text uses "HH:mm" whatever the system's own format is.
        runBlocking { graph.preferencesRepository.setPreference(PreferencesKeys.APP_TIME_FORMAT, AppTimeFormat.H24.name) }
        val now = runBlocking { graph.epgRepository.getNowPlaying(providerId, "demonews.st").first()!! }
        val format = SimpleDateFormat("HH:mm", Locale.getDefault())
        await { shows("${format.format(Date(now.startTime))} – ${format.format(Date(now.endTime))}") }
    }

    @Test
    fun earlierShowsEachRowFromTheStartOfTheEarlierWindow() {
        val now = runBlocking { graph.epgRepository.getNowPlaying(providerId, "demonews.st").first()!! }
        // Moves both ends back by whole hours; 2 hours is 7,200,000 ms. The test expects the first
        // press to show the slot two hours earlier and the second one three hours earlier.
        fun hoursBack(hours: Int) = times(now.startTime - hours * 3_600_000L, now.endTime - hours * 3_600_000L)
        await { shows(times(now.startTime, now.endTime)) }
        compose.onNodeWithText("Earlier").performClick()
        await { shows(hoursBack(2)) }
        compose.onNodeWithText("Earlier").performClick()
        await { shows(hoursBack(3)) }
    }

    private fun lockNews() {
        runBlocking {
            // Takes the first emitted category list and the first category named News, throwing if
            // there is none.
            val news = graph.channelRepository.getCategories(providerId).first().first { it.name == "News" }
            graph.channelRepository.setCategoryProtected(providerId, news.id, true)
            // A fresh salt is made and "1234" is hashed with it; the hash and the salt are stored
            // together.
            newParentalPinSalt().let { graph.preferencesRepository.setParentalPin(hashParentalPin("1234", it), it) }
        }
        // The "Parental control" text is taken as the sign that the lock is in force on screen.
        awaitText("Parental control")
    }

    @Test
    fun aChannelWithoutProgrammesOffersItsGuideSourceBehindItsLock() {
        lockNews()
        awaitText("City Local")
        // City Local is behind the lock, so its Guide source action first asks for the PIN.
        click("Guide source")
        awaitText("Enter PIN")
        // The matcher takes only a text field inside a dialog, so fields elsewhere on screen are
        // not typed into.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("1234")
        click("Done")
        // The dialog's search field keeps Compose from going idle, so its title is read from the dialog's own view.
        fun View.composeRoot(): ViewRootForTest? = this as? ViewRootForTest ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.composeRoot() }
        // Each pass idles the main looper by hand, then walks the newest dialog's decor view depth
        // first to the first ViewRootForTest and reads its unmerged semantics nodes; no dialog yet
        // gives an empty list and another pass.
        compose.waitUntil(60_000) {
            shadowOf(Looper.getMainLooper()).idle()
            val nodes = ShadowDialog.getLatestDialog()?.window?.decorView?.composeRoot()?.semanticsOwner?.getAllSemanticsNodes(false).orEmpty()
            // The title has to match "Guide source of City Local" exactly.
            nodes.any { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "Guide source of City Local" } == true }
        }
    }

    @Test
    fun focusingALockedChannelsProgrammeOpensNoDetails() {
        lockNews()
        val now = runBlocking { graph.epgRepository.getNowPlaying(providerId, "demonews.st").first()!! }
        await { shows(now.title) }
        // Focus goes to the first node with the programme's title, then the compose clock moves 1
        // s so focus-driven work can run before the check that no details with "Record" appeared.
        compose.onAllNodesWithText(now.title)[0].performSemanticsAction(SemanticsActions.RequestFocus)
        compose.mainClock.advanceTimeBy(1_000)
        assertFalse(shows("Record"))
    }
}
