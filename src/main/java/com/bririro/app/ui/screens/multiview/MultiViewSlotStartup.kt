/*
 * Starts one multi-view slot's player: after a delay scaled by slot index, it builds an engine,
 * applies multi-view limits and playback preferences, fetches stream info, then prepares, plays
 * and publishes the engine to the slot's UI state. The shared slotInitVersion and per-index
 * slotGenerations are rechecked after waits so a stale startup quits early. In finally, an engine
 * that never became operational is stopped and released.
 */
package com.bririro.app.ui.screens.multiview

import com.bririro.domain.model.Result
import com.bririro.player.Media3PlayerEngine
import com.bririro.player.PlayerEngine

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

internal suspend fun MultiViewViewModel.runSlotStartup(
    index: Int,
    initVersion: Long,
    slot: MultiViewSlot
) {
    // Stagger slot startups by index.
    delay(index * _uiState.value.performancePolicy.startupDelayMs.toLong())
    if (initVersion != slotInitVersion) return
    val genAtStart = slotGenerations.getOrDefault(index, 0L)
    var newEngine: PlayerEngine? = null
    var operational = false
    try {
        val engine = playerEngineProvider.get()
        newEngine = engine

        if (engine is Media3PlayerEngine) {
            engine.setConstrainResolutionForMultiView(true)
            engine.setBypassAudioFocus(true)
            engine.setMediaSessionEnabled(false)
        }

        // A reinit or slot regeneration since startup ends this run, and finally then releases the
        // unused engine.
        if (initVersion != slotInitVersion || genAtStart != slotGenerations.getOrDefault(index, 0L)) {
            return
        }
        observeSlotErrors(index, engine, initVersion)

        val channel = slot.channel
            ?: throw IllegalStateException("Missing channel for slot ${slot.index}")
        val audioVideoSyncEnabled = preferencesRepository.playerAudioVideoSyncEnabled.first()
        engine.setAudioVideoSyncEnabled(audioVideoSyncEnabled)
        // The offset is forced to 0 when sync is off.
        engine.setAudioVideoOffsetMs(if (audioVideoSyncEnabled) effectiveAudioVideoOffsetForChannel(channel.id) else 0)
        engine.setFastRetryOnTransientFailures(
            preferencesRepository.playerFastRetryOnTransientFailures.first()
        )
        engine.setPlaybackBufferMode(preferencesRepository.playerPlaybackBufferMode.first())
        val streamInfo = when (val result = channelRepository.getStreamInfo(channel)) {
            is Result.Success -> result.data
            is Result.Error -> throw IllegalStateException(result.message)
            Result.Loading -> throw IllegalStateException("Stream info still loading for ${slot.title}")
        }
        // The stream lookup suspends, so staleness is checked again before preparing.
        if (initVersion != slotInitVersion || genAtStart != slotGenerations.getOrDefault(index, 0L)) {
            return
        }
        engine.prepare(streamInfo)

        // Start playback
        engine.play()
        playerEngines[index] = engine
        // Set only after the engine is stored in playerEngines, so finally no longer releases it.
        operational = true

        // Update UI with playerEngine reference
        updateSlot(index) {
            it.copy(playerEngine = engine, isLoading = false, hasError = false, errorMessage = null)
        }
        applyFocusAudio(_uiState.value.focusedSlotIndex)
    } catch (e: Exception) {
        // Cancellation is rethrown, but finally still releases the engine.
        if (e is CancellationException) throw e
        slotErrorJobs.remove(index)?.cancel()
        // A stale run leaves the slot's UI to the newer startup.
        if (initVersion == slotInitVersion) {
            updateSlot(index) {
                it.copy(playerEngine = null, isLoading = false, hasError = true, errorMessage = e.message)
            }
        }
    } finally {
        if (!operational) {
            runCatching { newEngine?.stop() }
            runCatching { newEngine?.release() }
        }
        // Runs on every exit path, including the early returns.
        slotStartupJobs.remove(index)
    }
}
