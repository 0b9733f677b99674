package com.bririro.player

import com.bririro.player.playback.PlaybackErrorCategory

enum class PlaybackState { IDLE, BUFFERING, READY, ENDED, ERROR }

/** One diagnostics sample; sampledAtMs makes each sample differ, so a StateFlow passes every one on. */
data class PlayerStats(
    val videoDecoderName: String? = null,
    val audioDecoderName: String? = null,
    val ffmpegAvailable: Boolean = false,
    val ffmpegVersion: String? = null,
    val audioOutputPath: String? = null,
    val compatibilityDecisionSource: String? = null,
    val activeDecoderPolicy: String? = null,
    val renderSurfaceType: String? = null,
    val videoStallCount: Int = 0,
    val lastVideoFrameAgoMs: Long? = null,
    val bandwidthEstimate: Long = 0,
    val sampledAtMs: Long = 0,
)

/** A failure that is left after the engine's retries; the category tells a decoder fault from a source one. */
data class PlayerError(
    val message: String,
    val category: PlaybackErrorCategory = PlaybackErrorCategory.OTHER,
)

/** [id] is "group:track" in the player's current tracks. */
data class PlayerTrack(
    val id: String,
    val label: String,
    val language: String?,
    val selected: Boolean,
)

data class PlayerSubtitleStyle(
    val textScale: Float,
    val textColor: Int,
    val backgroundColor: Int,
)

/** A retry that is waiting [delayMs] before attempt [attempt] of [maxAttempts]. */
data class PlayerRetryStatus(
    val attempt: Int,
    val maxAttempts: Int,
    val delayMs: Long,
    val category: PlaybackErrorCategory,
)

enum class PlayerRenderSurfaceType { AUTO, SURFACE_VIEW, TEXTURE_VIEW }

enum class PlayerSurfaceResizeMode { FIT, FILL, ZOOM }

/** Receives the decoded PCM of live audio as it is written to the output. */
fun interface LiveAudioTap {
    fun onAudio(pcm: ByteArray, sampleRate: Int, channelCount: Int, presentationTimeUs: Long)
}
