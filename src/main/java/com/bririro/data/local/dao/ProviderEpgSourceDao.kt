/*
 * Room DAO for provider_epg_sources, which links a provider to epg_sources rows with a priority
 * and an enabled flag. getForProvider returns a Flow joined with each source's name and URL. The
 * suspend reads return raw rows ordered by ascending priority. Writes insert or replace, update,
 * update two rows together in one transaction, and delete by a provider–source pair or by a whole
 * provider.
 */
package com.bririro.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.bririro.data.local.entity.ProviderEpgSourceEntity
import kotlinx.coroutines.flow.Flow

@Dao
abstract class ProviderEpgSourceDao {

    /**
     * The INNER JOIN drops assignments whose epgSourceId has no matching source. Enabled rows sort
     * first, then lower priority, then id. For example, an enabled row with priority 2 is listed
     * before a disabled row with priority 0.
     */
    @Query(
        """
        SELECT
            pes.id AS assignmentId,
            pes.providerId AS providerId,
            pes.priority AS priority,
            pes.enabled AS enabled,
            es.id AS sourceId,
            es.name AS sourceName,
            es.url AS sourceUrl
        FROM provider_epg_sources pes
        INNER JOIN epg_sources es ON es.id = pes.epgSourceId
        WHERE pes.providerId = :providerId
        ORDER BY pes.enabled DESC, pes.priority ASC, pes.id ASC
        """
    )
    abstract fun getForProvider(providerId: Long): Flow<List<ProviderEpgSourceWithDetails>>

    @Query(
        """
        SELECT * FROM provider_epg_sources
        WHERE providerId = :providerId
        ORDER BY priority ASC, id ASC
        """
    )
    abstract suspend fun getForProviderSync(providerId: Long): List<ProviderEpgSourceEntity>

    /**
     * Unlike getForProviderSync, this skips disabled rows. A lower priority value comes first, and
     * id breaks ties so the order stays stable.
     */
    @Query(
        """
        SELECT * FROM provider_epg_sources
        WHERE providerId = :providerId AND enabled = 1
        ORDER BY priority ASC, id ASC
        """
    )
    abstract suspend fun getEnabledForProviderSync(providerId: Long): List<ProviderEpgSourceEntity>

    @Query("SELECT providerId FROM provider_epg_sources WHERE epgSourceId = :epgSourceId ORDER BY providerId ASC")
    abstract suspend fun getProviderIdsForSourceSync(epgSourceId: Long): List<Long>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insert(assignment: ProviderEpgSourceEntity): Long

    @Update
    abstract suspend fun update(assignment: ProviderEpgSourceEntity)

    /**
     * Both updates commit together or not at all. Each row is written exactly as passed, so the
     * priorities must already be exchanged on the two entities.
     */
    @Transaction
    open suspend fun swapPriorities(entity1: ProviderEpgSourceEntity, entity2: ProviderEpgSourceEntity) {
        update(entity1)
        update(entity2)
    }

    /**
     * Matches by provider and source rather than by assignment id, so every row for that pair is
     * removed.
     */
    @Query("DELETE FROM provider_epg_sources WHERE providerId = :providerId AND epgSourceId = :epgSourceId")
    abstract suspend fun delete(providerId: Long, epgSourceId: Long)

    @Query("DELETE FROM provider_epg_sources WHERE providerId = :providerId")
    abstract suspend fun deleteByProvider(providerId: Long)
}
