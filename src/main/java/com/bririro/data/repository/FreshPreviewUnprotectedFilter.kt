/*
 * Filters fresh-preview entities by level before they are presented.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.MovieBrowseEntity

internal suspend fun freshPreviewUnprotectedFilter(
    entities: List<MovieBrowseEntity>,
    level: Int
): List<MovieBrowseEntity> {
    // From level 3 on, user-protected titles are hidden
    if (level >= 3) {
        return entities.filterNot(MovieBrowseEntity::isUserProtected)
    }
    // Levels below 3 return the same list object unchanged.
    return entities
}
