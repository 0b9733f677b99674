/*
 * Stores combined M3U profiles in one table and their provider members in another, linked by
 * profileId. Both tables can be observed as Flows, and suspend calls read, insert, rename and
 * delete rows. Members are ordered by position within each profile. Deleting a profile goes
 * through deleteProfile, so its members and its profile row are removed in one transaction.
 */
package com.bririro.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import com.bririro.data.local.entity.CombinedM3uProfileEntity
import com.bririro.data.local.entity.CombinedM3uProfileMemberEntity
import kotlinx.coroutines.flow.Flow

@Dao
abstract class CombinedM3uProfileDao {
    @Query("SELECT * FROM combined_m3u_profiles ORDER BY id")
    abstract fun observeProfiles(): Flow<List<CombinedM3uProfileEntity>>

    @Query("SELECT * FROM combined_m3u_profile_members ORDER BY profileId, position")
    abstract fun observeMembers(): Flow<List<CombinedM3uProfileMemberEntity>>

    @Query("SELECT * FROM combined_m3u_profiles WHERE id = :id")
    abstract suspend fun getProfile(id: Long): CombinedM3uProfileEntity?

    @Query("SELECT * FROM combined_m3u_profile_members WHERE profileId = :profileId ORDER BY position")
    abstract suspend fun getMembers(profileId: Long): List<CombinedM3uProfileMemberEntity>

    @Insert
    abstract suspend fun insertProfile(profile: CombinedM3uProfileEntity): Long

    @Query("UPDATE combined_m3u_profiles SET name = :name WHERE id = :id")
    abstract suspend fun rename(id: Long, name: String)

    /**
     * Upsert keys on the (profileId, providerId) primary key. Adding a provider to a profile it
     * already belongs to updates that row's position and enabled flag instead of adding a second
     * row.
     */
    @Upsert
    abstract suspend fun upsertMembers(members: List<CombinedM3uProfileMemberEntity>)

    @Query("DELETE FROM combined_m3u_profile_members WHERE profileId = :profileId AND providerId = :providerId")
    abstract suspend fun deleteMember(profileId: Long, providerId: Long)

    /**
     * Removes the provider from every profile at once. The profile rows stay, and a profile may be
     * left with no members.
     */
    @Query("DELETE FROM combined_m3u_profile_members WHERE providerId = :providerId")
    abstract suspend fun deleteMembersOfProvider(providerId: Long)

    @Query("DELETE FROM combined_m3u_profile_members WHERE profileId = :profileId")
    protected abstract suspend fun deleteMembersOfProfile(profileId: Long)

    @Query("DELETE FROM combined_m3u_profiles WHERE id = :id")
    protected abstract suspend fun deleteProfileRow(id: Long)

    @Transaction
    open suspend fun deleteProfile(id: Long) {
        deleteMembersOfProfile(id)
        deleteProfileRow(id)
    }
}
