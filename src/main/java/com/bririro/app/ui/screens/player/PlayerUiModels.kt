package com.bririro.app.ui.screens.player

import com.bririro.domain.model.ContentType
import com.bririro.domain.model.ExternalPlaybackMode

/** What a notice is about; the screen tints it by type. */
enum class PlayerRecoveryType { NETWORK, SOURCE, DECODER }

/** A button a notice can carry. */
enum class PlayerNoticeAction { OPEN_GUIDE }

data class PlayerNotice(
    val message: String,
    val recoveryType: PlayerRecoveryType? = null,
    val actions: List<PlayerNoticeAction> = emptyList(),
)

data class PlayerUiTimeouts(
    val controlsMs: Long,
    val liveOverlayMs: Long,
    val noticeMs: Long,
    val diagnosticsMs: Long,
)

/** The cause a `Range: bytes=0-0` probe of a failed stream finds, by HTTP status. */
enum class PlaybackProbeFailure(val message: String) {
    UNAUTHORIZED("The provider refused the account (HTTP 401)"),
    FORBIDDEN("Access to this stream is forbidden (HTTP 403)"),
    NOT_FOUND("This stream is not on the server (HTTP 404)"),
    TOO_MANY_CONNECTIONS("Too many connections to the provider (HTTP 429)"),
    SERVER_ERROR("The provider's server failed (HTTP 5xx)"),
}

data class PlayerAudioVideoOffsetUiState(
    val globalOffsetMs: Int = 0,
    val channelOverrideMs: Int? = null,
    val previewOffsetMs: Int? = null,
    val effectiveOffsetMs: Int = 0,
)

data class PlayerDiagnosticsUiState(
    val effectiveOffsetMs: Int = 0,
    val playbackStateName: String = "",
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
    val audioDecoderMode: String = "",
    val videoDecoderMode: String = "",
)

data class PlayerPreferencesUiState(
    val externalPlaybackMode: ExternalPlaybackMode = ExternalPlaybackMode.INTERNAL,
)

data class PlayerTimeshiftUiState(
    val enabled: Boolean = false,
    val depthMs: Long = 0L,
    val available: Boolean = false,
    val paused: Boolean = false,
    val behindLiveMs: Long = 0L,
)

/** The resume prompt of a movie or an episode watched part way. */
data class PlayerResumePrompt(val positionMs: Long)

data class UpNextEpisode(
    val episodeId: Long,
    val title: String,
    val streamUrl: String,
    val seasonNumber: Int,
    val episodeNumber: Int,
)

/** What the "player" route asks for: a live channel of a group, or a movie or an episode. */
data class PlayerRequest(
    val contentId: Long,
    val providerId: Long,
    val contentType: ContentType = ContentType.LIVE,
    val categoryId: Long? = null,
    val combinedProfileId: Long? = null,
    val combinedProviderIds: List<Long> = emptyList(),
    val combinedSourceProviderId: Long? = null,
    val streamUrl: String? = null,
    val title: String? = null,
    val seriesId: Long? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
)
