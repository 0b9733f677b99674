/*
 * Marks channels as favorites when any id from allVariantRawIds() matches a saved favorite's
 * contentId; order and unmarked channels stay unchanged.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.FavoriteEntity
import com.bririro.domain.model.Channel

internal fun markFavoriteChannels(channels: List<Channel>, favorites: List<FavoriteEntity>): List<Channel> {
    val favoriteIds = favorites.map { it.contentId }.toSet()
    return channels.map { channel ->
        if (channel.allVariantRawIds().any { it in favoriteIds }) channel.copy(isFavorite = true) else channel
    }
}
