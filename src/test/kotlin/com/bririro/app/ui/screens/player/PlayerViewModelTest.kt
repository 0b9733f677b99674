package com.bririro.app.ui.screens.player

import android.os.Looper
import androidx.core.os.bundleOf
import androidx.lifecycle.DEFAULT_ARGS_KEY
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.test.core.app.ApplicationProvider
import com.bririro.app.BririRoApplication
import com.bririro.app.storePreferences
import com.bririro.app.ui.model.LiveTvChannelMode
import com.bririro.app.ui.screens.home.HomeViewModel
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import com.bririro.data.remote.stalker.StalkerTrafficCoordinator
import com.bririro.domain.model.Channel
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.ExternalPlaybackMode
import com.bririro.domain.model.PlaybackHistory
import com.bririro.domain.model.Provider
import com.bririro.domain.model.ProviderType
import com.bririro.domain.model.Result
import com.bririro.player.Media3PlayerEngine
import com.bririro.player.PlaybackState
import com.bririro.player.PlayerError
import com.bririro.player.playback.PlaybackErrorCategory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.ProviderStandIn
import java.time.Duration

/** The player's rules through its view model, Room, the stand-in and the real engine. */
@RunWith(RobolectricTestRunner::class)
class PlayerViewModelTest {
    private val server = ProviderStandIn().apply { start() }
    private val graph = ApplicationProvider.getApplicationContext<BririRoApplication>().graph
    private val store = ViewModelStore()

    @After
    fun stop() {
        store.clear()
        server.stop()
    }

    /** Runs the main looper, and real time for the server and the database, until [condition] holds. */
    private fun waitFor(condition: () -> Boolean) {
        // check throws IllegalStateException once 30 seconds of wall time have passed.
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    /** The stand-in's provider, synced: its id and the News channels (Demo News, World Report, City Local). */
    private fun syncedProvider(): Pair<Long, List<Channel>> = runBlocking {
        storePreferences {}
        // The cast throws ClassCastException if saving fails. Sync goes on afterwards, hence the
        // wait for all 8 channels.
        val id = (graph.providerRepository.saveProvider(
            Provider(name = "Demo", type = ProviderType.XTREAM_CODES, serverUrl = server.baseUrl, username = "demo", password = "demo"),
        ) as Result.Success).data
        waitFor { runBlocking { graph.database.channelDao().getRawCount(id).first() == 8 } }
        // single throws unless the live categories hold exactly one named News.
        val news = graph.database.categoryDao().getByProviderAndType(id, ContentType.LIVE).first().single { it.categoryName == "News" }
        // A page of 100 from News holds all its channels.
        id to graph.channelRepository.getChannelsByCategoryPage(id, news.categoryId, 100).first()
    }

    /**
     * The same store and class give back the same view model on every call.
     */
    private fun viewModel() = ViewModelProvider(store, graph.viewModelFactory)[PlayerViewModel::class.java]

    /**
     * Both the channel id and the engine's READY state must hold.
     */
    private fun PlayerViewModel.awaitPlaying(channel: Channel) =
        waitFor { currentChannel.value?.id == channel.id && playerEngine.playbackState.value == PlaybackState.READY }

    @Test
    fun aChannelPlaysAndZapsThroughItsGroupAroundTheEnds() {
        val (providerId, news) = syncedProvider()
        val player = viewModel()
        player.open(PlayerRequest(news[0].id, providerId, categoryId = news[0].categoryId))
        player.awaitPlaying(news[0])
        // The provider's catalog indexing waits while its stream plays.
        assertTrue(StalkerTrafficCoordinator.deferCatalogFetchMillis(providerId) > 0)
        // Zapping goes through this list, so the wait makes sure it holds the News channels in
        // order.
        waitFor { player.channels.value.map { it.id } == news.map { it.id } }
        player.zapNext()
        player.awaitPlaying(news[1])
        // From news[1], two zaps go to news[2] and then wrap to news[0]; zapPrevious from news[0]
        // wraps to news[2].
        player.zapNext()
        player.zapNext()
        player.awaitPlaying(news[0])
        player.zapPrevious()
        player.awaitPlaying(news[2])
    }

    @Test
    fun fromAllChannelsTheListLeavesOutALockedCategoryUntilItIsUnlocked() {
        val (providerId, news) = syncedProvider()
        val sports = runBlocking { graph.channelRepository.getCategories(providerId).first().first { it.name == "Sports" } }
        runBlocking { graph.channelRepository.setCategoryProtected(providerId, sports.id, true) }
        val player = viewModel()
        // The all-channels category spans every category of the provider.
        player.open(PlayerRequest(news[0].id, providerId, categoryId = ALL_CHANNELS_CATEGORY_ID))
        // 5 of the 8 channels are left, so the locked Sports category holds 3.
        waitFor { player.channels.value.size == 5 }
        assertTrue(player.channels.value.none { it.categoryId == sports.id })
        graph.parentalControlManager.unlockCategory(providerId, sports.id)
        // Unlocking in the parental control manager brings the list back to 8 without reopening.
        waitFor { player.channels.value.size == 8 }
    }

    @Test
    fun aLockedChannelLeavesRecentChannelsWhenItsUnlockEnds() {
        val (providerId, news) = syncedProvider()
        val sports = runBlocking { graph.channelRepository.getCategories(providerId).first().first { it.name == "Sports" } }
        val match = runBlocking {
            graph.channelRepository.setCategoryProtected(providerId, sports.id, true)
            // This is the first Sports channel, read after the category is protected.
            graph.channelRepository.getChannelsByCategoryPage(providerId, sports.id, 1).first().single()
        }
        // The category is unlocked before the player opens, so its channel can play.
        graph.parentalControlManager.unlockCategory(providerId, sports.id)
        val player = viewModel()
        player.open(PlayerRequest(news[0].id, providerId, categoryId = ALL_CHANNELS_CATEGORY_ID))
        player.awaitPlaying(news[0])
        player.playChannel(match)
        player.awaitPlaying(match)
        // Moving back to news[0] leaves the Sports channel among the recent channels.
        player.playChannel(news[0])
        waitFor { player.recentChannels.value.any { it.id == match.id } }
        // Clearing the provider's unlocks removes the locked channel from the recents while the
        // player stays open.
        graph.parentalControlManager.clearUnlockedCategories(providerId)
        waitFor { player.recentChannels.value.none { it.id == match.id } }
    }

    @Test
    fun aLiveVariantIsSeenAtItsHeightAndAPickedOnePlaysAsItsGroupsChoice() {
        val (providerId, news) = syncedProvider()
        val demo = runBlocking { graph.database.channelDao().getByIds(listOf(news[0].id)).first().single() }
        // The copy keeps the original's other fields, its logical group id among them, and gets
        // the next id, a new name and a stream path ending in /201.ts.
        val hd = demo.copy(id = demo.id + 1, name = "Demo News HD", streamUrl = demo.streamUrl.replace(Regex("/\\d+\\.ts$"), "/201.ts"))
        runBlocking { graph.database.channelDao().insertAll(listOf(hd)) }
        val player = viewModel()
        player.open(PlayerRequest(demo.id, providerId, categoryId = demo.categoryId))
        // The stand-in's stream is sound alone, so it plays at no height.
        waitFor { runBlocking { graph.preferencesRepository.liveVariantObservations.first() }[demo.id]?.videoHeight == 0 }
        waitFor { player.channelVariants.value.size == 2 && player.channels.value.isNotEmpty() }
        // The list as it was before the pick, fed back in below.
        val listBeforePick = player.channels.value
        player.selectVariant(player.channelVariants.value.single { it.id == hd.id })
        // The pick is stored under the group's logicalGroupId, mapped to the HD id.
        waitFor { runBlocking { graph.preferencesRepository.liveVariantSelections.first() }[demo.logicalGroupId] == hd.id }
        // awaitPlaying compares only the id, so a copy of news[0] with the HD id is enough.
        player.awaitPlaying(news[0].copy(id = hd.id))
        // A list that still shows the group's earlier choice may come after the pick: it holds the variant, so it is no missing channel.
        runBlocking { PlaylistLoadCollector(player, demo.id).emit(player.channelNumberingMode to listBeforePick) }
        assertNotEquals("Channel not found in current playlist", player.notice.value?.message)
    }

    @Test
    fun aFailingStreamShowsTheRetryStatusThenTheCauseTheProbeFindsAndCountsTheError() {
        val (providerId, news) = syncedProvider()
        // Raw SQL points Demo News at stream 999, which the probe reports as not found.
        graph.database.openHelper.writableDatabase.execSQL(
            "UPDATE channels SET streamUrl = ? WHERE id = ?",
            arrayOf(news[0].streamUrl.replace(Regex("/\\d+\\.ts$"), "/999.ts"), news[0].id),
        )
        val player = viewModel()
        player.open(PlayerRequest(news[0].id, providerId, categoryId = news[0].categoryId))
        waitFor { player.notice.value?.message?.startsWith("Reconnecting") == true }
        // Before the cause is known, the notice reports a network recovery.
        assertEquals(PlayerRecoveryType.NETWORK, player.notice.value?.recoveryType)
        // After the retries, the error shown is the probe's NOT_FOUND message.
        waitFor { player.errorMessage.value == PlaybackProbeFailure.NOT_FOUND.message }
        // The error shown counts on the channel, and a movie's marks its version failed.
        waitFor { runBlocking { graph.database.channelDao().getByIds(listOf(news[0].id)).first() }.single().errorCount == 1 }
        // Movie 1001 is opened on a path ending in 999.mp4, which fails the same way.
        player.open(PlayerRequest(1001, providerId, ContentType.MOVIE, streamUrl = "${server.baseUrl}/movie/demo/demo/999.mp4"))
        // lastFailedAt is read as 0 when the movie has no observation, so the wait needs a
        // recorded failure.
        waitFor { (runBlocking { graph.preferencesRepository.vodVariantObservations.first() }[1001]?.lastFailedAt ?: 0L) > 0L }
    }

    @Test
    fun aPreviewFromHomeIsHandedToThePlayerWithoutStartingOver() {
        val (providerId, news) = syncedProvider()
        // Home previews channels inline in its PRO mode.
        runBlocking { graph.preferencesRepository.setPreference(PreferencesKeys.LIVE_TV_CHANNEL_MODE, LiveTvChannelMode.PRO.name) }
        val home = ViewModelProvider(store, graph.viewModelFactory)[HomeViewModel::class.java]
        waitFor { home.uiState.value.liveTvChannelMode == LiveTvChannelMode.PRO }
        // Plays news[1] inline on Home's preview engine.
        home.previewChannel(news[1])
        waitFor { home.previewEngine.value?.playbackState?.value == PlaybackState.READY }
        val preview = home.previewEngine.value!!
        val states = mutableListOf<PlaybackState>()
        // An unconfined collector records every state the preview engine passes through, as each
        // is emitted.
        CoroutineScope(Dispatchers.Unconfined).launch { preview.playbackState.collect { states += it } }
        // The handoff is accepted for the channel being previewed.
        assertTrue(home.beginPreviewHandoff(news[1]))

        // The player route names the channel in its arguments.
        val extras = MutableCreationExtras().apply { set(DEFAULT_ARGS_KEY, bundleOf("channelId" to news[1].id.toString())) }
        val player = ViewModelProvider(store, graph.viewModelFactory, extras)[PlayerViewModel::class.java]
        // The player takes over the preview's engine instance instead of making its own.
        assertSame(preview, player.playerEngine)
        player.open(PlayerRequest(news[1].id, providerId, categoryId = news[1].categoryId))
        player.awaitPlaying(news[1])
        // Only READY was ever emitted, so the stream never restarted during the handoff.
        assertEquals(listOf(PlaybackState.READY), states.distinct())
    }

    @Test
    fun aMovieResumesWhereItWasLeftAndCanStartOver() {
        val (providerId, _) = syncedProvider()
        runBlocking {
            // A saved position of 3 s in an 8 s movie.
            graph.playbackHistoryRepository.recordPlayback(
                PlaybackHistory(1001, ContentType.MOVIE, providerId, resumePositionMs = 3_000, totalDurationMs = 8_000),
            )
        }
        val player = viewModel()
        player.open(PlayerRequest(1001, providerId, ContentType.MOVIE, streamUrl = "${server.baseUrl}/movie/demo/demo/1001.mp4"))
        // Playback starts at or past the saved 3,000 ms.
        waitFor { player.playerEngine.playbackState.value == PlaybackState.READY && player.playerEngine.currentPosition.value >= 3_000 }
        assertEquals(PlayerResumePrompt(3_000), player.resumePrompt.value)
        // startOver seeks back below 3,000 ms and clears the resume prompt.
        player.startOver()
        waitFor { player.playerEngine.currentPosition.value < 3_000 }
        assertTrue(player.resumePrompt.value == null)
    }

    @Test
    fun theStoredTimeoutsOffsetAndExternalModeReachThePlayer() {
        val (providerId, news) = syncedProvider()
        runBlocking {
            graph.preferencesRepository.run {
                // The timeouts are stored in seconds and exposed in milliseconds: 8 s becomes
                // 8,000 ms, 3 s becomes 3,000 ms and 30 s becomes 30,000 ms.
                setPreference(PreferencesKeys.PLAYER_CONTROLS_TIMEOUT_SECONDS, 8)
                setPreference(PreferencesKeys.PLAYER_LIVE_OVERLAY_TIMEOUT_SECONDS, 3)
                setPreference(PreferencesKeys.PLAYER_DIAGNOSTICS_TIMEOUT_SECONDS, 30)
                setPreference(PreferencesKeys.PLAYER_AUDIO_VIDEO_OFFSET_MS, 250)
                setPreference(PreferencesKeys.PLAYER_EXTERNAL_PLAYBACK_MODE, ExternalPlaybackMode.EXTERNAL.name)
            }
        }
        val player = viewModel()
        waitFor { player._playerPreferencesUiState.value.externalPlaybackMode == ExternalPlaybackMode.EXTERNAL && player.diagnosticsTimeoutMs == 30_000L }
        assertEquals(listOf(8_000L, 3_000L), listOf(player.playerControlsTimeoutMs, player.liveOverlayTimeoutMs))
        waitFor { player.audioVideoOffsetUiState.value.effectiveOffsetMs == 250 }
        // The engine plays the offset only while sync is on.
        assertEquals(listOf(0, 0), listOf(player.playerEngine.audioVideoOffsetMs.value, player.playerDiagnostics.value.effectiveOffsetMs))
        runBlocking { graph.preferencesRepository.setPreference(PreferencesKeys.PLAYER_AUDIO_VIDEO_SYNC_ENABLED, true) }
        waitFor { player.playerEngine.audioVideoOffsetMs.value == 250 && player.playerDiagnostics.value.effectiveOffsetMs == 250 }
        // External playback hands the stream over instead of playing it here.
        player.open(PlayerRequest(news[0].id, providerId, categoryId = news[0].categoryId))
        waitFor { player.externalStreamUrl.value != null }
        assertEquals(PlaybackState.IDLE, player.playerEngine.playbackState.value)
    }

    @Test
    fun autoPlayStoresTheNextEpisodesPositionUnderItsOwnIdOnly() {
        val (providerId, _) = syncedProvider()
        // Series indexing may finish after the channel count is reached, so the series is awaited
        // on its own.
        waitFor { runBlocking { graph.database.seriesDao().search(providerId, "Harbor Lights").first() }.isNotEmpty() }
        val seriesId = runBlocking { graph.database.seriesDao().search(providerId, "Harbor Lights").first() }.single().id
        val player = viewModel()
        val engine = player.playerEngine
        player.open(
            PlayerRequest(
                20011, providerId, ContentType.SERIES_EPISODE, streamUrl = "${server.baseUrl}/series/demo/demo/20011.mp4",
                title = "Arrival", seriesId = seriesId, seasonNumber = 1, episodeNumber = 1,
            ),
        )
        // upNext must name episode 20012, and the duration must be known, before seeking near the
        // end.
        waitFor { player.upNext.value?.episodeId == 20012L && engine.playbackState.value == PlaybackState.READY && engine.duration.value > 0 }
        // Seeks to 300 ms before the end so the episode finishes and the countdown starts.
        engine.seekTo(engine.duration.value - 300)
        // The countdown plays The Storm, which plays past the finished episode's next progress save.
        waitFor { player.currentContentId == 20012L && engine.isPlaying.value && engine.currentPosition.value > 6_000 }
        val arrival = runBlocking { graph.playbackHistoryRepository.getPlaybackHistory(providerId, ContentType.SERIES_EPISODE, 20011) }
        // Arrival's resume position stays 0 and does not take The Storm's position.
        assertEquals(0L, arrival?.resumePositionMs)
    }

    @Test
    fun theSoftwareDecoderFallbackEndsWithTheChannelThatFailed() {
        val (providerId, news) = syncedProvider()
        val player = viewModel()
        player.open(PlayerRequest(news[0].id, providerId, categoryId = news[0].categoryId))
        player.awaitPlaying(news[0])
        // A decoder error switches the engine to software decoding at once.
        player.handlePlaybackError(PlayerError("Decoder failed", PlaybackErrorCategory.DECODER))
        assertEquals("SOFTWARE", player.playerDiagnostics.value.videoDecoderMode)
        player.zapNext()
        // Zapping to the next channel goes back to AUTO.
        waitFor { player.currentChannel.value?.id == news[1].id && player.playerDiagnostics.value.videoDecoderMode == "AUTO" }
        player.awaitPlaying(news[1])
    }

    @Test
    fun theNextTitleStartsOnTheStoredDecodersAfterAFallback() {
        val (providerId, _) = syncedProvider()
        val player = viewModel()
        player.open(PlayerRequest(1001, providerId, ContentType.MOVIE, streamUrl = "${server.baseUrl}/movie/demo/demo/1001.mp4"))
        waitFor { player.playerEngine.playbackState.value == PlaybackState.READY }
        player.handlePlaybackError(PlayerError("Decoder failed", PlaybackErrorCategory.DECODER))
        assertEquals("SOFTWARE", player.playerDiagnostics.value.videoDecoderMode)
        // Opening another movie starts on AUTO, not on the previous title's software fallback.
        player.open(PlayerRequest(1003, providerId, ContentType.MOVIE, streamUrl = "${server.baseUrl}/movie/demo/demo/1003.mp4"))
        waitFor { player.playerDiagnostics.value.videoDecoderMode == "AUTO" && player.playerEngine.playbackState.value == PlaybackState.READY }
    }

    @Test
    fun storedSpeedQualityCapsAndAudioLanguageReachTheEngine() {
        val (providerId, _) = syncedProvider()
        runBlocking {
            graph.preferencesRepository.setPlayerPlaybackSpeed(1.5f)
            // The Wi-Fi cap is 480 and the Ethernet cap 720; the wait expects 480 in the track
            // selection parameters.
            graph.preferencesRepository.setPlayerWifiMaxVideoHeight(480)
            graph.preferencesRepository.setPreference(PreferencesKeys.PLAYER_ETHERNET_MAX_VIDEO_HEIGHT, 720)
            graph.preferencesRepository.setPreferredAudioLanguage("de")
        }
        val player = viewModel()
        // exoPlayer is nullable, so the wait below also covers its creation before its parameters
        // are read.
        val engine = player.playerEngine as Media3PlayerEngine
        player.open(PlayerRequest(1001, providerId, ContentType.MOVIE, streamUrl = "${server.baseUrl}/movie/demo/demo/1001.mp4"))
        waitFor {
            val parameters = engine.exoPlayer?.trackSelectionParameters
            engine.playbackState.value == PlaybackState.READY && engine.playbackSpeed.value == 1.5f &&
                parameters?.maxVideoHeight == 480 && parameters.preferredAudioLanguages == listOf("de")
        }
    }
}
