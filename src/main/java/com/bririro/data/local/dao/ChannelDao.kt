/*
 * Room queries over the channels table: counts for category badges, paged browse and search reads
 * returned as Flows that emit again when the table changes, and writes for sync, parental
 * protection and playback error tracking. Every paged read orders by channel number, then id, and
 * has no offset, so a caller grows a page by raising limit.
 */
package com.bririro.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.bririro.data.local.entity.CategoryCount
import com.bririro.data.local.entity.ChannelBrowseEntity
import com.bririro.data.local.entity.ChannelEntity
import com.bririro.data.local.entity.ChannelGuideLookup
import kotlinx.coroutines.flow.Flow

/**
 * The plain counts leave decorative rows out; the Raw ones count every row. Channels without a
 * category count under All Channels' id (-1000000).
 */
@Dao
interface ChannelDao {
    @Query("SELECT COUNT(*) FROM channels WHERE providerId = :providerId AND isDecorative = 0")
    fun getCount(providerId: Long): Flow<Int>

    @Query("SELECT COUNT(*) FROM channels WHERE providerId = :providerId")
    fun getRawCount(providerId: Long): Flow<Int>

    @Query(
        """
        SELECT IFNULL(categoryId, -1000000) AS categoryId, COUNT(*) AS item_count FROM channels
        WHERE providerId = :providerId AND isDecorative = 0
        GROUP BY categoryId
        """
    )
    /**
     * GROUP BY runs on the raw column, so all uncategorised channels form one group, which IFNULL
     * then relabels; three channels with a null category give one row (-1000000, 3).
     */
    fun getCategoryCounts(providerId: Long): Flow<List<CategoryCount>>

    @Query(
        """
        SELECT IFNULL(categoryId, -1000000) AS categoryId, COUNT(*) AS item_count FROM channels
        WHERE providerId = :providerId
        GROUP BY categoryId
        """
    )
    fun getRawCategoryCounts(providerId: Long): Flow<List<CategoryCount>>

    /** Variants of one logical group count once; ungrouped channels count one each. */
    @Query(
        """
        SELECT IFNULL(categoryId, -1000000) AS categoryId,
            COUNT(DISTINCT CASE WHEN logicalGroupId = '' THEN '#' || id ELSE logicalGroupId END) AS item_count
        FROM channels
        WHERE providerId = :providerId AND isDecorative = 0
        GROUP BY categoryId
        """
    )
    /**
     * Example: in category 5, channels 10 and 11 in group "news" and channel 12 with "" give the
     * distinct values "news" and "#12", so item_count is 2. The "#" prefix keeps an ungrouped id
     * from matching a group id made of the same digits.
     */
    fun getGroupedCategoryCounts(providerId: Long): Flow<List<CategoryCount>>

    @Query(
        """
        SELECT IFNULL(categoryId, -1000000) AS categoryId,
            COUNT(DISTINCT CASE WHEN logicalGroupId = '' THEN '#' || id ELSE logicalGroupId END) AS item_count
        FROM channels
        WHERE providerId = :providerId
        GROUP BY categoryId
        """
    )
    fun getRawGroupedCategoryCounts(providerId: Long): Flow<List<CategoryCount>>

    /**
     * Returns every variant of the given groups for any provider, in channel-number order.
     */
    @Query("SELECT * FROM channels WHERE logicalGroupId IN (:logicalGroupIds) ORDER BY number, id")
    fun getByLogicalGroupIds(logicalGroupIds: List<String>): Flow<List<ChannelBrowseEntity>>

    /**
     * Selects only the three columns ChannelGuideLookup maps, so Room fills it without reading
     * whole rows.
     */
    @Query("SELECT id, epgChannelId, streamId FROM channels WHERE id IN (:ids)")
    suspend fun getGuideLookupsByIds(ids: List<Long>): List<ChannelGuideLookup>

    @Query("SELECT * FROM channels WHERE id IN (:ids)")
    fun getByIds(ids: List<Long>): Flow<List<ChannelBrowseEntity>>

    /** A null [categoryId] pages through all of the provider's channels; hidden ones take no place in a page. */
    @Query(
        """
        SELECT * FROM channels WHERE providerId = :providerId AND (:categoryId IS NULL OR categoryId = :categoryId)
        AND id NOT IN (:hiddenIds) ORDER BY number, id LIMIT :limit
        """
    )
    /**
     * With no offset, a larger limit returns the earlier rows again plus more. An empty hiddenIds
     * becomes NOT IN (), which SQLite accepts and which hides nothing.
     */
    fun getByCategoryPage(providerId: Long, categoryId: Long?, hiddenIds: List<Long>, limit: Int): Flow<List<ChannelBrowseEntity>>

    @Query(
        """
        SELECT channels.* FROM channels JOIN channels_fts ON channels.id = channels_fts.rowid
        WHERE channels_fts MATCH :match AND channels.providerId = :providerId
        AND (:categoryId IS NULL OR channels.categoryId = :categoryId) AND channels.id NOT IN (:hiddenIds)
        ORDER BY channels.number, channels.id LIMIT :limit
        """
    )
    /**
     * match is passed to MATCH unchanged, so it must follow FTS4 query syntax; the join works
     * because the FTS rowid equals the channel's integer primary key.
     */
    fun searchFts(providerId: Long, categoryId: Long?, match: String, hiddenIds: List<Long>, limit: Int): Flow<List<ChannelBrowseEntity>>

    @Query(
        """
        SELECT * FROM channels WHERE providerId = :providerId AND (:categoryId IS NULL OR categoryId = :categoryId)
        AND name LIKE '%' || :query || '%' AND id NOT IN (:hiddenIds) ORDER BY number, id LIMIT :limit
        """
    )
    /**
     * LIKE matches anywhere in the name and ignores ASCII case; a % or _ inside query acts as a
     * wildcard.
     */
    fun searchLike(providerId: Long, categoryId: Long?, query: String, hiddenIds: List<Long>, limit: Int): Flow<List<ChannelBrowseEntity>>

    /**
     * A row with a null categoryId never passes the = test, so uncategorised channels keep their
     * flag.
     */
    @Query("UPDATE channels SET isUserProtected = :isProtected WHERE providerId = :providerId AND categoryId = :categoryId")
    suspend fun setUserProtectedByCategory(providerId: Long, categoryId: Long, isProtected: Boolean)

    @Query("UPDATE channels SET errorCount = 0 WHERE id = :id")
    suspend fun resetErrorCount(id: Long)

    /**
     * The increment runs as one SQL UPDATE, so two calls never overwrite each other's count;
     * resetErrorCount sets it back to 0.
     */
    @Query("UPDATE channels SET errorCount = errorCount + 1 WHERE id = :id")
    suspend fun incrementErrorCount(id: Long)

    /**
     * REPLACE keys on id, so a channel written again loses its stored isUserProtected and
     * errorCount unless the new entity carries them.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(channels: List<ChannelEntity>)

    @Query("DELETE FROM channels WHERE providerId = :providerId")
    suspend fun deleteByProvider(providerId: Long)

    @Query("SELECT id FROM channels WHERE providerId = :providerId")
    suspend fun getIdsByProvider(providerId: Long): List<Long>

    @Query("DELETE FROM channels WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)
}
