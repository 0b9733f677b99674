/*
 * Turns the provider's groups of one content type into virtual categories, with a fixed Favorites
 * entry placed first.
 */
package com.bririro.domain.usecase

import com.bririro.data.repository.FavoriteRepositoryImpl
import com.bririro.domain.model.Category
import com.bririro.domain.model.ContentType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Favourites (-999) and the user's groups, each group as a category whose id is its group id negated. */
class GetCustomCategoriesUseCase(private val favoriteRepository: FavoriteRepositoryImpl) {
    /**
     * Example: groups with ids 3 and 7 give categories -999, -3 and -7. The list is rebuilt each
     * time the groups flow emits, and an empty groups list still yields Favorites alone.
     */
    operator fun invoke(providerId: Long, type: ContentType): Flow<List<Category>> =
        favoriteRepository.getGroups(listOf(providerId), type).map { groups ->
            listOf(Category(id = FAVORITES_CATEGORY_ID, providerId = providerId, name = FAVORITES_CATEGORY_NAME, type = type, isVirtual = true)) +
                groups.map { Category(id = -it.id, providerId = providerId, name = it.name, type = type, isVirtual = true) }
        }

    companion object {
        const val FAVORITES_CATEGORY_ID = -999L
        const val FAVORITES_CATEGORY_NAME = "Favorites"
    }
}
