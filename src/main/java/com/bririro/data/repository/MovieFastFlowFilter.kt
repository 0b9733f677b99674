/*
 * Filters lists of browse entities by a parental control level that is fixed when the filter is
 * built, and keeps the input order.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.MovieBrowseEntity

private class MovieFastFlowFilter(private val parentalControlLevel: Int) {
    operator fun invoke(entities: List<MovieBrowseEntity>): List<MovieBrowseEntity> {
        // From level 3 on, user-protected entries are hidden.
        if (parentalControlLevel >= 3) return entities.filter { !it.isUserProtected }
        // Below level 3, the same list comes back unfiltered, with protected entries still in it.
        return entities
    }
}
