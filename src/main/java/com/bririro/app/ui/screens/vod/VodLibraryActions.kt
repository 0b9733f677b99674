package com.bririro.app.ui.screens.vod

import com.bririro.data.repository.FavoriteRepositoryImpl
import com.bririro.domain.model.Category
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Favorite
import com.bririro.domain.usecase.GetCustomCategoriesUseCase
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/** Adds or removes the item's favourite outside any group. */
suspend fun setVodFavorite(
    providerId: Long,
    contentId: Long,
    contentType: ContentType,
    favorite: Boolean,
    favoriteRepository: FavoriteRepositoryImpl,
) {
    if (favorite) {
        favoriteRepository.addFavorite(providerId, contentId, contentType)
    } else {
        favoriteRepository.removeFavorite(providerId, contentId, contentType)
    }
}

/** Why [name] cannot name a new group: blank, a built-in or provider category's name, or another group's; null when it can. */
fun vodGroupNameError(name: String, categories: List<Category>, invalid: Int, reserved: Int, duplicate: Int): Int? {
    val same = categories.firstOrNull { it.name.equals(name, ignoreCase = true) }
    return when {
        name.isBlank() -> invalid
        same == null -> null
        !same.isVirtual || same.id == GetCustomCategoriesUseCase.FAVORITES_CATEGORY_ID -> reserved
        else -> duplicate
    }
}

/**
 * [groupId] is a custom category's id, the negative of its group's id; the categories holding the
 * item afterwards come back the same way.
 */
suspend fun updateVodGroupMembership(
    providerId: Long,
    contentId: Long,
    groupId: Long,
    contentType: ContentType,
    included: Boolean,
    favoriteRepository: FavoriteRepositoryImpl,
): List<Long> {
    if (included) {
        favoriteRepository.addFavorite(providerId, contentId, contentType, -groupId)
    } else {
        favoriteRepository.removeFavorite(providerId, contentId, contentType, -groupId)
    }
    return favoriteRepository.getGroupMemberships(contentId, contentType).map { -it }
}

/** Stores [items] as the order of the Favourites category (-999) or of a custom group. */
suspend fun <T> saveVodReorder(
    providerId: Long,
    category: Category,
    items: List<T>,
    contentType: ContentType,
    favoriteRepository: FavoriteRepositoryImpl,
    getId: (T) -> Long,
) {
    val groupId = if (category.id == GetCustomCategoriesUseCase.FAVORITES_CATEGORY_ID) null else -category.id
    val favorites = if (groupId == null) {
        favoriteRepository.getAllFavorites(providerId, contentType).first().filter { it.groupId == null }
    } else {
        favoriteRepository.getFavoritesByGroup(groupId).first()
    }.associateBy { it.contentId }
    favoriteRepository.reorderFavorites(items.mapNotNull { favorites[getId(it)] })
}

/** The ungrouped favourites with the members of each of the user's groups, as they change. */
fun favoritesWithGroupMembers(
    favorites: List<Favorite>,
    customCategories: List<Category>,
    favoriteRepository: FavoriteRepositoryImpl,
): Flow<List<Favorite>> {
    val groupIds = customCategories.map { it.id }.filter { it != GetCustomCategoriesUseCase.FAVORITES_CATEGORY_ID }.map { -it }
    if (groupIds.isEmpty()) return flowOf(favorites)
    return combine(groupIds.map(favoriteRepository::getFavoritesByGroup)) { groups -> favorites + groups.toList().flatten() }
}
