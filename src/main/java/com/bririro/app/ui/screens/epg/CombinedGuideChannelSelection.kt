/*
 * When the request is favorites-only, keeps just the channels whose id is among the favorites'
 * content ids; otherwise keeps all of them.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.domain.model.Channel
import com.bririro.domain.model.Favorite

internal fun EpgViewModel.selectGuideChannels(
    channels: List<Channel>,
    favorites: List<Favorite>,
    baseRequest: GuideBaseRequest
): GuideChannelSelection {
    // The set gives quick membership checks in the filter below, and duplicate favorites collapse
    // into one id.
    val favoriteIds = favorites.map { it.contentId }.toSet()
    val preferredChannels = if (baseRequest.favoritesOnly) {
        channels.filter { favoriteIds.contains(it.id) }
    } else {
        channels
    }
    // The favorite id set is returned with the channels even when no filtering happened.
    return GuideChannelSelection(preferredChannels, favoriteIds)
}
