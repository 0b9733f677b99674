/*
 * Stores favorites and the user's groups through FavoriteDao. Reads map entity lists to domain
 * models, either with the collector classes or with map. Writes that take several statements,
 * adding a favorite and deleting a group, run inside one Room transaction, so a failure leaves
 * neither step done. Order is kept in a position column: addFavorite appends, and reorderFavorites
 * rewrites positions as 0, 1, 2 and so on.
 */
package com.bririro.data.repository

import androidx.room.withTransaction
import com.bririro.data.local.BririRoDatabase
import com.bririro.data.local.dao.FavoriteDao
import com.bririro.data.local.entity.FavoriteEntity
import com.bririro.data.local.entity.VirtualGroupEntity
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Favorite
import com.bririro.domain.model.VirtualGroup
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/** Favorites and the user's groups; a group member is a favorites row that carries the group's id. */
class FavoriteRepositoryImpl(
    internal val favoriteDao: FavoriteDao,
    private val database: BririRoDatabase,
) {
    /**
     * Each list from the DAO passes through AllFavoritesMapCollector before it reaches this flow's
     * collector.
     */
    fun getAllFavorites(providerId: Long, contentType: ContentType): Flow<List<Favorite>> =
        flow { favoriteDao.getAll(providerId, contentType).collect(AllFavoritesMapCollector(this)) }

    /**
     * FavoritesMapCollector turns each entity list into domain favorites in the same order.
     */
    fun getFavorites(providerIds: List<Long>): Flow<List<Favorite>> =
        flow { favoriteDao.getByProviders(providerIds).collect(FavoritesMapCollector(this)) }

    fun getFavoritesByGroup(groupId: Long): Flow<List<Favorite>> =
        flow { favoriteDao.getByGroup(groupId).collect(FavoritesByGroupMapCollector(this)) }

    /**
     * Only the id and name of each group reach the domain model.
     */
    fun getGroups(providerIds: List<Long>, contentType: ContentType): Flow<List<VirtualGroup>> =
        favoriteDao.getGroups(providerIds, contentType).map { groups -> groups.map { VirtualGroup(it.id, it.name) } }

    /**
     * A group absent from the DAO rows has no key, so callers need a default. If one group id
     * appears twice, the last row wins.
     */
    fun getGroupFavoriteCounts(providerIds: List<Long>, contentType: ContentType): Flow<Map<Long, Int>> =
        favoriteDao.getGroupCounts(providerIds, contentType).map { counts -> counts.associate { it.groupId to it.item_count } }

    /** The item goes to the end of the list; adding it again moves it there rather than listing it twice. */
    suspend fun addFavorite(providerId: Long, contentId: Long, contentType: ContentType, groupId: Long? = null) =
        database.withTransaction {
            // Deleting first means a favorite added again leaves one row, not two, and
            // nextPosition is read after its old row is gone.
            favoriteDao.delete(providerId, contentId, contentType, groupId)
            val position = favoriteDao.nextPosition(providerId, contentType, groupId)
            favoriteDao.insert(FavoriteEntity(providerId = providerId, contentId = contentId, contentType = contentType, groupId = groupId, position = position))
        }

    /**
     * Which rows match when groupId is null is decided by the DAO query.
     */
    suspend fun removeFavorite(providerId: Long, contentId: Long, contentType: ContentType, groupId: Long? = null) =
        favoriteDao.delete(providerId, contentId, contentType, groupId)

    /** The list order becomes the stored order. */
    suspend fun reorderFavorites(favorites: List<Favorite>) = favoriteDao.updateAll(
        favorites.mapIndexed { index, favorite ->
            FavoriteEntity(favorite.id, favorite.providerId, favorite.contentId, favorite.contentType, favorite.groupId, index)
        }
    )

    /**
     * Lists the group ids whose member rows hold this content.
     */
    suspend fun getGroupMemberships(contentId: Long, contentType: ContentType): List<Long> =
        favoriteDao.getGroupIdsFor(contentId, contentType)

    suspend fun createGroup(providerId: Long, name: String, contentType: ContentType): Long =
        favoriteDao.insertGroup(VirtualGroupEntity(providerId = providerId, name = name, contentType = contentType))

    suspend fun renameGroup(groupId: Long, name: String) = favoriteDao.renameGroup(groupId, name)

    /**
     * Members go first, then the group, in one transaction, so no member row outlives its group.
     */
    suspend fun deleteGroup(groupId: Long) = database.withTransaction {
        favoriteDao.deleteGroupMembers(groupId)
        favoriteDao.deleteGroup(groupId)
    }
}
