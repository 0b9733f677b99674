package com.bririro.app.ui.model

import com.bririro.domain.model.Category
import com.bririro.domain.model.CategorySortMode
import com.bririro.domain.model.Channel

/** How the live channel list is laid out; PRO adds the inline preview. */
enum class LiveTvChannelMode {
    COMFORTABLE, COMPACT, PRO;

    companion object {
        fun fromStorage(value: String?): LiveTvChannelMode = entries.firstOrNull { it.name == value } ?: COMFORTABLE
    }
}

/** Drops the hidden categories and sorts the rest; DEFAULT keeps the provider's order. */
fun List<Category>.applyProviderCategoryDisplayPreferences(
    hiddenCategoryIds: Set<Long>,
    sortMode: CategorySortMode,
): List<Category> {
    val visible = filterNot { it.id in hiddenCategoryIds }
    return when (sortMode) {
        CategorySortMode.DEFAULT -> visible
        CategorySortMode.AZ -> visible.sortedBy { it.name.lowercase() }
        CategorySortMode.ZA -> visible.sortedByDescending { it.name.lowercase() }
        CategorySortMode.MOST_ITEMS -> visible.sortedByDescending { it.count }
        CategorySortMode.LEAST_ITEMS -> visible.sortedBy { it.count }
    }
}

/** Channels in the order of [ids]; a channel matches by its own raw id or one of its variants'. */
fun List<Channel>.orderedByRequestedRawIds(ids: List<Long>): List<Channel> {
    val byRawId = HashMap<Long, Channel>()
    forEach { channel -> channel.allVariantRawIds().forEach { byRawId.putIfAbsent(it, channel) } }
    return ids.mapNotNull { byRawId[it] }.distinctBy { it.id }
}
