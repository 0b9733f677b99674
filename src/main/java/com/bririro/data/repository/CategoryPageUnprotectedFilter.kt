/*
 * Filters a fresh browse list by level before it is presented.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.MovieBrowseEntity

private suspend fun categoryPageUnprotectedFilter(
    entities: List<MovieBrowseEntity>,
    level: Int
): List<MovieBrowseEntity> {
    // From level 3 on, user-protected titles are hidden
    if (level >= 3) {
        return entities.filterNot(MovieBrowseEntity::isUserProtected)
    }
    // Levels below 3, zero and negatives included, get back the same list object rather than a
    // copy.
    return entities
}
