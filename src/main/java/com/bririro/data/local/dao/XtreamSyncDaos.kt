/*
 * Stores per-provider Xtream sync state: index jobs by section, and live onboarding state. Both
 * are written with upsert and cleared per provider with deleteByProvider.
 */
package com.bririro.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.bririro.data.local.entity.XtreamIndexJobEntity
import com.bririro.data.local.entity.XtreamLiveOnboardingStateEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface XtreamIndexJobDao {
    @Query("SELECT * FROM xtream_index_jobs ORDER BY providerId, section")
    fun observeAll(): Flow<List<XtreamIndexJobEntity>>

    /**
     * Returns the jobs of every section for one provider, in no set order.
     */
    @Query("SELECT * FROM xtream_index_jobs WHERE providerId = :providerId")
    suspend fun getByProvider(providerId: Long): List<XtreamIndexJobEntity>

    @Upsert
    suspend fun upsert(job: XtreamIndexJobEntity)

    @Query("DELETE FROM xtream_index_jobs WHERE providerId = :providerId")
    suspend fun deleteByProvider(providerId: Long)
}

@Dao
interface XtreamLiveOnboardingDao {
    @Query("SELECT * FROM xtream_live_onboarding ORDER BY providerId")
    fun observeAll(): Flow<List<XtreamLiveOnboardingStateEntity>>

    /** A failed onboarding counts as incomplete. */
    @Query("SELECT * FROM xtream_live_onboarding WHERE providerId = :providerId AND phase != :completedPhase")
    suspend fun getIncompleteByProvider(
        providerId: Long,
        completedPhase: String = "COMPLETED",
    ): XtreamLiveOnboardingStateEntity?

    @Upsert
    suspend fun upsert(state: XtreamLiveOnboardingStateEntity)

    /**
     * Also clears a completed state. Afterwards getIncompleteByProvider returns null, because no
     * row is left.
     */
    @Query("DELETE FROM xtream_live_onboarding WHERE providerId = :providerId")
    suspend fun deleteByProvider(providerId: Long)
}
