/*
 * Shows a favorite series as a shared series card, with the release date or an "updated" badge
 * text.
 */
package com.bririro.app.ui.screens.dashboard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.bririro.app.R
import com.bririro.domain.model.Series

@Composable
internal fun DashboardFavoriteSeriesCard(series: Series, onSeriesClick: (Series) -> Unit) {
    // The click lambda is remembered per callback and series, and the
    // dashboard_updated_series_badge string is shown when releaseDate is null.
    com.bririro.app.ui.components.SeriesCard(
        series = series,
        onClick = remember(onSeriesClick, series) { { onSeriesClick(series) } },
        releaseDates = series.releaseDate ?: stringResource(R.string.dashboard_updated_series_badge)
    )
}
