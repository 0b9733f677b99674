/*
 * Stores external XMLTV guide data and the per-channel guide mappings built from it. Sources live
 * in epg_sources, and their channel ids and programmes live in epg_channels and epg_programmes,
 * keyed by sourceId so deleteBySource clears one source. provider_epg_sources decides which
 * sources a provider uses, whether each is enabled and at what priority. channel_epg_mappings
 * links each provider channel either to an external source or to the provider's own guide. Its two
 * bulk insert queries use INSERT OR IGNORE, so a conflicting row that already exists is kept.
 */
package com.bririro.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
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

    /** [pattern] is a LIKE pattern whose own wildcards are escaped with a backslash. */
    @Query(
        """
        SELECT e.sourceId AS sourceId, s.name AS sourceName, e.xmltvChannelId AS xmltvChannelId
        FROM epg_channels e
        JOIN provider_epg_sources a ON a.epgSourceId = e.sourceId AND a.providerId = :providerId AND a.enabled = 1
        JOIN epg_sources s ON s.id = e.sourceId
        WHERE e.xmltvChannelId LIKE :pattern ESCAPE '\'
        ORDER BY a.priority, e.xmltvChannelId
        LIMIT :limit
        """
    )
    /**
     * Only enabled sources assigned to the provider are searched, lowest priority number first. At
     * most limit rows come back, and no match gives an empty list.
     */
    suspend fun searchForProvider(providerId: Long, pattern: String, limit: Int): List<EpgOverrideCandidate>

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
    /**
     * Example: for a window from 20:00 to 22:00, a programme from 19:30 to 20:30 is returned. A
     * programme from 22:00 to 23:00 is not, because its startTime must be less than endTime.
     */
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

    @Query("SELECT * FROM channel_epg_mappings WHERE providerId IN (:providerIds) ORDER BY providerId, providerChannelId")
    fun observeForProviders(providerIds: List<Long>): Flow<List<ChannelEpgMappingEntity>>

    @Query("SELECT * FROM channel_epg_mappings WHERE providerId = :providerId AND providerChannelId = :channelId")
    suspend fun getForChannel(providerId: Long, channelId: Long): ChannelEpgMappingEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(mapping: ChannelEpgMappingEntity)

    /**
     * Clears manual mappings as well as automatic ones. deleteAutomaticByProvider keeps the manual
     * ones.
     */
    @Query("DELETE FROM channel_epg_mappings WHERE providerId = :providerId")
    suspend fun deleteByProvider(providerId: Long)

    @Query("DELETE FROM channel_epg_mappings WHERE providerId = :providerId AND providerChannelId = :channelId")
    suspend fun deleteForChannel(providerId: Long, channelId: Long)

    /**
     * The two insert queries below write rows with isManual = 0, so these are the rows this call
     * clears.
     */
    @Query("DELETE FROM channel_epg_mappings WHERE providerId = :providerId AND isManual = 0")
    suspend fun deleteAutomaticByProvider(providerId: Long)

    /** Lowest priority number first; a channel keeps the first source that lists its guide id. */
    @Query(
        """
        INSERT OR IGNORE INTO channel_epg_mappings (providerId, providerChannelId, sourceType, epgSourceId, xmltvChannelId, isManual)
        SELECT c.providerId, c.id, 'EXTERNAL', a.epgSourceId, e.xmltvChannelId, 0
        FROM channels c
        JOIN provider_epg_sources a ON a.providerId = c.providerId AND a.enabled = 1
        JOIN epg_channels e ON e.sourceId = a.epgSourceId AND e.xmltvChannelId = TRIM(c.epgChannelId)
        WHERE c.providerId = :providerId
        ORDER BY a.priority
        """
    )
    /**
     * The join compares the trimmed epgChannelId exactly, so ids that differ in case or in inner
     * spacing do not match. Channels with no match in any enabled source get no row from this
     * query.
     */
    suspend fun insertExternalMappings(providerId: Long)

    /** The lookup key: the trimmed guide id, else a positive stream id as text. */
    @Query(
        """
        INSERT OR IGNORE INTO channel_epg_mappings (providerId, providerChannelId, sourceType, epgSourceId, xmltvChannelId, isManual)
        SELECT providerId, id, 'PROVIDER', NULL, COALESCE(NULLIF(TRIM(epgChannelId), ''), CAST(streamId AS TEXT)), 0
        FROM channels
        WHERE providerId = :providerId AND (NULLIF(TRIM(epgChannelId), '') IS NOT NULL OR streamId > 0)
        """
    )
    /**
     * Example: epgChannelId ' bbc1 ' gives 'bbc1', and a blank id with streamId 42 gives '42'. A
     * blank or null id with streamId 0 is skipped entirely.
     */
    suspend fun insertProviderMappings(providerId: Long)
}

/** An XMLTV channel of a source assigned to the provider, offered for a manual guide choice. */
data class EpgOverrideCandidate(val sourceId: Long, val sourceName: String, val xmltvChannelId: String)
