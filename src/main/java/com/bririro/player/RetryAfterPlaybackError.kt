/*
 * Runs a scheduled playback retry after a delay, re-preparing the stream on the engine only if the
 * retry is still current.
 */
package com.bririro.player

import com.bririro.domain.model.StreamInfo
import com.bririro.player.playback.PlaybackErrorCategory
import com.bririro.player.playback.ResolvedStreamType
import com.bririro.player.playback.shouldPreservePlaybackStateForRetry

import kotlinx.coroutines.delay

internal suspend fun retryAfterPlaybackError(
    delayMs: Long,
    scheduledRetryGeneration: Long,
    engine: Media3PlayerEngine,
    mediaId: String,
    nextAttempt: Int,
    retryCategory: PlaybackErrorCategory,
    streamInfo: StreamInfo,
    effectivePlaybackStarted: Boolean,
    retrySeekPositionMs: Long?
) {
    delay(delayMs)
    // The engine may have moved on during the delay. A mismatch in generation, media id, attempt
    // number or category makes this retry stale, and it exits without touching the engine.
    if (scheduledRetryGeneration != engine.retryGeneration || engine.lastMediaId != mediaId || engine.retryAttempt != nextAttempt || engine.lastRetryCategory != retryCategory) {
        return
    }
    engine.retryJob = null
    // For live-window errors on streams other than MPEG-TS live, playback jumps to the default
    // position before re-preparing.
    if (retryCategory == PlaybackErrorCategory.LIVE_WINDOW && engine.currentResolvedStreamType != ResolvedStreamType.MPEG_TS_LIVE) {
        engine.exoPlayer?.seekToDefaultPosition()
    }
    engine.prepareInternal(
        streamInfo = streamInfo,
        playWhenReady = shouldPreservePlaybackStateForRetry(retryCategory, effectivePlaybackStarted, false),
        startPositionMs = retrySeekPositionMs,
        isRetry = true
    )
}
