package com.bririro.app.ui.screens.player

import com.bririro.domain.model.Category
import com.bririro.domain.model.Channel
import com.bririro.domain.model.CombinedCategory
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Favorite
import com.bririro.domain.model.PlaybackHistory

// Ids of the categories the app builds itself, as Home names them.
internal const val FAVORITES_CATEGORY_ID = -999L
internal const val RECENT_CATEGORY_ID = -998L
internal const val ALL_CHANNELS_CATEGORY_ID = -1000000L

/** Stream URLs from an M3U may carry stray blanks that break playback and the URL match. */
internal fun Channel.sanitizedForPlayer(): Channel = copy(name = name.trim(), streamUrl = streamUrl.trim())

internal fun sanitizedChannelsForPlayer(channels: List<Channel>): List<Channel> = channels.map { it.sanitizedForPlayer() }

/** Favourites, Recent, the custom groups, All Channels, then the profile's own categories. */
internal fun buildCombinedLiveCategories(
    combinedCategories: List<CombinedCategory>,
    customCategories: List<Category>,
): List<Category> {
    val categories = combinedCategories.map { it.category }
    return listOf(
        Category(FAVORITES_CATEGORY_ID, name = "Favorites", isVirtual = true),
        Category(RECENT_CATEGORY_ID, name = "Recent", isVirtual = true),
    ) + customCategories +
        Category(ALL_CHANNELS_CATEGORY_ID, name = "All Channels", isVirtual = true, count = categories.sumOf { it.count }) +
        categories
}

/** The combined path's categories transform; it never restores a last visited category. */
internal fun lastVisitedCategoriesTransform(model: PlayerViewModel) = CategoriesFlowCombiner(model)

/** Keeps the items of the provider the combined source is filtered to, or all without a filter. */
internal fun applyCombinedSourceProviderFilter(model: PlayerViewModel, items: List<Any?>): List<Any?> {
    val providerId = model.currentCombinedSourceFilterProviderId ?: return items
    return items.filter { item ->
        when (item) {
            is Channel -> item.providerId == providerId
            is Favorite -> item.providerId == providerId
            else -> true
        }
    }
}

/** Favourites in their saved order. */
internal class FavoritePositionOrder : Comparator<Favorite> {
    override fun compare(a: Favorite, b: Favorite) = a.position.compareTo(b.position)
}

// Recent live channels: LIVE history, newest first, one per (provider, channel), as channel ids.
internal fun isRecentLiveCandidate(item: Any?) = (item as? PlaybackHistory)?.contentType == ContentType.LIVE

internal class RecentLiveOrder : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?) =
        (b as PlaybackHistory).lastWatchedAt.compareTo((a as PlaybackHistory).lastWatchedAt)
}

internal fun recentLiveKey(item: Any?): Any = (item as PlaybackHistory).let { it.providerId to it.contentId }

internal fun recentLiveId(item: Any?): Long = (item as PlaybackHistory).contentId

internal val recentFilter: (Any?) -> Boolean = ::isRecentLiveCandidate
internal val RecentChannelOrder: Comparator<Any?> = RecentLiveOrder()
internal val recentKeySelector: (Any?) -> Any = ::recentLiveKey
internal val recentMapper: (Any?) -> Long = ::recentLiveId
