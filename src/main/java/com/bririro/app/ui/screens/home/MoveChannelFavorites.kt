/*
 * Saves the displayed channel order as the favorites order. It takes the first snapshot of the
 * matching favorites, keys them by content id, and rebuilds them in currentList order.
 */
package com.bririro.app.ui.screens.home

import com.bririro.app.ui.screens.home.HomeViewModel.Companion.FAVORITES_ID
import com.bririro.domain.model.Category
import com.bririro.domain.model.Channel
import kotlinx.coroutines.flow.first

suspend fun moveChannelFavorites(
    model: HomeViewModel,
    currentCategory: Category,
    currentList: List<Channel>
) {
    // The Favorites category reads live favorites; other categories map to a group by negating the
    // id, so category -5 gives group 5.
    val groupId = if (currentCategory.id == FAVORITES_ID) null else -currentCategory.id
    val favoritesFlow = if (groupId == null) {
        model.observeLiveFavorites(model.currentLiveProviderIds())
    } else {
        model.favoriteRepository.getFavoritesByGroup(groupId)
    }

    val favorites = favoritesFlow.first().associateBy { it.contentId }
    // Channels without a favorite entry are dropped, and the result follows currentList order.
    val reorderedFavorites = currentList.mapNotNull { favorites[it.id] }

    model.favoriteRepository.reorderFavorites(reorderedFavorites)
}
