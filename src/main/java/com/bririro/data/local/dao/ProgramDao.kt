/*
 * Queries the provider guide in the programs table, by provider and by channel key. Window queries
 * keep programmes where endTime > start and startTime < end. Now-playing queries test a single
 * instant. The category and search queries build channel keys from the channels table inside SQL.
 * Flow variants re-emit when programs change, and getForChannelsSync reads once.
 */
package com.bririro.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.bririro.data.local.entity.ProgramBrowseEntity
import com.bririro.data.local.entity.ProgramEntity
import kotlinx.coroutines.flow.Flow

/**
 * A window query returns the programmes that overlap [startTime, endTime). A channel's programmes
 * are stored under its EPG id, or under its stream id as text when it has none.
 */
@Dao
interface ProgramDao {
    @Query(
        """
        SELECT * FROM programs
        WHERE providerId = :providerId AND channelId = :channelId
          AND endTime > :startTime AND startTime < :endTime
        ORDER BY startTime
        """
    )
    /**
     * Example: for a window from 20:00 to 22:00, a programme from 19:30 to 20:30 is returned. A
     * programme from 22:00 to 23:00 is not, because its startTime must be less than endTime.
     */
    fun getForChannel(providerId: Long, channelId: String, startTime: Long, endTime: Long): Flow<List<ProgramBrowseEntity>>

    @Query(
        """
        SELECT * FROM programs
        WHERE providerId = :providerId AND channelId IN (:channelIds)
          AND endTime > :startTime AND startTime < :endTime
        ORDER BY startTime
        """
    )
    fun getForChannels(providerId: Long, channelIds: List<String>, startTime: Long, endTime: Long): Flow<List<ProgramBrowseEntity>>

    @Query(
        """
        SELECT * FROM programs
        WHERE providerId = :providerId AND channelId IN (:channelIds)
          AND endTime > :startTime AND startTime < :endTime
        ORDER BY startTime
        """
    )
    suspend fun getForChannelsSync(providerId: Long, channelIds: List<String>, startTime: Long, endTime: Long): List<ProgramBrowseEntity>

    @Query(
        """
        SELECT * FROM programs
        WHERE providerId = :providerId
          AND channelId IN (
            SELECT COALESCE(NULLIF(TRIM(epgChannelId), ''), CAST(streamId AS TEXT)) FROM channels
            WHERE providerId = :providerId AND categoryId = :categoryId
          )
          AND endTime > :startTime AND startTime < :endTime
        ORDER BY startTime
        """
    )
    /**
     * The subquery builds each key as the trimmed epgChannelId, or as streamId text when that id
     * is null or blank. A blank id with streamId 0 yields '0'.
     */
    fun getForCategory(providerId: Long, categoryId: Long, startTime: Long, endTime: Long): Flow<List<ProgramBrowseEntity>>

    @Query(
        """
        SELECT * FROM programs
        WHERE providerId = :providerId AND channelId = :channelId
          AND startTime <= :time AND endTime > :time
        ORDER BY startTime DESC
        LIMIT 1
        """
    )
    /**
     * When several entries cover the time, the one that started latest is returned.
     */
    fun getNowPlaying(providerId: Long, channelId: String, time: Long): Flow<ProgramBrowseEntity?>

    @Query(
        """
        SELECT * FROM programs
        WHERE providerId = :providerId AND channelId IN (:channelIds)
          AND startTime <= :time AND endTime > :time
        ORDER BY startTime
        """
    )
    /**
     * When entries overlap, a channel can appear more than once.
     */
    fun getNowPlayingForChannels(providerId: Long, channelIds: List<String>, time: Long): Flow<List<ProgramBrowseEntity>>

    /** [pattern] is a LIKE pattern whose own wildcards are escaped with a backslash. */
    @Query(
        """
        SELECT * FROM programs
        WHERE providerId = :providerId AND title LIKE :pattern ESCAPE '\'
          AND endTime > :startTime AND startTime < :endTime
          AND (:categoryId IS NULL OR channelId IN (
            SELECT COALESCE(NULLIF(TRIM(epgChannelId), ''), CAST(streamId AS TEXT)) FROM channels
            WHERE providerId = :providerId AND categoryId = :categoryId
          ))
        ORDER BY startTime
        LIMIT :limit
        """
    )
    /**
     * A null categoryId searches every programme of the provider. Otherwise only channels of that
     * category are searched, with keys built the same way as in getForCategory.
     */
    fun searchPrograms(
        providerId: Long,
        pattern: String,
        startTime: Long,
        endTime: Long,
        categoryId: Long?,
        limit: Int,
    ): Flow<List<ProgramBrowseEntity>>

    @Insert
    suspend fun insertAll(programs: List<ProgramEntity>)

    @Query("DELETE FROM programs WHERE providerId = :providerId AND channelId = :channelId")
    suspend fun deleteForChannel(providerId: Long, channelId: String)

    @Query("DELETE FROM programs WHERE providerId = :providerId")
    suspend fun deleteByProvider(providerId: Long)

    /**
     * Returns 0 when the provider has no guide rows.
     */
    @Query("SELECT COUNT(*) FROM programs WHERE providerId = :providerId")
    suspend fun getCountSync(providerId: Long): Int
}
