/*
 * Drives the real Media3 engine from the app graph against a local provider server under
 * Robolectric. Playback tests prepare a stream and poll the engine's state flows with awaitUntil,
 * which advances the main looper. The error and audio-focus flows are collected on a
 * main-immediate scope, which tearDown cancels before releasing the engine and stopping the
 * server. The pure rules are tested without playback: error categories, retry delays, and the
 * timeshift controller driven by a hand-moved clock.
 */
package com.bririro.player

import android.media.AudioManager
import android.os.Looper
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import com.bririro.app.di.appGraph
import com.bririro.domain.model.PlaybackCompatibilityRecord
import com.bririro.domain.model.StreamInfo
import com.bririro.domain.model.TimeshiftBackendPreference
import com.bririro.player.playback.PlaybackErrorCategory
import com.bririro.player.playback.playbackErrorCategory
import com.bririro.player.playback.retryDelayMs
import com.bririro.player.timeshift.LiveTimeshiftController
import com.bririro.player.timeshift.TimeshiftConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.ProviderStandIn
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class Media3PlayerEngineTest {
    /**
     * Started when the test instance is built, and stopped in tearDown after the engine is
     * released.
     */
    private val server = ProviderStandIn().apply { start() }
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val graph = context.appGraph
    private val engine = graph.createPlayerEngine() as Media3PlayerEngine
    /**
     * Launching on Main.immediate from the main test thread starts a collector at once, so it is
     * subscribed before prepare emits anything.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate)

    @After
    fun tearDown() {
        scope.cancel()
        engine.release()
        server.stop()
    }

    private fun stream(path: String) = StreamInfo(url = server.baseUrl + path)

    // ExoPlayer loads on its own threads; the main looper's clock is moved on in small steps.
    private fun awaitUntil(condition: () -> Boolean) {
        // Each wait is bounded by thirty seconds of wall time, not of the looper's clock, and the
        // failure message carries the state reached.
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out in state ${engine.playbackState.value}" }
            // Advancing the looper runs the player's main-thread callbacks that update the flows,
            // and the short sleep gives the loader threads time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    @Test
    fun playsLiveChannelSeeksAndPausesVodAndReportsAFailingStreamAfterItsRetries() {
        engine.prepare(stream("/live/demo/demo/101.ts"))
        awaitUntil { engine.playbackState.value == PlaybackState.READY }
        val view = engine.createRenderView(context, PlayerSurfaceResizeMode.FIT, null)
        // The view must hold the engine's own ExoPlayer, checked by identity.
        assertTrue((view as PlayerView).player === engine.exoPlayer)

        engine.prepare(stream("/movie/demo/demo/1001.mp4"))
        awaitUntil { engine.playbackState.value == PlaybackState.READY && engine.duration.value > 0 }
        engine.seekTo(4_000)
        engine.pause()
        // The position must settle within 100 ms of the 4 000 ms target with playback stopped.
        awaitUntil { engine.currentPosition.value in 3_900..4_100 && !engine.isPlaying.value }

        val errors = mutableListOf<PlayerError?>()
        scope.launch { engine.error.collect { errors += it } }
        val attempts = mutableSetOf<Int>()
        // This stream ends in an HTTP_STATUS error, as asserted below. The retry rules give that
        // category retries 1 and 2 and none at 3, which the collected attempts match.
        engine.prepare(stream("/live/demo/demo/999.ts"))
        awaitUntil {
            // retryStatus is sampled on every poll, and a set keeps each attempt number once,
            // however often it is seen.
            engine.retryStatus.value?.let { attempts += it.attempt }
            errors.isNotEmpty()
        }
        assertEquals(setOf(1, 2), attempts)
        // single() requires exactly one emission, so the retries themselves put nothing on the
        // error flow.
        assertEquals(PlaybackErrorCategory.HTTP_STATUS, errors.single()?.category)
        assertEquals(PlaybackState.ERROR, engine.playbackState.value)
    }

    @Test
    fun aRefusedAudioFocusIsReported() {
        // The shadow AudioManager makes the next focus request fail, so prepare meets a refusal.
        shadowOf(context.getSystemService(AudioManager::class.java)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        var denied = false
        scope.launch { engine.audioFocusDenied.collect { denied = true } }
        engine.prepare(stream("/live/demo/demo/101.ts"))
        // Nothing idles the looper between prepare and this check, so the denial must be emitted
        // within prepare itself.
        assertTrue(denied)
    }

    @Test
    fun retriesByCategoryWithBackoffAndFastRetryOnlyForTransientFailures() {
        fun httpError(code: Int) = PlaybackException(
            "status", HttpDataSource.InvalidResponseCodeException(code, null, null, emptyMap(), DataSpec(android.net.Uri.EMPTY), ByteArray(0)),
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
        ).playbackErrorCategory()
        // 503 counts as a network fault and 404 as an HTTP status fault, although both arrive with
        // ERROR_CODE_IO_BAD_HTTP_STATUS.
        assertEquals(PlaybackErrorCategory.NETWORK, httpError(503))
        assertEquals(PlaybackErrorCategory.HTTP_STATUS, httpError(404))
        assertEquals(
            PlaybackErrorCategory.DECODER,
            PlaybackException("init", null, PlaybackException.ERROR_CODE_DECODER_INIT_FAILED).playbackErrorCategory(),
        )

        // Without the fast flag, network delays double from 1 000 ms and stop growing at 8 000 ms.
        // The sixth attempt gets null, meaning no more retries.
        assertEquals(listOf(1_000L, 2_000L, 4_000L, 8_000L, 8_000L, null), (1..6).map { retryDelayMs(PlaybackErrorCategory.NETWORK, it, false) })
        // With the fast flag, a network fault's third attempt waits 500 ms instead of 4 000. An
        // HTTP status fault keeps its 2 000 ms at attempt 2.
        assertEquals(500L, retryDelayMs(PlaybackErrorCategory.NETWORK, 3, true))
        assertEquals(2_000L, retryDelayMs(PlaybackErrorCategory.HTTP_STATUS, 2, true))
        // HTTP status faults get two retries, and the third attempt returns null.
        assertNull(retryDelayMs(PlaybackErrorCategory.HTTP_STATUS, 3, false))
        // A decoder fault is left to the player's decoder fallback.
        assertNull(retryDelayMs(PlaybackErrorCategory.DECODER, 1, false))
    }

    @Test
    fun learnedKnownBadDecodersAndSurfacesApplyOnTheNextStreamUntilCleared() {
        fun key(decoder: String) = PlaybackCompatibilityRecord.Key(decoder, PlayerRenderSurfaceType.SURFACE_VIEW.name)
        runBlocking {
            // bad.decoder gets two failures and once.failed one. mostly.good gets one success, two
            // failures and then two successes. Only bad.decoder ends up flagged, so a single
            // failure is not enough and later successes outweigh earlier failures.
            repeat(2) { graph.playbackCompatibilityStore.record(key("bad.decoder"), success = false) }
            graph.playbackCompatibilityStore.record(key("once.failed"), success = false)
            repeat(3) { graph.playbackCompatibilityStore.record(key("mostly.good"), success = it == 0) }
            repeat(2) { graph.playbackCompatibilityStore.record(key("mostly.good"), success = true) }
        }
        engine.prepare(stream("/live/demo/demo/101.ts"))
        // The known-bad set is filled after prepare returns, hence the wait.
        awaitUntil { engine.knownBadDecoderNames.isNotEmpty() }
        assertEquals(setOf("bad.decoder"), engine.knownBadDecoderNames)
        // A flagged decoder recorded on SURFACE_VIEW moves the engine to TEXTURE_VIEW.
        assertEquals(PlayerRenderSurfaceType.TEXTURE_VIEW, engine.renderSurfaceType.value)

        // Results of a lookup that a newer stream has overtaken are dropped.
        refreshKnownBadRecords(engine.retryGeneration - 1, engine, emptyList())
        // The empty list, stamped with the previous generation, would have emptied the set if it
        // had been applied.
        assertEquals(setOf("bad.decoder"), engine.knownBadDecoderNames)

        // Clearing resets the surface type at once, before any new stream is prepared.
        engine.clearLearnedPlaybackCompatibility()
        assertEquals(PlayerRenderSurfaceType.SURFACE_VIEW, engine.renderSurfaceType.value)
        engine.prepare(stream("/live/demo/demo/101.ts"))
        awaitUntil { engine.playbackState.value == PlaybackState.READY }
        assertTrue(engine.knownBadDecoderNames.isEmpty())
    }

    @Test
    fun seeksInATimeshiftMoveItsDelayBehindLiveDownToTheLiveEdge() {
        engine.startLiveTimeshift(stream("/live/demo/demo/101.ts"), "live:101", TimeshiftConfig(true, 5, TimeshiftBackendPreference.MEMORY))
        awaitUntil { engine.playbackState.value == PlaybackState.READY }
        engine.pauseTimeshift()
        // Twenty seconds of looper time while paused put playback 20 000 ms behind live, as the
        // later check shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        engine.resumeTimeshift()
        // The step back is the one made: no further than the start of what the player holds.
        val held = engine.currentPosition.value.coerceAtMost(10_000)
        engine.seekBackward()
        awaitUntil { engine.timeshiftState.value.behindLiveMs == 20_000L + held }
        repeat(4) { engine.seekForward() }
        // The awaited value is exactly 0, so the forward steps end at the live edge rather than
        // past it.
        awaitUntil { engine.timeshiftState.value.behindLiveMs == 0L }
    }

    @Test
    fun timeshiftWindowGrowsWhilePausedUpToItsDepthAndEmptiesAtLive() {
        var now = 0L
        // The controller reads time only from this lambda, so the test moves now by hand.
        val controller = LiveTimeshiftController { now }
        controller.pause()
        assertFalse("nothing to pause before timeshift starts", controller.state.value.paused)

        controller.start("101", TimeshiftConfig(enabled = true, depthMinutes = 5, backendPreference = TimeshiftBackendPreference.AUTOMATIC))
        controller.pause()
        now += 120_000
        // While paused, the delay grows with the clock, reaching 120 000 ms after two minutes.
        assertEquals(120_000L, controller.current().behindLiveMs)
        controller.resume()
        now += 60_000
        // Playing does not shrink the delay: it stays at 120 000 while a minute passes.
        assertEquals(120_000L, controller.current().behindLiveMs)
        controller.pause()
        now += 600_000
        // Ten more paused minutes stop at the 5-minute depth of 300 000 ms instead of 720 000.
        assertEquals(300_000L, controller.current().behindLiveMs)
        controller.goLive()
        assertEquals(0L, controller.current().behindLiveMs)

        controller.start("101", TimeshiftConfig(enabled = false, depthMinutes = 5, backendPreference = TimeshiftBackendPreference.MEMORY))
        // A start with enabled = false leaves the controller inactive, even after an earlier
        // active session.
        assertFalse(controller.state.value.active)
    }
}
