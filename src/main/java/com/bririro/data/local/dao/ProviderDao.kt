/*
 * Room DAO for the providers table. It offers Flow queries that re-emit on change, suspend
 * one-shot reads and column updates. The insert, update and setActive wrappers each run in a
 * transaction that first clears isActive on every row, so the row they write or activate ends up
 * as the only active one. Because of this, getActive has a single row to return after any of those
 * calls.
 */
package com.bririro.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.domain.model.ProviderType
import kotlinx.coroutines.flow.Flow

@Dao
abstract class ProviderDao {

    @Query("SELECT * FROM providers ORDER BY id")
    abstract fun getAll(): Flow<List<ProviderEntity>>

    /**
     * Emits null when no row is active; if several rows are active, LIMIT 1 without ORDER BY
     * returns any one of them.
     */
    @Query("SELECT * FROM providers WHERE isActive = 1 LIMIT 1")
    abstract fun getActive(): Flow<ProviderEntity?>

    @Query("SELECT * FROM providers WHERE id = :id")
    abstract suspend fun getById(id: Long): ProviderEntity?

    @Query("SELECT * FROM providers ORDER BY id")
    abstract suspend fun getAllSync(): List<ProviderEntity>

    @Query("SELECT * FROM providers WHERE id IN (:ids)")
    abstract suspend fun getByIds(ids: List<Long>): List<ProviderEntity>

    /**
     * This read is not suspend, so Room runs it on the calling thread and the caller must keep it
     * off the main thread.
     */
    @Query("SELECT * FROM providers WHERE type = :type ORDER BY id")
    abstract fun getByTypeSync(type: ProviderType): List<ProviderEntity>

    @Query(
        """
        SELECT * FROM providers
        WHERE serverUrl = :serverUrl
          AND username = :username
          AND stalkerMacAddress = :stalkerMacAddress
        ORDER BY id
        LIMIT 1
        """
    )
    /**
     * All three columns must match exactly, and the lowest id wins if several rows match; SQL
     * equality never matches a NULL column.
     */
    abstract suspend fun getByUrlAndUser(
        serverUrl: String,
        username: String,
        stalkerMacAddress: String = ""
    ): ProviderEntity?

    @Transaction
    open suspend fun insert(provider: ProviderEntity): Long {
        // Clearing every row before the write leaves the incoming row as the single active
        // provider, all inside the same transaction.
        if (provider.isActive) {
            deactivateAll()
        }
        // REPLACE deletes any row with a conflicting key and inserts the new one; the returned
        // value is the new row's ID.
        return insertDirect(provider)
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract suspend fun insertDirect(provider: ProviderEntity): Long

    @Transaction
    open suspend fun update(provider: ProviderEntity) {
        if (provider.isActive) {
            deactivateAll()
        }
        updateDirect(provider)
    }

    @Update
    protected abstract suspend fun updateDirect(provider: ProviderEntity)

    @Query("DELETE FROM providers WHERE id = :id")
    abstract suspend fun delete(id: Long)

    @Query("UPDATE providers SET lastSyncedAt = :timestamp WHERE id = :id")
    abstract suspend fun updateSyncTime(id: Long, timestamp: Long)

    @Query("UPDATE providers SET xmltvUrl = :epgUrl WHERE id = :id")
    abstract suspend fun updateEpgUrl(id: Long, epgUrl: String)

    @Query("UPDATE providers SET isActive = 0")
    abstract suspend fun deactivateAll()

    @Query("UPDATE providers SET isActive = 1 WHERE id = :id")
    abstract suspend fun activate(id: Long)

    @Transaction
    open suspend fun setActive(id: Long) {
        // Order matters here: activating first and then calling deactivateAll would also clear the
        // row just activated.
        deactivateAll()
        activate(id)
    }
}
