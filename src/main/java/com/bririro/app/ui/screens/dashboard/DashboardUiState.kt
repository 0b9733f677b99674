package com.bririro.app.ui.screens.dashboard

import com.bririro.app.ui.screens.favorites.FavoritePositionComparator
import com.bririro.app.update.AppUpdateActionState
import com.bririro.domain.model.AppHomeDashboardShelf
import com.bririro.domain.model.Channel
import com.bririro.domain.model.Movie
import com.bririro.domain.model.PlaybackHistory
import com.bririro.domain.model.Provider
import com.bririro.domain.model.Series
import com.bririro.domain.model.SyncState
import com.bririro.domain.model.VirtualGroup
import com.bririro.domain.usecase.ContinueWatchingResult
import java.time.Instant

data class DashboardUiState(
    val snapshot: DashboardSnapshot = DashboardSnapshot(),
    /** Live groups promoted to the home screen, each with its channels in their saved order. */
    val liveShortcuts: List<DashboardLiveShortcut> = emptyList(),
    val syncState: SyncState = SyncState.Idle,
    /** Now-playing programme per channel id; a channel without one opens at its own programme start. */
    val continueWatchingEpgNowPlaying: Map<Long, DashboardNowPlaying> = emptyMap(),
)

data class DashboardNowPlaying(val startTime: String?)

data class DashboardLiveShortcut(val group: VirtualGroup, val channels: List<Channel>)

data class DashboardSnapshot(
    val shelves: DashboardContentShelves = DashboardContentShelves(),
    val liveContext: DashboardLiveContext = DashboardLiveContext(null, emptyList()),
    val liveChannelCount: Int = 0,
    val movieCount: Int = 0,
    val seriesCount: Int = 0,
    val homeDashboardShelves: List<AppHomeDashboardShelf> = AppHomeDashboardShelf.defaultOrder,
    val updateNotice: DashboardUpdateNotice? = null,
)

data class DashboardContentShelves(
    val favoriteChannels: List<Channel> = emptyList(),
    val recentChannels: List<Channel> = emptyList(),
    val continueWatching: List<PlaybackHistory> = emptyList(),
    val continueWatchingSeries: List<PlaybackHistory> = emptyList(),
    val continueWatchingMovies: List<PlaybackHistory> = emptyList(),
    val isContinueWatchingDegraded: Boolean = false,
    val recentMovies: List<Movie> = emptyList(),
    val favoriteMovies: List<Movie> = emptyList(),
    val recommendedMovies: List<Movie> = emptyList(),
    val topRatedMovies: List<Movie> = emptyList(),
    val recentSeries: List<Series> = emptyList(),
    val favoriteSeries: List<Series> = emptyList(),
)

data class ContinueWatchingShelf(
    val items: List<PlaybackHistory> = emptyList(),
    val relatedSeries: List<Series> = emptyList(),
    val isDegraded: Boolean = false,
) {
    /** The items that stand for a series (see [ContinueWatchingProgram]); [relatedSeries] holds those series. */
    val series: List<PlaybackHistory> get() = items.filter { it.programId.startsWith(ContinueWatchingProgram.SERIES_PROGRAM_PREFIX) }
}

/** The active provider, and the providers of the live source: a combined M3U profile's enabled members, or that provider. */
data class DashboardLiveContext(val provider: Provider?, val liveProviderIds: List<Long>)

data class DashboardUpdateNotice(
    val latestVersionName: String,
    val latestVersionSha256: String?,
    val action: AppUpdateActionState,
)

data class DashboardCachedUpdateRelease(
    val latestVersionName: String?,
    val latestVersionCode: Int?,
    val publishedAt: String?,
    val downloadUrl: String?,
    val downloadSha256: String?,
)

object ContinueWatchingProgram {
    const val SERIES_PROGRAM_PREFIX = "series:"

    /**
     * On the shelf an episode stands for its series: the series id becomes the content id and the
     * episode id moves into the program id; only the newest entry of each series stays.
     */
    fun forShelf(result: ContinueWatchingResult): ContinueWatchingResult = when (result) {
        is ContinueWatchingResult.Items -> ContinueWatchingResult.Items(
            result.items.map { item ->
                item.seriesId?.let { item.copy(contentId = it, programId = SERIES_PROGRAM_PREFIX + item.contentId) } ?: item
            }.distinctBy { it.contentType to it.contentId },
        )
        ContinueWatchingResult.Degraded -> result
    }
}

// Saved items keep their stored order on every shelf, as on the favourites screen.
internal typealias ChannelOrderComparator = FavoritePositionComparator
internal typealias MovieOrderComparator = FavoritePositionComparator
internal typealias SeriesOrderComparator = FavoritePositionComparator

/** Newest first. */
internal class LiveHistoryDescendingComparator : Comparator<PlaybackHistory> {
    override fun compare(a: PlaybackHistory, b: PlaybackHistory): Int = compareValues(b.lastWatchedAt, a.lastWatchedAt)
}

internal typealias RecentLiveIdsDescendingComparator = LiveHistoryDescendingComparator

/** Epoch milliseconds, or an ISO-8601 instant; null when it is neither. */
internal fun String.toEpochMillis(): Long? = toLongOrNull() ?: runCatching { Instant.parse(this).toEpochMilli() }.getOrNull()
