/*
 * Draws the Home tab from the dashboard view model's state flows. It shows counts and an optional
 * update notice, then one shelf for each entry of the user's shelf order, and finally a warning
 * when continue-watching data is degraded. The flows are collected as State objects, and the
 * recent-channel card receives the State itself so it reads the current now-playing map at click
 * time. Each shelf is a titled, horizontally scrolling row that is left out when its list is
 * empty. Continue-watching items go to a movie or a series by the prefix that
 * ContinueWatchingProgram puts in their program id.
 */
package com.bririro.app.ui.screens.dashboard

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.components.ChannelCard
import com.bririro.app.ui.components.ContentCard
import com.bririro.app.ui.design.AppColors
import com.bririro.domain.model.AppHomeDashboardShelf
import com.bririro.domain.model.Channel
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.PlaybackHistory

/** The Home tab: library counts, the update notice and the shelves in the order the user chose. */
@Composable
fun DashboardScreen(
    viewModel: DashboardViewModel,
    onOpenChannel: (Channel) -> Unit,
    onOpenMovie: (Long) -> Unit,
    onOpenSeries: (Long) -> Unit,
    onOpenFavorites: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // These stay State rather than plain values: the cards read .value themselves, and
    // DashboardRecentChannelCard needs the State for its click lambda.
    val uiState = viewModel.uiState.collectAsState()
    val recordingChannelIds = viewModel.recordingChannelIds.collectAsState()
    val scheduledChannelIds = viewModel.scheduledChannelIds.collectAsState()
    val snapshot = uiState.value.snapshot
    val shelves = snapshot.shelves
    val onMovieClick = { movie: com.bririro.domain.model.Movie -> onOpenMovie(movie.id) }
    val onSeriesClick = { series: com.bririro.domain.model.Series -> onOpenSeries(series.id) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 32.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            // The count is appended after a space rather than passed as a format argument, so it
            // always follows the label.
            Text(stringResource(R.string.dashboard_stat_live) + " " + snapshot.liveChannelCount, color = AppColors.textSecondary)
            Text(stringResource(R.string.dashboard_stat_movies) + " " + snapshot.movieCount, color = AppColors.textSecondary)
            Text(stringResource(R.string.dashboard_stat_series) + " " + snapshot.seriesCount, color = AppColors.textSecondary)
            Button(onClick = onOpenFavorites) { Text(stringResource(R.string.favorites_title)) }
        }
        snapshot.updateNotice?.let { notice ->
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(stringResource(R.string.dashboard_update_available, notice.latestVersionName), color = AppColors.warning)
                Button(onClick = onOpenSettings) { Text(stringResource(R.string.dashboard_update_open_settings)) }
            }
        }
        // Shelves appear in the saved order. An entry whose list is empty draws nothing, and a
        // repeated entry would draw the same shelf twice.
        snapshot.homeDashboardShelves.forEach { shelf ->
            when (shelf) {
                AppHomeDashboardShelf.CONTINUE_WATCHING -> Shelf(R.string.dashboard_continue_watching, shelves.continueWatching) { item ->
                    ContinueWatchingCard(item, onOpenMovie, onOpenSeries)
                }
                AppHomeDashboardShelf.FAVORITE_CHANNELS -> Shelf(R.string.dashboard_favorite_channels, shelves.favoriteChannels) { channel ->
                    ChannelCard(channel, { onOpenChannel(channel) }, channel.id in recordingChannelIds.value, channel.id in scheduledChannelIds.value)
                }
                AppHomeDashboardShelf.RECENT_CHANNELS -> Shelf(R.string.dashboard_recent_channels, shelves.recentChannels) { channel ->
                    DashboardRecentChannelCard(channel, { recent, _ -> onOpenChannel(recent) }, uiState, recordingChannelIds, scheduledChannelIds)
                }
                // Expands to one shelf per promoted live group, titled with the group's own name
                // instead of a string resource.
                AppHomeDashboardShelf.LIVE_SHORTCUTS -> uiState.value.liveShortcuts.forEach { shortcut ->
                    Shelf(shortcut.group.name, shortcut.channels) { channel ->
                        ChannelCard(channel, { onOpenChannel(channel) }, channel.id in recordingChannelIds.value, channel.id in scheduledChannelIds.value)
                    }
                }
                AppHomeDashboardShelf.FAVORITE_MOVIES -> Shelf(R.string.dashboard_favorite_movies, shelves.favoriteMovies) { DashboardFavoriteMovieCard(it, onMovieClick) }
                AppHomeDashboardShelf.FAVORITE_SERIES -> Shelf(R.string.dashboard_favorite_series, shelves.favoriteSeries) { DashboardFavoriteSeriesCard(it, onSeriesClick) }
                AppHomeDashboardShelf.RECENT_MOVIES -> Shelf(R.string.dashboard_recent_movies, shelves.recentMovies) { DashboardRecentMovieCard(it, onMovieClick) }
                AppHomeDashboardShelf.RECENT_SERIES -> Shelf(R.string.dashboard_recent_series, shelves.recentSeries) { DashboardRecentSeriesCard(it, onSeriesClick) }
                AppHomeDashboardShelf.RECOMMENDED_MOVIES -> Shelf(R.string.dashboard_recommended_movies, shelves.recommendedMovies) { DashboardRecommendedMovieCard(it, onMovieClick) }
                AppHomeDashboardShelf.TOP_RATED_MOVIES -> Shelf(R.string.dashboard_top_rated_movies, shelves.topRatedMovies) { DashboardTopRatedMovieCard(it, onMovieClick) }
            }
        }
        // Drawn after all shelves whatever the saved order, and shown whether or not the
        // continue-watching shelf is.
        if (shelves.isContinueWatchingDegraded) {
            Text(stringResource(R.string.dashboard_resume_unavailable), color = AppColors.warning)
        }
    }
}

@Composable
private fun <T> Shelf(titleResId: Int, items: List<T>, card: @Composable (T) -> Unit) = Shelf(stringResource(titleResId), items, card)

/** A titled row of cards; an empty shelf is left out. */
@Composable
private fun <T> Shelf(title: String, items: List<T>, card: @Composable (T) -> Unit) {
    // Returning before any layout means an empty list emits nothing, so it takes no room and no
    // share of the parent's 16dp spacing.
    if (items.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, fontSize = 18.sp, color = AppColors.textPrimary)
        // All cards are composed at once, not lazily, and each shelf keeps its own scroll
        // position.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            items.forEach { card(it) }
        }
    }
}

/** A movie opens its details; an episode opens its series, whose id the shelf item carries. */
@Composable
private fun ContinueWatchingCard(item: PlaybackHistory, onOpenMovie: (Long) -> Unit, onOpenSeries: (Long) -> Unit) {
    // Only items rewritten by ContinueWatchingProgram.forShelf carry the prefix. For example, an
    // episode of series 7 becomes contentId 7 with the prefix followed by the episode id as its
    // programId.
    val isSeries = item.programId.startsWith(ContinueWatchingProgram.SERIES_PROGRAM_PREFIX)
    val detail = when {
        // The episode format needs both season and episode; a series item missing either falls
        // back to the plain series label.
        isSeries && item.seasonNumber != null && item.episodeNumber != null ->
            stringResource(R.string.dashboard_resume_episode_format, item.seasonNumber, item.episodeNumber)
        isSeries -> stringResource(R.string.dashboard_resume_series)
        else -> stringResource(R.string.dashboard_resume_movie)
    }
    ContentCard(item.title, detail) {
        // The content type is checked as well, so a series entry without the prefix still opens a
        // series by its contentId.
        if (isSeries || item.contentType == ContentType.SERIES) onOpenSeries(item.contentId) else onOpenMovie(item.contentId)
    }
}
