/*
 * Holds the immutable state that the Saved screen renders and the small models inside it. The view
 * model fills each field of FavoritesUiState from its own flow. Every default is empty, so the
 * screen can render before any flow has emitted. The two history lambdas select live entries and
 * give each channel a key of provider and id. mapSavedHistoryChannels passes its inputs straight
 * to SavedHistoryFlow to produce the history snapshot.
 */
package com.bririro.app.ui.screens.favorites

import com.bririro.domain.model.Channel
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Favorite
import com.bririro.domain.model.PlaybackHistory
import com.bririro.domain.model.VirtualGroup
import kotlinx.coroutines.flow.Flow

/**
 * With allProviders false, the lists hold only the active provider's data. A freshly constructed
 * state renders as an empty screen with the current-provider scope selected.
 */
data class FavoritesUiState(
    val allProviders: Boolean = false,
    val items: List<SavedFavoriteUiModel> = emptyList(),
    val history: SavedHistorySnapshot = SavedHistorySnapshot(),
    val groups: SavedGroupsSnapshot = SavedGroupsSnapshot(),
    val liveGroups: List<SavedGroupManagementUiModel> = emptyList(),
    val seriesGroups: List<SavedGroupManagementUiModel> = emptyList(),
)

/** A saved row; [groupId] is the player's category for a channel: its negated group id, or -999 for Favourites. */
data class SavedFavoriteUiModel(
    val favorite: Favorite,
    val title: String,
    val subtitle: String,
    val lastWatchedAt: Long,
    val streamUrl: String,
    val providerId: Long,
    val categoryId: Long? = null,
    val epgChannelId: String? = null,
    val groupId: Long = -999L,
    val isGrouped: Boolean = false,
)

/**
 * Another name for the same class, not a separate type.
 */
typealias FavoriteUiModel = SavedFavoriteUiModel

/** A history row; live rows show no resume position. */
data class SavedHistoryUiModel(
    val history: PlaybackHistory,
    val title: String,
    val subtitle: String,
    val providerId: Long,
    val categoryId: Long? = null,
    val epgChannelId: String? = null,
    val showsProgress: Boolean = true,
)

/**
 * The continue-watching rows and the recent live channel rows, which the screen shows as two
 * separate sections.
 */
data class SavedHistorySnapshot(
    val continueWatching: List<SavedHistoryUiModel> = emptyList(),
    val liveChannels: List<SavedHistoryUiModel> = emptyList(),
)

/**
 * Virtual groups split by content type; the Saved screen itself draws only the movies list.
 */
data class SavedGroupsSnapshot(
    val live: List<VirtualGroup> = emptyList(),
    val movies: List<VirtualGroup> = emptyList(),
    val series: List<VirtualGroup> = emptyList(),
)

/**
 * favoriteCount is shown beside the group name, and isPromoted selects between the promote and
 * demote labels.
 */
data class SavedGroupManagementUiModel(val group: VirtualGroup, val favoriteCount: Int, val isPromoted: Boolean)

/**
 * Keeps only history entries whose content type is LIVE.
 */
internal val recentLiveHistoryFilter: (PlaybackHistory) -> Boolean = { it.contentType == ContentType.LIVE }

/** A channel id of one provider is another channel than the same id of another provider. */
internal val recentLiveHistoryKey: (PlaybackHistory) -> Pair<Long, Long> = { it.providerId to it.contentId }

/**
 * Does no conversion itself and only forwards its arguments to SavedHistoryFlow.
 */
internal fun mapSavedHistoryChannels(
    channels: Flow<List<Channel>>,
    continueWatching: List<PlaybackHistory>,
    recentLiveHistory: List<PlaybackHistory>,
    viewModel: FavoritesViewModel,
): Flow<SavedHistorySnapshot> = SavedHistoryFlow(channels, continueWatching, recentLiveHistory, viewModel)
