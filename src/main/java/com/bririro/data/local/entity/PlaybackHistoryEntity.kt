package com.bririro.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import com.bririro.domain.model.ContentType

/** One row per watched item; a new watch of the same item replaces its row. */
@Entity(
    tableName = "playback_history",
    primaryKeys = ["providerId", "contentType", "contentId"],
    indices = [Index("providerId", "lastWatchedAt")],
)
data class PlaybackHistoryEntity(
    val providerId: Long,
    val contentType: ContentType,
    val contentId: Long,
    val title: String = "",
    val programId: String = "",
    val seriesId: Long? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    /** 0 once the item was watched to the end, so it leaves Continue watching. */
    val resumePositionMs: Long = 0L,
    val totalDurationMs: Long = 0L,
    val lastWatchedAt: Long = 0L,
)
