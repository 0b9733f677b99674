package com.bririro.app.ui.screens.movies

import com.bririro.app.ui.screens.vod.setVodFavorite
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Movie
import kotlinx.coroutines.flow.update

internal suspend fun MoviesViewModel.completeAddFavorite(movie: Movie) {
    setVodFavorite(
        providerId = movie.providerId,
        contentId = movie.selectedRawMovieId(),
        contentType = ContentType.MOVIE,
        favorite = true,
        favoriteRepository = favoriteRepository
    )
    // Runs only after setVodFavorite returns, marking the selected item as favorite while leaving
    // other state untouched. A movie selected or options closed meanwhile stay as they are.
    _uiState.update { state ->
        if (state.selectedVodItem?.id != movie.id) return@update state
        state.copy(
            selectedVodItem = movie.copy(isFavorite = true)
        )
    }
}
