/*
 * Holds the immutable screen state for one series detail view. Collectors and helpers replace it
 * by copying, so unset fields keep these defaults, and ratings start unavailable.
 */
package com.bririro.app.ui.screens.series

import com.bririro.domain.model.Episode
import com.bririro.domain.model.ExternalRatings
import com.bririro.domain.model.Season
import com.bririro.domain.model.Series

data class SeriesDetailUiState(
    val isLoading: Boolean = false,
    val series: Series? = null,
    val selectedSeason: Season? = null,
    val resumeEpisode: Episode? = null,
    val unwatchedEpisodeCount: Int = 0,
    val error: String? = null,
    val isCasting: Boolean = false,
    val isLoadingExternalRatings: Boolean = false,
    val externalRatings: ExternalRatings = ExternalRatings.unavailable()
)
