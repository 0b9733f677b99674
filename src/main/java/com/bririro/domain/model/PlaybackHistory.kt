/*
 * One watched item with where to resume; the series, season and episode fields are null unless
 * set.
 */
package com.bririro.domain.model

data class PlaybackHistory(
    val contentId: Long,
    val contentType: ContentType,
    val providerId: Long,
    val title: String = "",
    val programId: String = "",
    val seriesId: Long? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    val resumePositionMs: Long = 0L,
    val totalDurationMs: Long = 0L,
    val lastWatchedAt: Long = 0L,
)
