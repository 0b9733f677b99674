package com.bririro.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.bririro.data.local.entity.ChannelEpgMappingEntity
import com.bririro.data.local.entity.EpgChannelEntity
import com.bririro.data.local.entity.EpgProgrammeEntity
import com.bririro.data.local.entity.EpgSourceEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface EpgSourceDao {
    @Query("SELECT * FROM epg_sources ORDER BY name, id")
    fun observeAll(): Flow<List<EpgSourceEntity>>

    @Insert
    suspend fun insert(source: EpgSourceEntity): Long

    @Query("DELETE FROM epg_sources WHERE id = :id")
    suspend fun delete(id: Long)
}

@Dao
interface EpgChannelDao {
    @Insert
    suspend fun insertAll(channels: List<EpgChannelEntity>)

    @Query("DELETE FROM epg_channels WHERE sourceId = :sourceId")
    suspend fun deleteBySource(sourceId: Long)
}

@Dao
interface EpgProgrammeDao {
    @Insert
    suspend fun insertAll(programmes: List<EpgProgrammeEntity>)

    /** The programmes overlapping [startTime, endTime), by start time. */
    @Query(
        """
        SELECT * FROM epg_programmes
        WHERE sourceId = :sourceId AND xmltvChannelId IN (:xmltvChannelIds)
          AND endTime > :startTime AND startTime < :endTime
        ORDER BY startTime
        """
    )
    suspend fun getForChannels(
        sourceId: Long,
        xmltvChannelIds: List<String>,
        startTime: Long,
        endTime: Long,
    ): List<EpgProgrammeEntity>

    @Query("DELETE FROM epg_programmes WHERE sourceId = :sourceId")
    suspend fun deleteBySource(sourceId: Long)
}

@Dao
interface ChannelEpgMappingDao {
    @Query("SELECT * FROM channel_epg_mappings WHERE providerId = :providerId AND providerChannelId IN (:channelIds)")
    suspend fun getForChannels(providerId: Long, channelIds: List<Long>): List<ChannelEpgMappingEntity>

    @Query("DELETE FROM channel_epg_mappings WHERE providerId = :providerId")
    suspend fun deleteByProvider(providerId: Long)

    /** The lookup key: the trimmed guide id, else a positive stream id as text. */
    @Query(
        """
        INSERT OR REPLACE INTO channel_epg_mappings (providerId, providerChannelId, sourceType, epgSourceId, xmltvChannelId)
        SELECT providerId, id, 'PROVIDER', NULL, COALESCE(NULLIF(TRIM(epgChannelId), ''), CAST(streamId AS TEXT))
        FROM channels
        WHERE providerId = :providerId AND (NULLIF(TRIM(epgChannelId), '') IS NOT NULL OR streamId > 0)
        """
    )
    suspend fun insertProviderMappings(providerId: Long)

    /** Rows go in lowest priority first, so the source of highest priority is the one left. */
    @Query(
        """
        INSERT OR REPLACE INTO channel_epg_mappings (providerId, providerChannelId, sourceType, epgSourceId, xmltvChannelId)
        SELECT c.providerId, c.id, 'EXTERNAL', a.epgSourceId, e.xmltvChannelId
        FROM channels c
        JOIN provider_epg_sources a ON a.providerId = c.providerId AND a.enabled = 1
        JOIN epg_channels e ON e.sourceId = a.epgSourceId AND e.xmltvChannelId = TRIM(c.epgChannelId)
        WHERE c.providerId = :providerId
        ORDER BY a.priority DESC
        """
    )
    suspend fun insertExternalMappings(providerId: Long)
}
