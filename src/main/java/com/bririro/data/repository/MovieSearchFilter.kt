/*
 * Drops entries flagged isUserProtected when level is 3 or higher; below 3, the input list is
 * returned as is.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.MovieBrowseEntity

internal class MovieSearchFilter {
    suspend operator fun invoke(entities: List<MovieBrowseEntity>, level: Int): List<MovieBrowseEntity> {
        var filtered = entities
        if (level >= 3) {
            filtered = filtered.filter { !it.isUserProtected }
        }
        return filtered
    }
}
