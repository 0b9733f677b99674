package com.bririro.app.ui.screens.player

import android.os.Looper
import android.view.WindowManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import com.bririro.app.MainActivity
import com.bririro.app.awaitText
import com.bririro.app.di.appGraph
import com.bririro.app.storePreferences
import com.bririro.domain.model.AppLandingDestination
import com.bririro.domain.model.AppTopLevelDestination
import com.bririro.domain.model.Provider
import com.bririro.domain.model.ProviderType
import com.bririro.domain.model.RemoteColorButton
import com.bririro.domain.model.RemoteShortcutAction
import com.bririro.domain.model.RemoteShortcutProfile
import com.bririro.domain.model.RemoteShortcutSelection
import com.bririro.domain.model.Result
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.cast.CastReceiverStandIn
import stubs.server.ProviderStandIn
import java.time.Duration

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    private val server = ProviderStandIn().apply { start() }

    /**
     * Preferences are written in the outer rule so they are in place before the compose rule
     * launches the activity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                storePreferences {
                    setAppTopLevelDestinations(listOf(AppTopLevelDestination.LIVE_TV, AppTopLevelDestination.SETTINGS))
                    setAppLandingDestination(AppLandingDestination.LIVE_TV)
                }
                base.evaluate()
            }
        }
    }).around(compose)

    @After
    fun stopServer() = server.stop()

    // The player's rows and buttons are on screen; only Home's lists scroll.
    private fun click(text: String) = compose.awaitText(text).performClick()

    /**
     * Keys are sent to the root node rather than to a chosen control.
     */
    private fun press(key: Key) = compose.onRoot().performKeyInput { pressKey(key) }

    /** Waits for [condition] while the main looper runs, its clock moved on [stepMs] each time. */
    private fun waitFor(stepMs: Long = 0, condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        condition()
    }

    /** Syncs the stand-in's provider and plays Demo News from Home; gives the provider's id. */
    private fun playDemoNews(): Long {
        val graph = compose.activity.appGraph
        val id = runBlocking {
            val saved = graph.providerRepository.saveProvider(
                Provider(name = "Demo", type = ProviderType.XTREAM_CODES, serverUrl = server.baseUrl, username = "demo", password = "demo"),
            )
            // The sync counts as done once the saved provider has a lastSyncedAt above zero; this
            // wait allows 30 seconds.
            compose.waitUntil(30_000) { runBlocking { graph.providerDao.getAllSync().any { it.name == "Demo" && it.lastSyncedAt > 0 } } }
            (saved as Result.Success).data
        }
        click("News")
        click("Demo News")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Settings")).fetchSemanticsNodes().isEmpty() }
        return id
    }

    @Test
    fun aChannelFromHomePlaysZapsAndSwitchesFromTheChannelListAndRecentChannels() {
        playDemoNews()
        // Centre opens the controls.
        press(Key.DirectionCenter)
        click("Diagnostics")
        // The diagnostics show the engine's READY state.
        compose.awaitText("READY")
        press(Key.Back)
        // Up zaps from Demo News to World Report.
        press(Key.DirectionUp)
        compose.awaitText("World Report")
        press(Key.DirectionCenter)
        click("Channels")
        click("City Local")
        // Choosing a channel closes the list, so no "Channels" node stays.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Channels")).fetchSemanticsNodes().isEmpty() }
        press(Key.DirectionCenter)
        click("Recent channels")
        click("World Report")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Recent channels")).fetchSemanticsNodes().isEmpty() }
        compose.awaitText("World Report")
    }

    @Test
    fun colourKeysRunThePlaybackProfileWithTheBuiltInActionsBehind() {
        val graph = compose.activity.appGraph
        runBlocking {
            // Green in the playback profile is remapped to open the channel list.
            graph.preferencesRepository.setRemoteShortcutSelection(
                RemoteShortcutProfile.PLAYBACK, RemoteColorButton.GREEN, RemoteShortcutSelection.Action(RemoteShortcutAction.OPEN_CHANNEL_LIST),
            )
        }
        val providerId = playDemoNews()
        // Demo News is a recent channel once it has played.
        waitFor(50) { runBlocking { graph.playbackHistoryRepository.getRecentlyWatchedByProvider(providerId, 1).first() }.isNotEmpty() }
        press(Key.ProgramGreen)
        click("World Report")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Channels")).fetchSemanticsNodes().isEmpty() }
        // The recent channels, which leave out the one playing, list Demo News once World Report has played.
        press(Key.DirectionCenter)
        click("Recent channels")
        compose.awaitText("Demo News")
        press(Key.Back)
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Demo News")).fetchSemanticsNodes().isEmpty() }
        // Blue is not remapped and runs its own action, which brings Demo News back on screen.
        press(Key.ProgramBlue)
        compose.awaitText("Demo News")
        // Red and Yellow keep their built-in favourite and guide.
        press(Key.ProgramRed)
        // Red shows this confirmation, and Yellow's guide shows a "Now" label.
        compose.awaitText("Added to favourites")
        press(Key.ProgramYellow)
        compose.awaitText("Now")
    }

    @Test
    fun liveTimeshiftPausesShowsItsDelayAndJumpsBackToLiveWhileTheScreenStaysOn() {
        // Timeshift is enabled before the channel plays.
        runBlocking { compose.activity.appGraph.preferencesRepository.setPlayerTimeshiftEnabled(true) }
        playDemoNews()
        // FLAG_KEEP_SCREEN_ON is set on the window while the channel plays.
        waitFor { compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        press(Key.DirectionCenter)
        compose.awaitText("Pause")
        // The play-pause key pauses, so the button turns from Pause to Play.
        press(Key.MediaPlayPause)
        compose.awaitText("Play")
        // Moves the clock 100 ms per step until the delay label reads a value other than "0 s
        // behind live".
        waitFor(100) {
            compose.onAllNodes(hasText("s behind live", substring = true)).fetchSemanticsNodes()
                .any { !it.config[SemanticsProperties.Text].single().text.startsWith("0 ") }
        }
        // A preference written meanwhile (here Mute) leaves the timeshift paused.
        click("Mute")
        // Runs the looper for a full second of wall time so the Mute write has settled before Play
        // is checked.
        val settled = System.currentTimeMillis() + 1_000
        waitFor { System.currentTimeMillis() > settled }
        compose.awaitText("Play")
        // Jump to live resumes playback, so the button reads Pause again.
        click("Jump to live")
        compose.awaitText("Pause")
    }

    @Test
    fun theControlsMuteKeepAnAudioVideoOffsetForTheChannelAndTurnSubtitlesOff() {
        val providerId = playDemoNews()
        val graph = compose.activity.appGraph
        press(Key.DirectionCenter)
        click("Mute")
        compose.awaitText("Unmute")
        // Each press moves the audio-video offset by 50 ms; after one press it reads "50 ms".
        click("+50 ms")
        compose.awaitText("50 ms")
        click("Save for channel")
        // Looks up Demo News's channel id by name, to read the per-channel offset.
        val channelId = runBlocking { graph.database.channelDao().searchLike(providerId, null, "Demo News", emptyList(), 1).first().single().id }
        waitFor {
            // Both the channel's stored offset of 50 and the mute preference must have been
            // written.
            runBlocking { graph.preferencesRepository.observeAudioVideoOffsetForChannel(channelId).first() == 50 && graph.preferencesRepository.playerMuted.first() }
        }
        click("Subtitles")
        click("Off")
        // Picking Off closes the menu, so no "Off" node stays.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Off")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aChannelIsCastFromTheControlsAndTheCastStops() {
        val providerId = playDemoNews()
        val graph = compose.activity.appGraph
        val receiver = graph.castReceiver as CastReceiverStandIn
        // Cast sends the stream the player has started; on a busy machine the start comes after the player opens.
        waitFor(50) { runBlocking { graph.playbackHistoryRepository.getRecentlyWatchedByProvider(providerId, 1).first() }.isNotEmpty() }
        press(Key.DirectionCenter)
        click("Cast")
        // The badge shows its label in capitals.
        waitFor { receiver.playing?.url?.endsWith("/101.ts") == true && compose.onAllNodes(hasText("CASTING")).fetchSemanticsNodes().isNotEmpty() }
        click("Stop casting")
        // Stopping clears the receiver's playing stream and removes the badge.
        waitFor { receiver.playing == null && compose.onAllNodes(hasText("CASTING")).fetchSemanticsNodes().isEmpty() }
    }
}
