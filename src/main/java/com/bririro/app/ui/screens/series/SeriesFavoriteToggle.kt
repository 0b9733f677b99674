/*
 * Flips a series' favorite flag, saving the add or remove in the favorite repository before
 * updating UI state.
 */
package com.bririro.app.ui.screens.series

import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Series
import kotlinx.coroutines.flow.update

suspend fun applyFavoriteToggle(viewModel: SeriesDetailViewModel, currentSeries: Series) {
    val newState = !currentSeries.isFavorite
    if (newState) {
        viewModel.favoriteRepository.addFavorite(currentSeries.providerId, currentSeries.id, ContentType.SERIES)
    } else {
        viewModel.favoriteRepository.removeFavorite(currentSeries.providerId, currentSeries.id, ContentType.SERIES)
    }
    // State gets the caller's series copy, replacing whatever series the state held.
    viewModel._uiState.update { it.copy(series = currentSeries.copy(isFavorite = newState)) }
}
