/*
 * Saves a category's movie order through the shared VOD reorder helper, which reads each movie's
 * key via saveReorderMovieIdSelector.
 */
package com.bririro.app.ui.screens.movies

import com.bririro.app.ui.screens.vod.saveVodReorder
import com.bririro.domain.model.Category
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Movie

internal suspend fun MoviesViewModel.runSaveReorder(category: Category, currentList: List<Movie>) {
    // Failures while saving the order are ignored.
    try {
        // Without an active provider there is nothing to save under, so it returns before calling
        // the helper.
        val pid = activeProviderId ?: return
        saveVodReorder(
            providerId = pid,
            category = category,
            items = currentList,
            contentType = ContentType.MOVIE,
            favoriteRepository = favoriteRepository,
            getId = saveReorderMovieIdSelector
        )
    } catch (e: Exception) {
    }
}
