/*
 * Looks up the favorites for the given provider ids and has the view model turn them into a flow
 * of item models. Every list that flow emits is forwarded to the collector.
 */
package com.bririro.app.ui.screens.favorites

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class ObserveFavoriteItemsTransform(
    private val viewModel: FavoritesViewModel
) {
    suspend fun invoke(
        collector: FlowCollector<List<SavedFavoriteUiModel>>,
        providerIds: List<Long>
    ) {
        val favorites =
            viewModel.favoriteRepository.getFavorites(providerIds)
        val favoriteItems =
            viewModel.observeFavoriteItems(favorites)
        collector.emitAll(
            favoriteItems
        )
    }
}
