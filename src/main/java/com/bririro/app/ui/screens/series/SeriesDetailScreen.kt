/*
 * Renders one series as a single vertical list built from three flows of the view model: its ui
 * state, its seasons and its versions. Until the series is loaded, only a back button and either
 * the error or a loading text appear. After loading, the list shows the title, a row of resume and
 * favorite actions, a version picker when there is a choice, season buttons and the episodes of
 * the selected season. Playback leaves through onPlayEpisode, and every other action calls a view
 * model method.
 */
package com.bririro.app.ui.screens.series

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.design.AppColors
import com.bririro.app.ui.interaction.TvButton
import com.bririro.domain.model.Episode
import com.bririro.domain.model.Series
import com.bririro.domain.model.VodSeriesVariant

@Composable
fun SeriesDetailScreen(viewModel: SeriesDetailViewModel, onBack: () -> Unit, onPlayEpisode: (Series, Episode) -> Unit) {
    // Each collected flow triggers a recomposition when it changes.
    val state by viewModel.uiState.collectAsState()
    val seasons by viewModel.seasons.collectAsState()
    val variants by viewModel.variants.collectAsState()
    val series = state.series
    LazyColumn(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { TvButton(onClick = onBack) { Text(stringResource(R.string.series_detail_back)) } }
        // Returning from the LazyColumn builder skips every later item while no series is loaded.
        // An error text takes the place of the loading text.
        if (series == null) {
            item { Text(state.error ?: stringResource(R.string.series_loading_details), color = AppColors.textPrimary) }
            return@LazyColumn
        }
        item {
            Text(series.name, color = AppColors.textPrimary, style = MaterialTheme.typography.headlineMedium)
            state.error?.let { Text(it, color = AppColors.warning) }
            // The cast label appears only while the view model marks one of this series' episodes
            // as being cast.
            if (state.isCasting) Text(stringResource(R.string.player_cast), color = AppColors.brandSoft)
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The resume button appears only when history points to an episode of this series.
                // Its label adds season and episode numbers, for example " S2 E5".
                state.resumeEpisode?.let { episode ->
                    TvButton(onClick = { onPlayEpisode(series, episode) }) {
                        Text(stringResource(R.string.series_detail_resume) + " S${episode.seasonNumber} E${episode.episodeNumber}")
                    }
                }
                TvButton(onClick = viewModel::toggleFavorite) {
                    // The label reflects the isFavorite flag that the view model set from the
                    // favorites at load time.
                    Text(stringResource(if (series.isFavorite) R.string.favorites_remove else R.string.favorites_add))
                }
                // The unwatched badge is hidden at 0.
                if (state.unwatchedEpisodeCount > 0) {
                    Text(stringResource(R.string.series_unwatched_badge, state.unwatchedEpisodeCount), color = AppColors.textSecondary)
                }
            }
        }
        // The picker appears only with two or more versions, since a single version offers no
        // choice.
        if (variants.size > 1) {
            item {
                Text(stringResource(R.string.series_detail_versions), color = AppColors.textPrimary)
                // The shown series' id is passed as the selected id, so the version whose
                // rawSeriesId equals it is highlighted.
                SeriesVersionSelector(variants, series.id) { viewModel.selectVariant(it.rawSeriesId) }
            }
        }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(seasons) { season ->
                    val selected = season.seasonNumber == state.selectedSeason?.seasonNumber
                    TvButton(
                        onClick = { viewModel.selectSeason(season) },
                        colors = ButtonDefaults.colors(if (selected) AppColors.brand else AppColors.surfaceEmphasis, AppColors.textPrimary),
                    ) { Text(stringResource(R.string.series_seasons) + " ${season.seasonNumber}") }
                }
            }
        }
        // With no selected season, the episode list is empty.
        items(state.selectedSeason?.episodes.orEmpty()) { episode ->
            TvButton(onClick = { onPlayEpisode(series, episode) }) {
                // Each episode reads as, for example, "3. Pilot".
                Text("${episode.episodeNumber}. ${episode.title}")
            }
        }
    }
}

/** One button per version of the series; the shown one is highlighted. */
@Composable
fun SeriesVersionSelector(items: List<VodSeriesVariant>, selectedVariantId: Long, onSelectVariant: (VodSeriesVariant) -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Keys must be unique within a lazy list, so every variant needs its own rawSeriesId. The
        // key also keeps each button's state with its variant if the order changes.
        items(items, key = { it.rawSeriesId }) { variant ->
            val isSelected = variant.rawSeriesId == selectedVariantId
            // The selected version gets the brand background with white text; the others use the
            // emphasis surface and the primary text color.
            TvButton(
                onClick = { onSelectVariant(variant) },
                colors = ButtonDefaults.colors(
                    if (isSelected) AppColors.brand else AppColors.surfaceEmphasis,
                    if (isSelected) Color.White else AppColors.textPrimary,
                ),
            ) { Text(variant.label) }
        }
    }
}
