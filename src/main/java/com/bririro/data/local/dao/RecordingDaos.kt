/*
 * Stores recording schedules and a single recording storage row. A schedule counts as active only
 * while its status is SCHEDULED or RECORDING, and both getActive and getOverlapping filter on
 * that.
 */
package com.bririro.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.bririro.data.local.entity.RecordingScheduleEntity
import com.bririro.data.local.entity.RecordingStorageEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface RecordingScheduleDao {
    @Query("SELECT * FROM recording_schedules ORDER BY startTimeMs")
    fun observeAll(): Flow<List<RecordingScheduleEntity>>

    @Query("SELECT * FROM recording_schedules WHERE status IN ('SCHEDULED', 'RECORDING') ORDER BY startTimeMs")
    suspend fun getActive(): List<RecordingScheduleEntity>

    /** Active recordings of the provider that overlap [startMs, endMs). */
    @Query(
        """
        SELECT * FROM recording_schedules
        WHERE providerId = :providerId AND status IN ('SCHEDULED', 'RECORDING')
          AND endTimeMs > :startMs AND startTimeMs < :endMs
        ORDER BY startTimeMs
        """
    )
    /**
     * Example: an active recording from 20:00 to 21:00 overlaps a range from 20:30 to 22:00, but
     * not a range starting at 21:00.
     */
    suspend fun getOverlapping(providerId: Long, startMs: Long, endMs: Long): List<RecordingScheduleEntity>

    @Query("SELECT * FROM recording_schedules WHERE id = :id")
    suspend fun getById(id: Long): RecordingScheduleEntity?

    @Insert
    suspend fun insert(schedule: RecordingScheduleEntity): Long

    @Update
    suspend fun update(schedule: RecordingScheduleEntity)
}

@Dao
interface RecordingStorageDao {
    /**
     * Reads only the row with id 0, and returns null until that row exists.
     */
    @Query("SELECT * FROM recording_storage WHERE id = 0")
    suspend fun get(): RecordingStorageEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(storage: RecordingStorageEntity)
}
