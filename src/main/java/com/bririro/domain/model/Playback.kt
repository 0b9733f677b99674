package com.bririro.domain.model

data class StreamInfo(
    val url: String,
    val userAgent: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val allowInvalidSsl: Boolean = false,
    /** Blank when no proxy is used. */
    val proxyHost: String = "",
    val proxyPort: Int = 0,
)

data class VideoFormat(val width: Int = 0, val height: Int = 0)

/** What playback has learned about one decoder on one render surface. */
data class PlaybackCompatibilityRecord(
    val key: Key,
    val failureCount: Int = 0,
    val successCount: Int = 0,
) {
    data class Key(val decoderName: String, val surfaceType: String)
}

enum class ExternalPlaybackMode { INTERNAL, EXTERNAL }
