/*
 * Produces a single preview result for a search. It takes the first list of matching movies,
 * builds a search catalog from it together with the favourites and categories in the params, and
 * emits that catalog as complete with no further rows.
 */
package com.bririro.app.ui.screens.movies

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first

internal suspend fun FlowCollector<MoviesViewModel.PreviewLoadResult>.emitSearchPreview(
    model: MoviesViewModel,
    params: MovieCatalogParams
) {
    // first() takes only one emission, so later changes in the results are picked up only when new
    // params rerun the search.
    val searchMovies = model.movieRepository.searchMovies(
        providerId = params.providerId,
        query = params.query
    ).first()
    // libraryCount becomes the number of matches. For example, 12 hits give 12, whatever the size
    // of the full library.
    val snapshot = model.buildSearchCatalog(
        moviesList = searchMovies,
        favorites = params.allFavorites,
        customCategories = params.customCategories,
        providerCategories = params.providerCategories,
        hiddenCategoryIds = params.hiddenCategoryIds
    ).copy(libraryCount = searchMovies.size)
    emit(
        MoviesViewModel.PreviewLoadResult(
            snapshot = snapshot,
            isLoadingPreviewRows = false,
            hasMorePreviewRows = false
        )
    )
}
