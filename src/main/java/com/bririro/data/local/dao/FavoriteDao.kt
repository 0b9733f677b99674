/*
 * Stores favorites and user-defined virtual groups, where a group's members share the favorites
 * table. Lists are ordered by position, then id. nextPosition returns the slot after the current
 * last one, so new rows append at the end. Deleting a group needs both deleteGroup and
 * deleteGroupMembers, since neither query removes the other's rows.
 */
package com.bririro.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.bririro.data.local.entity.FavoriteEntity
import com.bririro.data.local.entity.GroupCount
import com.bririro.data.local.entity.VirtualGroupEntity
import com.bririro.domain.model.ContentType
import kotlinx.coroutines.flow.Flow

/** Rows with a null groupId are favorites; rows with a groupId are members of that group. */
@Dao
interface FavoriteDao {
    @Query("SELECT * FROM favorites WHERE providerId = :providerId AND contentType = :contentType AND groupId IS NULL ORDER BY position, id")
    fun getAll(providerId: Long, contentType: ContentType): Flow<List<FavoriteEntity>>

    @Query("SELECT * FROM favorites WHERE providerId IN (:providerIds) AND groupId IS NULL ORDER BY position, id")
    fun getByProviders(providerIds: List<Long>): Flow<List<FavoriteEntity>>

    /**
     * Unlike getAll, this is not limited to one provider and has no set order.
     */
    @Query("SELECT * FROM favorites WHERE contentType = :contentType AND groupId IS NULL")
    fun getAllOfType(contentType: ContentType): Flow<List<FavoriteEntity>>

    @Query("SELECT * FROM favorites WHERE groupId = :groupId ORDER BY position, id")
    fun getByGroup(groupId: Long): Flow<List<FavoriteEntity>>

    /**
     * Looks across all providers for the groups the item belongs to.
     */
    @Query("SELECT groupId FROM favorites WHERE contentId = :contentId AND contentType = :contentType AND groupId IS NOT NULL")
    suspend fun getGroupIdsFor(contentId: Long, contentType: ContentType): List<Long>

    /**
     * groupId IS :groupId also matches NULL, so one query serves both favorites and group members.
     * Example: positions 0, 1 and 4 give 5. With no rows, MAX is NULL, so the result is -1 + 1 =
     * 0.
     */
    @Query("SELECT COALESCE(MAX(position), -1) + 1 FROM favorites WHERE providerId = :providerId AND contentType = :contentType AND groupId IS :groupId")
    suspend fun nextPosition(providerId: Long, contentType: ContentType, groupId: Long?): Int

    @Insert
    suspend fun insert(favorite: FavoriteEntity)

    @Update
    suspend fun updateAll(favorites: List<FavoriteEntity>)

    /**
     * With a null groupId, only the favorite row is removed. The item's group memberships stay.
     */
    @Query("DELETE FROM favorites WHERE providerId = :providerId AND contentId = :contentId AND contentType = :contentType AND groupId IS :groupId")
    suspend fun delete(providerId: Long, contentId: Long, contentType: ContentType, groupId: Long?)

    @Query("SELECT * FROM virtual_groups WHERE providerId IN (:providerIds) AND contentType = :contentType ORDER BY name COLLATE NOCASE")
    fun getGroups(providerIds: List<Long>, contentType: ContentType): Flow<List<VirtualGroupEntity>>

    /**
     * A group with no members produces no row here, so callers see no entry for it rather than a
     * count of zero.
     */
    @Query(
        """
        SELECT groupId, COUNT(*) AS item_count FROM favorites
        WHERE providerId IN (:providerIds) AND contentType = :contentType AND groupId IS NOT NULL GROUP BY groupId
        """
    )
    fun getGroupCounts(providerIds: List<Long>, contentType: ContentType): Flow<List<GroupCount>>

    @Insert
    suspend fun insertGroup(group: VirtualGroupEntity): Long

    @Query("UPDATE virtual_groups SET name = :name WHERE id = :groupId")
    suspend fun renameGroup(groupId: Long, name: String)

    @Query("DELETE FROM virtual_groups WHERE id = :groupId")
    suspend fun deleteGroup(groupId: Long)

    @Query("DELETE FROM favorites WHERE groupId = :groupId")
    suspend fun deleteGroupMembers(groupId: Long)
}
