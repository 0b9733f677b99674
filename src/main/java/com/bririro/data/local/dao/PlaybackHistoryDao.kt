/*
 * Stores playback history, with each row addressed by provider, content type and content id. Lists
 * come newest first by lastWatchedAt. upsert records a watch by inserting a new row or updating
 * the existing one.
 */
package com.bririro.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.bririro.data.local.entity.PlaybackHistoryEntity
import com.bririro.domain.model.ContentType
import kotlinx.coroutines.flow.Flow

@Dao
interface PlaybackHistoryDao {
    @Query("SELECT * FROM playback_history WHERE providerId = :providerId ORDER BY lastWatchedAt DESC LIMIT :limit")
    fun getRecentByProvider(providerId: Long, limit: Int): Flow<List<PlaybackHistoryEntity>>

    /**
     * Spans all providers.
     */
    @Query("SELECT * FROM playback_history ORDER BY lastWatchedAt DESC LIMIT :limit")
    fun getRecent(limit: Int): Flow<List<PlaybackHistoryEntity>>

    /** Started and not finished items of the given types, newest first. */
    @Query(
        """
        SELECT * FROM playback_history
        WHERE providerId = :providerId AND contentType IN (:types) AND resumePositionMs > 0
        ORDER BY lastWatchedAt DESC LIMIT :limit
        """
    )
    /**
     * An empty types list returns nothing. A row drops out of this list once its resumePositionMs
     * is 0 or below.
     */
    fun getInProgress(providerId: Long, types: List<ContentType>, limit: Int): Flow<List<PlaybackHistoryEntity>>

    /**
     * Returns every row of the series, newest first, with no limit.
     */
    @Query("SELECT * FROM playback_history WHERE providerId = :providerId AND seriesId = :seriesId ORDER BY lastWatchedAt DESC")
    fun getBySeries(providerId: Long, seriesId: Long): Flow<List<PlaybackHistoryEntity>>

    @Query("SELECT * FROM playback_history WHERE providerId = :providerId AND contentType = :contentType AND contentId = :contentId")
    suspend fun get(providerId: Long, contentType: ContentType, contentId: Long): PlaybackHistoryEntity?

    @Query("SELECT * FROM playback_history WHERE providerId = :providerId AND contentType = :contentType AND contentId = :contentId")
    fun observe(providerId: Long, contentType: ContentType, contentId: Long): Flow<PlaybackHistoryEntity?>

    @Upsert
    suspend fun upsert(entry: PlaybackHistoryEntity)

    @Query("DELETE FROM playback_history WHERE providerId = :providerId AND contentType = :contentType AND contentId = :contentId")
    suspend fun delete(providerId: Long, contentType: ContentType, contentId: Long)

    /**
     * Clears one content type of a provider's history.
     */
    @Query("DELETE FROM playback_history WHERE providerId = :providerId AND contentType = :contentType")
    suspend fun deleteByType(providerId: Long, contentType: ContentType)
}
