/*
 * Sets a movie as included in a group through the shared VOD membership helper, then stores the
 * memberships it returns in the UI state.
 */
package com.bririro.app.ui.screens.movies

import com.bririro.app.ui.screens.vod.updateVodGroupMembership
import com.bririro.domain.model.Category
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Movie
import kotlinx.coroutines.flow.update

internal suspend fun MoviesViewModel.runAddToGroup(movie: Movie, group: Category) {
    // The returned memberships replace currentVodGroupMembership whole through copy, so the state
    // holds exactly what the helper reported.
    updateVodGroupMembership(
        providerId = movie.providerId,
        contentId = movie.selectedRawMovieId(),
        groupId = group.id,
        contentType = ContentType.MOVIE,
        included = true,
        favoriteRepository = favoriteRepository
    ).also { memberships ->
        _uiState.update { it.copy(currentVodGroupMembership = memberships) }
    }
}
