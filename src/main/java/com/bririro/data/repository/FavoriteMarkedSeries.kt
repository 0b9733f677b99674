/*
 * Returns series in their original order, setting isFavorite on those whose id matches a
 * favorite's content id; all others pass through unchanged.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.FavoriteEntity
import com.bririro.domain.model.Series

internal fun markFavoriteSeries(series: List<Series>, favorites: List<FavoriteEntity>): List<Series> {
    // Duplicate favorites collapse into one id in the set.
    val favoriteIds = favorites.map { it.contentId }.toSet()
    return series.map { item ->
        if (item.id in favoriteIds) item.copy(isFavorite = true) else item
    }
}
