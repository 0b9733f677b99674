/*
 * Drops user-protected series from a browse list depending on an access level.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.SeriesBrowseEntity

internal class SeriesBrowseLevelFilter {
    suspend operator fun invoke(
        entities: List<SeriesBrowseEntity>,
        level: Int
    ): List<SeriesBrowseEntity> {
        // From level 3 upward, user-protected series are hidden.
        if (level >= 3) {
            return entities.filterNot(SeriesBrowseEntity::isUserProtected)
        }
        // Below 3 the same list instance is returned, unfiltered.
        return entities
    }
}
