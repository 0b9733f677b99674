package com.bririro.app.ui.screens.series

import com.bririro.app.ui.screens.vod.setVodFavorite
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Series
import kotlinx.coroutines.flow.update

internal suspend fun SeriesViewModel.addSeriesFavorite(series: Series) {
    setVodFavorite(
        series.providerId,
        selectedRawSeriesId(series),
        ContentType.SERIES,
        true,
        favoriteRepository
    )
    // The state is marked favorite only after setVodFavorite returns. If it throws, or another
    // series was selected or the options closed meanwhile, the shown series stays unchanged.
    _uiState.update { current ->
        if (current.series?.id != series.id) return@update current
        current.copy(series = series.copy(isFavorite = true))
    }
}
