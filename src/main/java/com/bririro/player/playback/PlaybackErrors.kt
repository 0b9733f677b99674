package com.bririro.player.playback

import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource

enum class PlaybackErrorCategory { LIVE_WINDOW, NETWORK, HTTP_STATUS, MALFORMED_SOURCE, DECODER, OTHER }

enum class ResolvedStreamType { MPEG_TS_LIVE, HLS, PROGRESSIVE }

internal fun resolveStreamType(url: String): ResolvedStreamType {
    val path = url.substringBefore('?').lowercase()
    return when {
        path.endsWith(".m3u8") -> ResolvedStreamType.HLS
        path.endsWith(".ts") || "/live/" in path -> ResolvedStreamType.MPEG_TS_LIVE
        else -> ResolvedStreamType.PROGRESSIVE
    }
}

internal fun PlaybackException.playbackErrorCategory(): PlaybackErrorCategory = when (errorCode) {
    PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW -> PlaybackErrorCategory.LIVE_WINDOW
    PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ->
        // A server fault is as passing as a dropped connection; a refused or missing stream is not.
        if (((cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode ?: 0) >= 500) {
            PlaybackErrorCategory.NETWORK
        } else {
            PlaybackErrorCategory.HTTP_STATUS
        }
    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
    PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
    PlaybackException.ERROR_CODE_TIMEOUT -> PlaybackErrorCategory.NETWORK
    PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
    PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
    PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
    PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED -> PlaybackErrorCategory.MALFORMED_SOURCE
    in 4000..4999 -> PlaybackErrorCategory.DECODER
    else -> PlaybackErrorCategory.OTHER
}

/** Decoder faults are not retried here: the player falls back to another decoder mode instead. */
internal fun maxRetryAttempts(category: PlaybackErrorCategory): Int = when (category) {
    PlaybackErrorCategory.LIVE_WINDOW, PlaybackErrorCategory.NETWORK -> 5
    PlaybackErrorCategory.HTTP_STATUS -> 2
    PlaybackErrorCategory.MALFORMED_SOURCE, PlaybackErrorCategory.OTHER -> 1
    PlaybackErrorCategory.DECODER -> 0
}

/** The wait before [attempt], or null when the category has no attempts left. */
internal fun retryDelayMs(category: PlaybackErrorCategory, attempt: Int, fastRetry: Boolean): Long? {
    if (attempt > maxRetryAttempts(category)) return null
    val transient = category == PlaybackErrorCategory.NETWORK || category == PlaybackErrorCategory.LIVE_WINDOW
    if (fastRetry && transient) return FAST_RETRY_DELAY_MS
    return (RETRY_BASE_DELAY_MS shl (attempt - 1)).coerceAtMost(RETRY_MAX_DELAY_MS)
}

/** A retry plays on unless the user had paused a stream that had already started. */
internal fun shouldPreservePlaybackStateForRetry(
    category: PlaybackErrorCategory,
    playbackStarted: Boolean,
    pausedByUser: Boolean,
): Boolean = category == PlaybackErrorCategory.LIVE_WINDOW || !playbackStarted || !pausedByUser

private const val FAST_RETRY_DELAY_MS = 500L
private const val RETRY_BASE_DELAY_MS = 1_000L
private const val RETRY_MAX_DELAY_MS = 8_000L
