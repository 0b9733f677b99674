package com.bririro.data.repository

import com.bririro.data.local.dao.PlaybackHistoryDao
import com.bririro.data.local.entity.PlaybackHistoryEntity
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.PlaybackHistory
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** What was watched and where it stopped: resume positions, history and Continue watching. */
class PlaybackHistoryRepositoryImpl(private val playbackHistoryDao: PlaybackHistoryDao) {
    fun getRecentlyWatchedByProvider(providerId: Long, limit: Int): Flow<List<PlaybackHistory>> =
        playbackHistoryDao.getRecentByProvider(providerId, limit).map { it.map(PlaybackHistoryEntity::toDomain) }

    /** The history of all providers, newest first. */
    fun getRecentlyWatched(limit: Int): Flow<List<PlaybackHistory>> =
        playbackHistoryDao.getRecent(limit).map { it.map(PlaybackHistoryEntity::toDomain) }

    /**
     * Only rows whose content type is in types are asked for, up to limit.
     */
    fun getInProgress(providerId: Long, types: List<ContentType>, limit: Int): Flow<List<PlaybackHistory>> =
        playbackHistoryDao.getInProgress(providerId, types, limit).map { it.map(PlaybackHistoryEntity::toDomain) }

    /** The watched episodes of one series, newest first. */
    fun getSeriesHistory(providerId: Long, seriesId: Long): Flow<List<PlaybackHistory>> =
        playbackHistoryDao.getBySeries(providerId, seriesId).map { it.map(PlaybackHistoryEntity::toDomain) }

    /**
     * Null when no row exists for this provider, type and id.
     */
    suspend fun getPlaybackHistory(providerId: Long, contentType: ContentType, contentId: Long): PlaybackHistory? =
        playbackHistoryDao.get(providerId, contentType, contentId)?.toDomain()

    /**
     * Emits null while no row exists, and the mapped entry once there is one.
     */
    fun observePlaybackHistory(providerId: Long, contentType: ContentType, contentId: Long): Flow<PlaybackHistory?> =
        playbackHistoryDao.observe(providerId, contentType, contentId).map { it?.toDomain() }

    suspend fun removeFromHistory(providerId: Long, contentType: ContentType, contentId: Long) =
        playbackHistoryDao.delete(providerId, contentType, contentId)

    /**
     * Clears the given content type for this provider only.
     */
    suspend fun clearHistory(providerId: Long, contentType: ContentType) = playbackHistoryDao.deleteByType(providerId, contentType)

    /** Stores where playback stopped; a position at the end clears the resume point. */
    suspend fun recordPlayback(entry: PlaybackHistory) {
        // Integer arithmetic: a total of 6_000_000 ms gives a threshold of 5_700_000, so a
        // position of 5_700_000 counts as finished and stores 0. A total of zero or less never
        // counts as finished.
        val finished = entry.totalDurationMs > 0 && entry.resumePositionMs >= entry.totalDurationMs * 95 / 100
        // The total duration is kept as given even when finished, and a lastWatchedAt of zero or
        // less is replaced by the current time.
        playbackHistoryDao.upsert(
            PlaybackHistoryEntity(
                providerId = entry.providerId,
                contentType = entry.contentType,
                contentId = entry.contentId,
                title = entry.title,
                programId = entry.programId,
                seriesId = entry.seriesId,
                seasonNumber = entry.seasonNumber,
                episodeNumber = entry.episodeNumber,
                resumePositionMs = if (finished) 0L else entry.resumePositionMs,
                totalDurationMs = entry.totalDurationMs,
                lastWatchedAt = entry.lastWatchedAt.takeIf { it > 0L } ?: System.currentTimeMillis(),
            ),
        )
    }
}

/**
 * Private, so only this repository maps rows this way.
 */
private fun PlaybackHistoryEntity.toDomain() = PlaybackHistory(
    contentId = contentId,
    contentType = contentType,
    providerId = providerId,
    title = title,
    programId = programId,
    seriesId = seriesId,
    seasonNumber = seasonNumber,
    episodeNumber = episodeNumber,
    resumePositionMs = resumePositionMs,
    totalDurationMs = totalDurationMs,
    lastWatchedAt = lastWatchedAt,
)
