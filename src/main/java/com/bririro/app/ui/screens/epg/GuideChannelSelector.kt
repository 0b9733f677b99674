/*
 * Removes channels in hidden categories and collects favorite content IDs into a set, then returns
 * both together.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.domain.model.Channel
import com.bririro.domain.model.Favorite

internal fun selectGuideChannels(
    preferredChannels: List<Channel>,
    favorites: List<Favorite>,
    request: GuideBaseRequest
): GuideChannelSelection {
    val favoriteChannelIds = favorites
        .map { it.contentId }
        .toSet()

    // Favorites play no part in this filter, so a favorite channel in a hidden category is still
    // dropped.
    val categoryFilteredChannels = preferredChannels.filterNot { it.categoryId in request.hiddenCategoryIds }

    return GuideChannelSelection(
        channels = categoryFilteredChannels,
        favoriteChannelIds = favoriteChannelIds
    )
}
