package com.bririro.data.repository

import com.bririro.data.local.entity.SeriesBrowseEntity

/**
 * Below level 3 the input list itself is returned, not a copy.
 */
private class SeriesLevelFilter {
    // From level 3 upwards, user-protected series are hidden.
    operator fun invoke(entities: List<SeriesBrowseEntity>, level: Int): List<SeriesBrowseEntity> =
        if (level >= 3) entities.filterNot { it.isUserProtected } else entities
}
